/*
 * Declares the request-access screen's contracts on top of the shared Lifecycle pair. The
 * ViewModel sends the access request, checks membership, looks up the member id and gathers
 * onboarding assets. The View shows the description, dialogs, button or full refreshing and
 * errors, cancels its timer, or moves on.
 */
package prilatia.net.optixapp.login

import android.os.Bundle
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.Lifecycle

/** Asking the organization for access: RequestAccessActivity and RequestAccessViewModel. */
interface RequestAccessLifecycle {

    interface View : Lifecycle.View {
        fun requestAccess()
        fun showDescription()
        fun nextActivity(onBoardingAssets: OnBoardingAssets?)
        fun cancelTimer()
        fun showDialog(isMember: Boolean, alreadyRequested: Boolean, alreadyPending: Boolean, email: String)
        fun showButtonRefreshing(refreshing: Boolean)
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        /**
         * Unlike the password step's showError, message, detail and extraInfo may all be null
         * here, so implementations must cope with each part missing.
         */
        fun showError(code: Int, message: String?, detail: String?, extraInfo: HashMap<String, String>?)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun sendRequest()
        fun checkMembership(onlyShowApproved: Boolean)
        fun saveState(outState: Bundle)
        fun getUserMemberId(email: String)
        fun getOnBoardingExtraAssets()
        fun prepareAppAssets(changedVenue: Boolean)
    }
}
