/*
 * Defines the contract between the start screen and its view model: the view model does the
 * loading and checks, and calls back into the View to show progress, errors, the update and
 * check-info screens, or to move on into the app. Both halves extend the shared Lifecycle
 * contract.
 */
package prilatia.net.optixapp.activities

import prilatia.net.optixapp.dataModels.MobileAppCheckInfo
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.login.model.VenueListItem
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.user.model.AlertWebview
import prilatia.net.optixapp.utilities.Events
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.venue.venueLocation.VenueNetwork

/** The start screen (MainActivity) and its view model. */
interface MainActivityLifecycle {

    interface View : Lifecycle.View {
        fun secondStep()
        fun continueToApp(userDetail: UserDetail)
        fun nextActivity(onBoardingAssets: OnBoardingAssets)
        /**
         * May be called with null, so the update-required screen must be shown without a message.
         */
        fun showUpdateRequired(alertWebview: AlertWebview?)
        fun showOrganizationSelection()
        /**
         * The email is passed back alongside the list it was loaded for through loadUserVenueList.
         */
        fun showUserVenueList(venueItems: List<VenueListItem>, email: String)
        fun showToast(message: String)
        fun showError(code: Int, message: String?, detail: String, extraInfo: HashMap<String, String>,
                      isPopupError: Boolean, isDeepLinking: Boolean)
        fun showMobileAppCheckInfoScreen(checkInfo: MobileAppCheckInfo)
        /**
         * The two flags are separate: whether progress shows at all, and whether it covers the
         * whole screen.
         */
        fun showRefreshing(show: Boolean, fullscreen: Boolean)
        fun switchVenueOrLocation(event: Events.SwitchVenueOrLocationEvent)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun getStarted()
        fun getVenueInfo()
        /**
         * Nullable, so callers must handle the case where there is no network.
         */
        fun venueNetwork(): VenueNetwork?
        fun loadUserVenueList(email: String)
        fun healthCheck()
        fun getPublicDetail(userId: Int)
        fun getOnBoardingExtraAssets()
    }
}
