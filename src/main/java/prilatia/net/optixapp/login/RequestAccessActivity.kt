/*
 * Runs the screen where a user asks a venue for access and then waits for approval. A click on the
 * confirm button goes to the view model, which calls back into requestAccess; that method obtains
 * a reCAPTCHA token and sends the request through APIAuthService, whose success or failure
 * callback lands back in this activity. After a success, a timer polls membership every 15
 * seconds, and the view model reports results through showDialog, nextActivity and showError. The
 * timer, the cached token and the pending location subscriptions live in fields, so they are
 * started, cleared and cancelled across the lifecycle callbacks.
 */
package prilatia.net.optixapp.login

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.airbnb.lottie.LottieAnimationView
import com.google.android.gms.safetynet.SafetyNet

import io.reactivex.disposables.CompositeDisposable

import java.util.HashMap
import java.util.Timer
import java.util.TimerTask

import javax.inject.Inject

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.ApiErrorDialogUtil
import prilatia.net.optixapp.utilities.Dialogs
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.DoneButtonLayout

class RequestAccessActivity :
    GenericActivity(), APIAuthService.APIAuthService_RequestAccess, RequestAccessLifecycle.View {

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

    private lateinit var service: APIAuthService
    private lateinit var subTitleTextView: TextView
    private lateinit var animationView: LottieAnimationView
    private lateinit var confirmButton: DoneButtonLayout
    private lateinit var descriptionTextView: TextView
    /**
     * Replaced on each successful request, because a java.util.Timer cannot be scheduled again
     * once cancelled.
     */
    private var timer = Timer()
    private val disposable = CompositeDisposable()

    /**
     * Holds the reCAPTCHA token between attempts; it is reset to empty after a failed request.
     */
    private var userResponseToken: String = ""

    private lateinit var viewModel: RequestAccessLifecycle.ViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Injection must run before the view model is built, because the lateinit repositories are
        // passed to its constructor.
        getAppComponent().inject(this)
        setContentView(R.layout.activity_request_access)
        viewModel = RequestAccessViewModel(
            PrilatiaApplication.instance(this),
            intent, venueRepository, userRepository,
            paymentRepository, plansRepository, productsRepository
        )
        viewModel.onViewAttached(this)
        setAllowTermsAndConditionsCheck(false)
        setupDefaultToolbar("")
        service = APIAuthService(this)

        findViewById<TextView>(R.id.titleTextView).text =
            "Request access to ${APIVenueService.venue?.name}"
        subTitleTextView = findViewById(R.id.subTitleTextView)
        animationView = findViewById(R.id.animatedImageView)
        confirmButton = findViewById(R.id.requestAccess)
        confirmButton.showBlackLine(false)
        confirmButton.setPrimaryButtonClickListener {
            confirmButton.showLoadingAnimation()
            viewModel.sendRequest()
        }
        descriptionTextView = findViewById(R.id.checkTextView)
        descriptionTextView.setOnClickListener {
            viewModel.checkMembership(false)
        }
        // The hint stays visible only if an earlier success stored a request for this venue and
        // user; with no venue loaded, the lookup uses -1 as the venue id.
        if (PersistenceUtil.isAccessRequested(
                this,
                APIVenueService.venue?.venueId ?: -1,
                APIAuthService.getUserId(this)
            )
        )
            descriptionTextView.visibility = View.VISIBLE
        else
            descriptionTextView.visibility = View.INVISIBLE
    }

    /**
     * Builds the request from the logged-in user when there is one, and otherwise from the "email"
     * intent extra.
     */
    override fun requestAccess() {
        val authenticatedUser = APIAuthService.getAuthenticatedUser(this)
        // An empty token means no usable reCAPTCHA token is held. A stored token is reused and
        // skips the challenge, until a failed request clears it.
        if (userResponseToken.isEmpty())
            // Obtain a reCAPTCHA token first, then send the request with it
            SafetyNet.getClient(this@RequestAccessActivity)
                .verifyWithRecaptcha("YOUR_RECAPTCHA_SITE_KEY")
                .addOnSuccessListener { response ->
                    userResponseToken = response.tokenResult
                    // An empty token sends nothing and only stops the button's spinner.
                    if (userResponseToken.isNotEmpty()) {
                        if (authenticatedUser == null) {
                            val email = intent.getStringExtra("email")
                            // With no logged-in user, the email is passed as both of the first two
                            // arguments and the third is empty.
                            service.requestAccess(email, email, "", userResponseToken, this@RequestAccessActivity)
                        } else
                            service.requestAccess(
                                authenticatedUser.email, authenticatedUser.firstname, authenticatedUser.lastname,
                                userResponseToken, this@RequestAccessActivity
                            )
                    } else confirmButton.hideLoadingAnimation()
                }
                .addOnFailureListener {
                    // A failed challenge clears the spinner and shows the error text, while the
                    // token stays empty.
                    confirmButton.hideLoadingAnimation()
                    Toast.makeText(
                        this@RequestAccessActivity, it.localizedMessage, Toast.LENGTH_SHORT
                    ).show()
                }
        else if (authenticatedUser == null) {
            val email = intent.getStringExtra("email")
            service.requestAccess(email, email, "", userResponseToken, this@RequestAccessActivity)
        } else
            service.requestAccess(
                authenticatedUser.email, authenticatedUser.firstname, authenticatedUser.lastname,
                userResponseToken, this@RequestAccessActivity
            )
    }

    override fun showDescription() {
        descriptionTextView.visibility = View.VISIBLE
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else super.onOptionsItemSelected(item)

    override fun apiAuthService_RequestAccessSuccess() {
        // Persisting this flag makes the next onCreate show the membership-check hint for this
        // venue and user.
        PersistenceUtil.setAccessRequestedInfo(
            this, APIVenueService.venue?.venueId ?: -1, APIAuthService.getUserId(
                this
            )
        )
        confirmButton.hideLoadingAnimation()
        animationView.playAnimation()
        subTitleTextView.text = getString(R.string.RequestAccessActivity_subtitle_after_click)
        confirmButton.setPrimaryActionButtonText("View organization profile")
        // Replaces the send listener, so from now on the button opens the organization profile
        // instead of sending another request.
        confirmButton.setPrimaryButtonClickListener {
            disposable.addAll(
                venueRepository.getLocations(false)
                    .withDefaultThreading()
                    .subscribe({ locations ->
                        if (locations.isNotEmpty())
                            // Opens the first location returned; an empty list does nothing.
                            OptixNavUtils.Venue.showVenueLocationProfile(
                                this,
                                locations[0].locationId
                            )
                    }, { error ->
                        Toast.makeText(this, error.message, Toast.LENGTH_LONG).show()
                    })
            )
        }
        timer = Timer()
        // The first check runs 15 s after the success and then every 15 s, on the timer's
        // background thread rather than the main thread.
        timer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                viewModel.checkMembership(true)
            }
        }, 15000, 15000)
        Toast.makeText(this, "Request access sent.", Toast.LENGTH_LONG).show()
    }

    override fun apiAuthService_RequestAccessFailed(
        code: Int,
        message: String?,
        detail: String?
    ) {
        // Clearing the token forces a fresh reCAPTCHA challenge on the next attempt.
        userResponseToken = ""
        confirmButton.hideLoadingAnimation()
        Toast.makeText(
            this,
            if (detail.isNullOrBlank()) "Request access unsuccessful." else detail,
            Toast.LENGTH_LONG
        ).show()
        hideLoadingScreen(false)
    }

    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
    }

    override fun onPause() {
        super.onPause()
        // Polling stops here and does not resume in onResume; only another successful request
        // starts a new timer.
        cancelTimer()
        viewModel.onViewDetached()
    }

    override fun onDestroy() {
        // Disposes any location load still running, so its callbacks never reach a destroyed
        // activity.
        disposable.clear()
        super.onDestroy()
    }

    override fun nextActivity(onBoardingAssets: OnBoardingAssets?) {
        OptixNavUtils.OnBoarding.nextOnBoardingPage(this, 0, onBoardingAssets)
        hideLoadingScreen(false)
    }

    /**
     * Works on both the initial Timer and any later replacement; Timer.cancel can be called more
     * than once.
     */
    override fun cancelTimer() = timer.cancel()

    override fun showDialog(
        approved: Boolean,
        pending: Boolean,
        pendingTimer: Boolean,
        email: String
    ) {
        // When approved is true, OK asks the view model for the member id of the given email.
        // Otherwise the text depends on pending: true gives a plain pending notice, false adds
        // that a new request can be sent in 24 hours.
        when (approved) {
            true -> {
                Dialogs.DialogCreator(this).apply {
                    alert("Approved", "Your access request has been approved.")
                    withPositive(getString(R.string.apiError_OK)) { _, _ ->
                        viewModel.getUserMemberId(email)
                    }
                }.show()
            }
            else -> {
                Dialogs.DialogCreator(this).apply {
                    if (pending)
                        alert("Pending Approval", "Your request is pending approval.")
                    else
                        alert(
                            "Please wait a little while",
                            "Your request is pending approval. You can send a new request in 24 hours."
                        )

                    // The not-approved dialog only closes on OK and triggers nothing else.
                    withPositive(getString(R.string.apiError_OK)) { _, _ -> }
                }.show()
            }
        }
    }

    /**
     * Toggles only the confirm button's spinner, while showRefreshing toggles the full-screen
     * loading view.
     */
    override fun showButtonRefreshing(refreshing: Boolean) = when (refreshing) {
        true -> confirmButton.showLoadingAnimation()
        else -> confirmButton.hideLoadingAnimation()
    }

    override fun showRefreshing(refreshing: Boolean, animation: Boolean) = when (refreshing) {
        true -> showLoadingScreen(animation)
        else -> hideLoadingScreen(animation)
    }

    override fun showError(
        code: Int,
        message: String?,
        detail: String?,
        extraInfo: HashMap<String, String>?
    ) {
        // The loading screen is hidden even when no dialog follows, so a paused screen does not
        // stay stuck on it.
        hideLoadingScreen(false)
        if (!isActivityResumed)
            return
        // Passes the error code, message, detail and extra info to ApiErrorDialogUtil, with null
        // for its two remaining arguments.
        ApiErrorDialogUtil(
            this,
            code,
            message,
            detail,
            null,
            null,
            extraInfo
        )
    }
}
