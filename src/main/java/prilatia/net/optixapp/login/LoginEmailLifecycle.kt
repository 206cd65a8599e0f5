/*
 * Declares the contract between the e-mail login screen and its view model. The screen passes the
 * address or social sign-in in through the mutable socialUserInfo and email, then calls
 * checkMembership. The view model reports back only through the View methods. Both extend the
 * shared Lifecycle types, which the screen attaches and detaches around onResume and onPause.
 */
package prilatia.net.optixapp.login

import prilatia.net.optixapp.dataModels.SocialLoginUserInfo
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.login.model.VenueListItem
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.Lifecycle

/** The e-mail step of the log-in: LoginEmailActivity and LoginEmailViewModel. */
interface LoginEmailLifecycle {

    interface View : Lifecycle.View {
        fun showFullRefreshing(refreshing: Boolean, animation: Boolean)
        fun showPasswordInputPage(email: String)
        fun openNewUserCreate(user: User)
        fun openNewMemberBottomFragment()
        fun loadVenueList(venues: List<VenueListItem>, email: String)
        fun showError(code: Int, message: String?, detail: String)
        fun showNextActivity(loginUserStatus: LoginUserStatus)
        fun showOnBoardingResult(onBoardingAssets: OnBoardingAssets)
    }

    interface ViewModel : Lifecycle.ViewModel {
        /**
         * Null for a plain e-mail log-in; holds the provider's data for a social sign-in.
         */
        var socialUserInfo: SocialLoginUserInfo?
        var email: String
        val isLoadingFullVenue: Boolean
        /**
         * Reads email and socialUserInfo, so both must be set first.
         */
        fun checkMembership()
        fun loadUserVenueList(email: String)
        fun openNextActivity(venueId: Int)
        fun getNewUserInfoContainer()
        fun getOnBoardingExtraAssets()
        fun loginWithSocial()
    }
}
