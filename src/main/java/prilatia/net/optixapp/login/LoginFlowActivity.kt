/*
 * Turns a LoginUserStatus into the next login step, based on LoginFlowUtil's decision. Steps that
 * open a new page navigate directly, while steps that stay on this screen call the abstract
 * onboarding-asset and social-login methods that subclasses supply.
 */
package prilatia.net.optixapp.login

import android.content.Context
import android.widget.Toast
import prilatia.net.optixapp.R
import prilatia.net.optixapp.Specialities
import prilatia.net.optixapp.dataModels.SocialLoginUserInfo
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.utilities.OptixNavUtils

abstract class LoginFlowActivity : LoginBaseActivity() {

    abstract fun getOnBoardingExtraAssets()

    abstract fun loginWithSocial()

    /**
     * A null status returns immediately and leaves the loading screen as it is. isLoggedIn sends
     * the password and SSO cases to onboarding assets, and social info sends them to social login.
     */
    fun showNextLoginFlow(loginUserStatus: LoginUserStatus?, email: String, socialUserInfo: SocialLoginUserInfo?, isLoggedIn: Boolean, containerApp: Boolean) {
        loginUserStatus ?: return
        val context: Context = this

        val next = LoginFlowUtil.getNextLoginPageFlow(Specialities.with(context), loginUserStatus.userStatus, containerApp)

        // The when has no else branch, so any other result does nothing and the loading screen
        // stays up.
        when (next) {
            LoginFlowUtil.SHOW_NO_ACCESS_MESSAGE -> {
                Toast.makeText(context, getString(R.string.loginEmailActivity_no_member_request), Toast.LENGTH_LONG).show()
                hideLoadingScreen(false)
            }
            LoginFlowUtil.SHOW_REQUEST_ACCESS_PAGE -> {
                hideLoadingScreen(false)
                if (socialUserInfo == null) {
                    OptixNavUtils.Login.showRequestAccessPage(context, email)
                } else {
                    OptixNavUtils.Login.showRequestAccessPage(context, email)
                    // we don't have user, we do have social user info
                }
            }
            LoginFlowUtil.SHOW_CREATE_NEW_USER_PAGE -> {
                hideLoadingScreen(false)
                // If the status carries no user, nothing is opened, but the loading screen has
                // already been hidden.
                loginUserStatus.user?.apply {
                    if (socialUserInfo != null) {
                        // The provider's names replace the names on the user record before
                        // onboarding opens.
                        firstname = socialUserInfo.firstname
                        lastname = socialUserInfo.lastname
                    }
                    OptixNavUtils.Login.showLoginOnboardingPage(context, this)
                }
            }
            LoginFlowUtil.SHOW_PASSWORD_PAGE -> {
                if (isLoggedIn) {
                    getOnBoardingExtraAssets()
                } else if (socialUserInfo == null) {
                    hideLoadingScreen(false)
                    OptixNavUtils.Login.showPasswordInputPage(context, email)
                } else {
                    loginWithSocial()
                }
            }
            LoginFlowUtil.SHOW_SSO_SELECTION_PAGE ->
                if (isLoggedIn) {
                    getOnBoardingExtraAssets()
                } else if (socialUserInfo == null) {
                    // An SSO user who is not logged in and has no social info only has the loading
                    // screen hidden; no page is opened here.
                    hideLoadingScreen(false)
                } else {
                    loginWithSocial()
                }
        }
    }
}
