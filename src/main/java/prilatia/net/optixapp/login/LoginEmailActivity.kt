/*
 * Runs the e-mail step of the log-in. onCreate injects the repositories, builds
 * LoginEmailViewModel from them and prefills the cached address. The view model is attached in
 * onResume and detached in onPause, so its callbacks reach this screen only while it is in the
 * foreground. A typed address, a Facebook sign-in and a social sign-in arriving through a new
 * intent all set email and socialUserInfo on the view model and then call checkMembership. The
 * View callbacks then hide the loading screen and open the password page, onboarding, the
 * organisation list, a new-member sheet, an error dialog or the next login flow.
 */
package prilatia.net.optixapp.login

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.SocialLoginUserInfo
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.login.model.VenueListItem
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.social.FacebookAuthenticator
import prilatia.net.optixapp.social.SocialCallback
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.venue.VenueRepository

/**
 * The login screen: the e-mail, checked against the organization's members, or a social sign-in.
 * The sign-in page (LoginSsoV2Activity) comes back here with what the provider told, in the
 * extras provider, token, email, firstname and lastname.
 */
class LoginEmailActivity : LoginFlowActivity(), LoginEmailLifecycle.View, SocialCallback {

    @Inject
    lateinit var venueRepository: VenueRepository

    @Inject
    lateinit var userRepository: UserRepository

    @Inject
    lateinit var paymentRepository: PaymentRepository

    @Inject
    lateinit var plansRepository: PlansRepository

    @Inject
    lateinit var productsRepository: ProductsRepository

    @Inject
    lateinit var authManager: AuthManager

    private lateinit var viewModel: LoginEmailLifecycle.ViewModel
    private lateinit var emailEditText: EditText

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must come before the view model is built, because the view model takes the
        // injected repositories.
        appComponent.inject(this)
        allowTermsAndConditionsCheck = false
        setContentView(R.layout.activity_login_email)
        // From LoginBaseActivity: the logo is set only when the view exists and the stored uri is
        // not empty.
        loadVenueLogo(R.id.venueLogoImageView)
        viewModel = LoginEmailViewModel(PrilatiaApplication.instance(this), venueRepository, userRepository,
                paymentRepository, plansRepository, productsRepository, authManager)

        emailEditText = findViewById(R.id.emailEditText)
        // Prefills the field with the address cached by APIAuthService, so a returning user only
        // taps next.
        emailEditText.setText(APIAuthService.getCachedEmailAddress(this))
        findViewById<Button>(R.id.nextButton).setOnClickListener { checkEmail() }
        findViewById<Button>(R.id.facebookButton)
                .setOnClickListener(FacebookAuthenticator(this, this).loginClickListener(venueRepository))
    }

    override fun onResume() {
        super.onResume()
        // From here until onPause, the view model may call the View methods below.
        viewModel.onViewAttached(this)
    }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only an intent carrying token counts as a social sign-in. Any other missing extra
        // becomes an empty string; e.g. an intent with just provider and token gives empty email
        // and names.
        val token = intent.getStringExtra("token") ?: return
        onSocialLogin(SocialLoginUserInfo(intent.getStringExtra("provider") ?: "", token, intent.getStringExtra("email") ?: "",
                intent.getStringExtra("firstname") ?: "", intent.getStringExtra("lastname") ?: ""))
    }

    /** An address that is not one is refused on the spot; any other is looked up among the members. */
    private fun checkEmail() {
        // The address is trimmed before the pattern check, so stray spaces from the keyboard do
        // not fail it.
        val email = emailEditText.text.toString().trim()
        if (!AppUtil.validateEmailStringPattern(email)) {
            emailEditText.error = getString(R.string.loginEmailActivity_invalid_email)
            return
        }
        // Clearing this makes a typed address count as a plain e-mail log-in, even after an
        // earlier social sign-in on this screen.
        viewModel.socialUserInfo = null
        viewModel.email = email
        viewModel.checkMembership()
    }

    override fun onSocialLogin(userInfo: SocialLoginUserInfo) {
        // Both fields must be set before checkMembership, because it reads them from the view
        // model.
        viewModel.socialUserInfo = userInfo
        viewModel.email = userInfo.email
        viewModel.checkMembership()
    }

    /** "Register" on a new-member sheet. */
    fun loginFromNewMemberBottomFragment() {
        // Runs when the user picks Register on a new-member sheet.
        viewModel.getNewUserInfoContainer()
    }

    fun openNewMemberInvitedBottomFragment() {
        // Opens the invited-member sheet for the address being checked.
        NewMemberInvitedBottomFragment.newInstance(viewModel.email).show(supportFragmentManager, "newMemberInvited")
    }

    // region LoginEmailLifecycle.View

    override fun showFullRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing) showLoadingScreen(animation) else hideLoadingScreen(animation)
    }

    override fun showPasswordInputPage(email: String) {
        hideLoadingScreen(false)
        OptixNavUtils.Login.showPasswordInputPage(this, email)
    }

    override fun openNewUserCreate(user: User) {
        hideLoadingScreen(false)
        OptixNavUtils.Login.showLoginOnboardingPage(this, user)
    }

    override fun openNewMemberBottomFragment() {
        NewMemberBottomFragment.newInstance(viewModel.email).show(supportFragmentManager, "newMember")
    }

    override fun loadVenueList(venues: List<VenueListItem>, email: String) {
        hideLoadingScreen(false)
        OptixNavUtils.Login.showUserVenueList(this)
    }

    override fun showError(code: Int, message: String?, detail: String) {
        hideLoadingScreen(false)
        // The dialog opens only while the activity is resumed; otherwise the error is dropped
        // after the loading screen is hidden.
        if (isActivityResumed) ApiErrorDialogUtil(this, code, message, detail)
    }

    override fun showNextActivity(loginUserStatus: LoginUserStatus) {
        // The next step is chosen from the view model's e-mail and social sign-in, whether a
        // session exists, and whether this is the container app.
        showNextLoginFlow(loginUserStatus, viewModel.email, viewModel.socialUserInfo, authManager.isLoggedIn, venueRepository.isOptixContainer)
    }

    override fun showOnBoardingResult(onBoardingAssets: OnBoardingAssets) {
        hideLoadingScreen(false)
        // Onboarding starts at its first page, 0.
        OptixNavUtils.OnBoarding.nextOnBoardingPage(this, 0, onBoardingAssets)
    }

    // endregion

    override fun getOnBoardingExtraAssets() {
        // Forwarded to the view model, whose result arrives in showOnBoardingResult.
        viewModel.getOnBoardingExtraAssets()
    }

    override fun loginWithSocial() {
        // Forwarded to the view model, which uses the socialUserInfo set by onSocialLogin.
        viewModel.loginWithSocial()
    }
}
