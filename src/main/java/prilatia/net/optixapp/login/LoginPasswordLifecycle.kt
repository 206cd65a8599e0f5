/*
 * Declares the two halves of the password step, both built on the shared Lifecycle contracts. The
 * ViewModel takes the screen's requests: look up the member id, the venue list or the user's
 * details for an e-mail, prepare the app's assets, or save state. The View receives the results to
 * show, or the screen to move to.
 */
package prilatia.net.optixapp.login

import android.os.Bundle
import prilatia.net.optixapp.login.model.VenueListItem
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.Lifecycle

/** The password step of the log-in: LoginPasswordActivity and LoginPasswordViewModel. */
interface LoginPasswordLifecycle {

    interface View : Lifecycle.View {
        fun openRequestAccess(email: String)
        fun showError(code: Int, message: String, detail: String, extraInfo: HashMap<String, String>)
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun showUserVenueList(venues: List<VenueListItem>, email: String)
        fun nextActivity(onBoardingAssets: OnBoardingAssets)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun saveState(outState: Bundle)
        fun getUserMemberId(email: String)
        fun loadUserVenueList(email: String)
        fun prepareAppAssets(changedVenue: Boolean)
        fun getUserDetails(email: String, userId: Int)
        fun getOnBoardingExtraAssets()
    }
}
