/*
 * Collects first name, last name and password for the User passed in extra "user", with the names
 * prefilled. register() chooses the path by userId: a positive id goes straight to the view
 * model's completeRegistration, while any other id must first pass a reCAPTCHA check whose token
 * goes to signupUser. When the view model calls completeRegistration back, the screen signs in
 * with the password still in the field and sends a LoginUserStatus built from the signed-in user
 * to showNextLoginFlow. That subscription lives in disposable, which onDestroy clears.
 */
package prilatia.net.optixapp.login

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.safetynet.SafetyNet
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.login.model.VenueListItem
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

/**
 * The registration of the user in extra "user": a new user signs up (after a reCAPTCHA), one that
 * the server already holds without a password completes their registration. Then the user is
 * signed in and the log-in goes on as for a member, or asks for access.
 */
class LoginOnboardingActivity : LoginFlowActivity(), LoginOnboardingLifecycle.View {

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

    private lateinit var viewModel: LoginOnboardingLifecycle.ViewModel
    private lateinit var user: User
    private lateinit var firstNameEditText: EditText
    private lateinit var lastNameEditText: EditText
    private lateinit var passwordEditText: EditText
    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appComponent.inject(this)
        allowTermsAndConditionsCheck = false
        setContentView(R.layout.activity_login_onboarding)
        setupDefaultToolbar(R.string.loginOnboardingActivity_title)
        viewModel = LoginOnboardingViewModel(PrilatiaApplication.instance(this), venueRepository, userRepository,
                paymentRepository, plansRepository, productsRepository)

        // The screen requires the user extra; without it, onCreate throws.
        user = intent.getParcelableExtra("user")!!
        findViewById<TextView>(R.id.emailTextView).text = user.email
        firstNameEditText = findViewById(R.id.firstNameEditText)
        firstNameEditText.setText(user.firstname)
        lastNameEditText = findViewById(R.id.lastNameEditText)
        lastNameEditText.setText(user.lastname)
        passwordEditText = findViewById(R.id.passwordEditText)
        findViewById<Button>(R.id.registerButton).setOnClickListener { register() }
    }

    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
    }

    override fun onPause() {
        super.onPause()
        viewModel.onViewDetached()
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    private fun register() {
        val name = firstNameEditText.text.toString().trim()
        val surname = lastNameEditText.text.toString().trim()
        // The password is taken as typed and not trimmed, so spaces count.
        val password = passwordEditText.text.toString()
        // A positive userId means the server already holds this user; e.g. 0 or -1 goes through
        // sign-up.
        if (user.userId > 0) {
            viewModel.completeRegistration(user.email, name, surname, password)
            return
        }
        // The loading screen is shown before the check. A failure hides it here; after a success,
        // the view model's callbacks take over.
        showLoadingScreen(true)
        SafetyNet.getClient(this).verifyWithRecaptcha("YOUR_RECAPTCHA_SITE_KEY")
                .addOnSuccessListener { viewModel.signupUser(user.email, name, surname, password, it.tokenResult) }
                .addOnFailureListener {
                    hideLoadingScreen(false)
                    // The failure is shown as a toast and the user can tap register again.
                    Toast.makeText(this, it.localizedMessage, Toast.LENGTH_LONG).show()
                }
    }

    // region LoginOnboardingLifecycle.View

    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing) showLoadingScreen(animation) else hideLoadingScreen(animation)
    }

    override fun showUserVenueList(venues: List<VenueListItem>, email: String) {
        hideLoadingScreen(false)
        OptixNavUtils.Login.showUserVenueList(this)
    }

    override fun showError(code: Int, message: String, detail: String, extraInfo: HashMap<String, String>) {
        hideLoadingScreen(false)
        // The dialog opens only while the activity is resumed.
        if (isActivityResumed) ApiErrorDialogUtil(this, code, message, detail, null, null, extraInfo)
    }

    /** Signs the registered user in with the password just chosen, then routes them by their membership. */
    override fun completeRegistration(user: User) {
        // The password field is read again here, so it must still hold the password that was
        // registered.
        disposable.add(APIAuthService(this).login(user.email, passwordEditText.text.toString())
                .withDefaultThreading()
                .subscribe({ signedIn ->
                    val status = LoginUserStatus().apply {
                        this.user = signedIn
                        // Membership is judged from the signed-in user's memberId and status, as
                        // for a member logging in.
                        userStatus = LoginUserStatus.UserStatus(signedIn.memberId, signedIn.status)
                    }
                    // No social sign-in is passed, and logged-in is true because this login has
                    // just succeeded.
                    showNextLoginFlow(status, signedIn.email, null, true, venueRepository.isOptixContainer)
                }, { error ->
                    val e = ApiRequestException.genericErrorMessage(error)
                    // Any failure is turned into an ApiRequestException's code, message, detail
                    // and extra info for the dialog.
                    showError(e.code, e.errorMessage, e.detail, e.extraInfo)
                }))
    }

    override fun nextActivity(onBoardingAssets: OnBoardingAssets) {
        OptixNavUtils.OnBoarding.nextOnBoardingPage(this, 0, onBoardingAssets)
    }

    // endregion

    /** A signed-in member: a network lists its organisations, a single organization loads its assets. */
    override fun getOnBoardingExtraAssets() {
        // A network lists the user's organisations; a single organization loads its assets, with
        // false because the venue did not change.
        if (venueRepository.isNetwork) viewModel.finishNetworkLogin(user.email) else viewModel.prepareAppAssets(user.email, false)
    }

    /** The registration hands no social sign-in to the log-in flow, which so never asks for one here. */
    override fun loginWithSocial() = Unit
}
