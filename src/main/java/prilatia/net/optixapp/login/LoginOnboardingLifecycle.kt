/*
 * Declares the contract between the registration screen and its view model. The screen calls
 * signupUser or completeRegistration. The view model answers with View callbacks,
 * completeRegistration among them, which passes back the registered user so the screen can sign
 * in.
 */
package prilatia.net.optixapp.login

import android.os.Bundle
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.login.model.VenueListItem
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.Lifecycle

/** The registration of a new user: LoginOnboardingActivity and LoginOnboardingViewModel. */
interface LoginOnboardingLifecycle {

    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun showUserVenueList(venues: List<VenueListItem>, email: String)
        fun showError(code: Int, message: String, detail: String, extraInfo: HashMap<String, String>)
        /**
         * Called by the view model once the user holds a password, with the user to sign in.
         */
        fun completeRegistration(user: User)
        fun nextActivity(onBoardingAssets: OnBoardingAssets)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun saveState(outState: Bundle)
        fun loadUserVenueList(email: String)
        /**
         * recaptchaToken is the token of a reCAPTCHA check that has just passed.
         */
        fun signupUser(email: String, name: String, surname: String, password: String, recaptchaToken: String)
        /**
         * Used for a user the server already holds, so no reCAPTCHA token is needed.
         */
        fun completeRegistration(email: String, name: String, surname: String, password: String)
        fun finishNetworkLogin(email: String)
        fun prepareAppAssets(email: String, changedVenue: Boolean)
    }
}
