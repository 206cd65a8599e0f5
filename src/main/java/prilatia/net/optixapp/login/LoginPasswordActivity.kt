/*
 * Asks for the password of the e-mail in extra "email" and signs in through APIAuthService. On
 * success, the user id goes to LoginPasswordViewModel.getUserDetails, which drives the View
 * callbacks to the request-access page, the organisation list or onboarding. The sign-in
 * subscription is kept in disposable and cleared in onDestroy. The view model is attached only
 * between onResume and onPause.
 */
package prilatia.net.optixapp.login

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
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
 * The password step of the log-in, for the e-mail in extra "email": signs in, then goes where
 * LoginPasswordViewModel leads (organisation list, request for access, onboarding or home).
 */
class LoginPasswordActivity : LoginBaseActivity(), LoginPasswordLifecycle.View {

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

    private lateinit var viewModel: LoginPasswordLifecycle.ViewModel
    private lateinit var passwordEditText: EditText
    private var email = ""
    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appComponent.inject(this)
        allowTermsAndConditionsCheck = false
        setContentView(R.layout.activity_login_password)
        setupDefaultToolbar(R.string.loginPasswordActivity_title)
        viewModel = LoginPasswordViewModel(PrilatiaApplication.instance(this), venueRepository, userRepository,
                paymentRepository, plansRepository, productsRepository)

        // A missing extra leaves the address empty.
        email = intent.getStringExtra("email") ?: ""
        findViewById<TextView>(R.id.emailTextView).text = email
        passwordEditText = findViewById(R.id.passwordEditText)
        findViewById<Button>(R.id.loginButton).setOnClickListener { login() }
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

    private fun login() {
        // Shown before the request; hidden by showError or by the view model's callbacks.
        showLoadingScreen(true)
        disposable.add(APIAuthService(this).login(email, passwordEditText.text.toString())
                .withDefaultThreading()
                .subscribe({ user -> viewModel.getUserDetails(email, user.userId) }, { error ->
                    val e = ApiRequestException.genericErrorMessage(error)
                    showError(e.code, e.errorMessage, e.detail, e.extraInfo)
                }))
    }

    // region LoginPasswordLifecycle.View

    override fun openRequestAccess(email: String) {
        hideLoadingScreen(false)
        OptixNavUtils.Login.showRequestAccessPage(this, email)
    }

    override fun showError(code: Int, message: String, detail: String, extraInfo: HashMap<String, String>) {
        hideLoadingScreen(false)
        // The dialog opens only while the activity is resumed; otherwise only the loading screen
        // is hidden.
        if (isActivityResumed) ApiErrorDialogUtil(this, code, message, detail, null, null, extraInfo)
    }

    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        if (refreshing) showLoadingScreen(animation) else hideLoadingScreen(animation)
    }

    override fun showUserVenueList(venues: List<VenueListItem>, email: String) {
        hideLoadingScreen(false)
        // The organisation list screen is opened with no arguments, so venues and email are not
        // passed on.
        OptixNavUtils.Login.showUserVenueList(this)
    }

    override fun nextActivity(onBoardingAssets: OnBoardingAssets) {
        // Onboarding starts at its first page, 0.
        OptixNavUtils.OnBoarding.nextOnBoardingPage(this, 0, onBoardingAssets)
    }

    // endregion
}
