/*
 * Runs the main activity's startup flow. Venue and location switches carried in the launching
 * Intent are applied when the object is built. On attach it runs either a mobile-app check or a
 * deeplink venue switch, and the view later drives venue resolution and a user health check that
 * leads to onboarding or into the app. Every subscription goes into one CompositeDisposable that
 * is cleared on detach. Results reach the view through a nullable reference, so anything emitted
 * while detached is dropped. Failures in the repository chains go through handleErrors, which
 * turns each exception type into showError arguments.
 */
package prilatia.net.optixapp.activities

import android.content.Intent
import com.apollographql.apollo.exception.ApolloHttpException
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subscribers.ResourceSubscriber
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import retrofit2.HttpException
import prilatia.net.optixapp.FeaturesVersion
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.onboarding.OnBoardingRequestManager
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Events
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.rx.RxBus
import prilatia.net.optixapp.utilities.rx.notBefore
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.venue.venueLocation.VenueNetwork

class MainActivityViewModel @Inject constructor(
    private val app: PrilatiaApplication,
    private val venueRepository: VenueRepository,
    private val userRepository: UserRepository,
    private val paymentRepository: PaymentRepository,
    private val plansRepository: PlansRepository,
    private val productsRepository: ProductsRepository,
    private val authManager: AuthManager,
    private val intent: Intent?
) : MainActivityLifecycle.ViewModel {

    /**
     * Set in onViewAttached and nulled in onViewDetached. Every callback reaches it with ?., so a
     * result that lands while detached does nothing.
     */
    private var view: MainActivityLifecycle.View? = null

    /**
     * Stays null until getNetworkVenue's chain emits a network. venueNetwork() exposes it as it is
     * at call time.
     */
    private var venueNetwork: VenueNetwork? = null

    /**
     * Built here from the same injected repositories rather than being injected itself.
     */
    private val onBoardingRepository = OnBoardingRequestManager(
        app,
        venueRepository,
        userRepository,
        paymentRepository,
        plansRepository,
        productsRepository
    )

    /**
     * onViewDetached calls clear(), not dispose(), so the container still accepts new
     * subscriptions when a view attaches again.
     */
    private val disposable = CompositeDisposable()

    /**
     * Set only in init, from the deeplink venue extra. The first attach consumes it to run
     * switchedVenue instead of getStarted.
     */
    private var deeplinkSwitchedVenue = false

    /**
     * switchedVenue passes this into getUserStatusByEmail and then replaces it with the status
     * that comes back.
     */
    var loginUserStatus =
        LoginUserStatus()

    init {

        // A missing extra or a null intent gives -1. Any value above -1, including 0, triggers a
        // switch.
        val networkVenueId = intent?.getIntExtra("network_switching_venue_id", -1) ?: -1
        val networkAdIntent = intent?.getIntExtra("deeplink_switching_venue_id", -1) ?: -1
        val networkLocationId = intent?.getIntExtra("deeplink_switching_location_id", -1) ?: -1

        if (networkVenueId > -1) {
            venueRepository.setVenueId(networkVenueId)
            // Writing -1 back into the same Intent means a later read of it finds no pending
            // switch and does not apply it again.
            intent?.putExtra("network_switching_venue_id", -1)
        }

        // If both venue extras are present, this one is applied last and wins. For example,
        // network id 5 and deeplink id 7 call setVenueId(5) and then setVenueId(7).
        if (networkAdIntent > -1) {
            venueRepository.setVenueId(networkAdIntent)
            deeplinkSwitchedVenue = true
            intent?.putExtra("deeplink_switching_venue_id", -1)
        }

        // The location is selected only after any venue id from the extras has been set.
        if (networkLocationId > -1) {
            venueRepository.selectVenueLocation(networkLocationId)
            intent?.putExtra("deeplink_switching_location_id", -1)
        }
    }

    override fun onViewAttached(callback: Lifecycle.View) {

        // Throws ClassCastException if the callback does not implement MainActivityLifecycle.View.
        this.view = callback as MainActivityLifecycle.View

        // The flag is cleared before the switch starts, so any later attach takes the getStarted
        // path.
        if (deeplinkSwitchedVenue) {
            this.deeplinkSwitchedVenue = false
            switchedVenue()
        } else {
            getStarted()
        }

        // Subscribed on every attach. Because onViewDetached clears the container, bus listeners
        // do not pile up across attach/detach cycles.
        subscribeOnDataChanges()
    }


    override fun onViewDetached() {
        disposable.clear()
        this.view = null
    }

    override fun getStarted() {

        // If getVenueId throws, venueId stays null and mobileAppCheck is called without a venue.
        var venueId: Int? = null
        try {
            venueId = venueRepository.getVenueId()
        } catch (ex: Exception) {
            // no venue id available, the check runs without one
        }

        disposable.add(
            venueRepository.mobileAppCheck(
                authManager.userId(),
                authManager.accessToken(),
                authManager.memberId(),
                PersistenceUtil.getSelectedVenueLocationId(app),
                venueId
            ).withDefaultThreading()
                .subscribe(
                    { mobileAppCheckInfo ->
                        view?.showMobileAppCheckInfoScreen(
                            mobileAppCheckInfo
                        )
                    },
                    { t -> handleErrors(t) }
                )
        )
    }

    override fun getVenueInfo() {
        // There are three outcomes. A container with a selected venue, a logged-in user and no
        // switch in progress loads the venue. Any other container shows organisation selection. A
        // non-container first asks whether the venue belongs to a network.
        if (venueRepository.isOptixContainer()) {
            if (venueRepository.isVenueSelected() &&
                authManager.isLoggedIn() &&
                !PersistenceUtil.isInMiddleOfSwitchingVenue(app)
            ) {
                getVenue()
            } else {
                // The timer emits once after one second. Organisation selection is then shown on
                // the main thread.
                val flowable = Flowable.timer(1L, TimeUnit.SECONDS)
                disposable.add(
                    flowable.observeOnMain()
                        .subscribe {
                            view?.showOrganizationSelection()
                        }
                )
            }
        } else {
            getIsNetwork()
        }
    }

    private fun getIsNetwork() {
        disposable.add(
            venueRepository.getIsNetwork().withDefaultThreading()
                .subscribe(
                    { isNetwork ->
                        if (isNetwork) {
                            getNetworkVenue()
                        } else {
                            getVenue()
                        }
                    },
                    { t -> handleErrors(t) }
                )
        )
    }

    private fun getVenue() {
        // The venue info it emits is not used here. Success only moves the view on to secondStep.
        disposable.add(
            venueRepository.getFullVenueInfo(true)
                .notBefore(
                    1,
                    TimeUnit.SECONDS
                )
                .withDefaultThreading()
                .subscribe(
                    {
                        view?.secondStep()
                    },
                    { t -> handleErrors(t) }
                )
        )
    }

    private fun getNetworkVenue() {

        // The network is stored as a side effect before the full venue info is fetched, so
        // venueNetwork() is non-null once this step has run.
        val flowable =
            venueRepository.getVenueNetwork().toFlowable()
                .flatMap { venueNetwork ->
                    this.venueNetwork = venueNetwork
                    this.venueRepository.getFullVenueInfo(true)
                }

        disposable.add(
            flowable
                .notBefore(
                    1,
                    TimeUnit.SECONDS
                )
                .withDefaultThreading()
                .subscribe(
                    {
                        // Login state is read when the venue info arrives, not when the chain
                        // starts.
                        if (authManager.isLoggedIn()) {
                            view?.secondStep()
                        } else {
                            view?.showOrganizationSelection()
                        }
                    },
                    { t -> handleErrors(t) }
                )
        )
    }

    override fun venueNetwork(): VenueNetwork? {
        return venueNetwork
    }

    override fun loadUserVenueList(email: String) {
        // The refresh indicator is shown before the request starts. This chain has no threading
        // operator, so it runs on whatever scheduler the repository supplies.
        view?.showRefreshing(show = true, fullscreen = false)
        disposable.add(
            venueRepository.getUserVenueList(email)
                .subscribe(
                    { list ->
                        view?.showUserVenueList(list, email)
                    },
                    { t -> handleErrors(t) }
                )
        )
    }

    override fun healthCheck() {
        disposable.add(
            userRepository.userNotification().observeOnMain()
                .subscribe(
                    { userNotification ->
                        if (userNotification.isUpToDate()) {
                            // The app continues only when the user is up to date and there is no
                            // alert webview. Every other case shows update-required, passing the
                            // webview value even when it is null.
                            if(userNotification.getAlertWebview() == null) {
                                fetchUserDetails()
                            } else {
                                view?.showUpdateRequired(userNotification.getAlertWebview())
                            }
                        } else {
                            view?.showUpdateRequired(userNotification.getAlertWebview())
                        }
                    },
                    { t -> handleErrors(t) }
                )
        )
    }

    private fun fetchUserDetails() {
        // If onboarding is not done, the onboarding assets are loaded. Otherwise blockingFirst
        // waits synchronously for the first user id before the details are requested.
        if (!PersistenceUtil.isOnBoardingDone(app)) {
            getOnBoardingExtraAssets()
        } else {
            val userId = userRepository.getUserId().blockingFirst()
            getPublicDetail(userId)
        }
    }

    override fun getPublicDetail(userId: Int) {
        disposable.add(
            userRepository.getUserDetail(userId).observeOnMain()
                .subscribe(
                    { userDetail ->
                        PersistenceUtil.setAcceptedTermsAndConditionsVersion(
                            app,
                            userDetail.termsVersion
                        )

                        if (view != null) {
                            checkShowCase(userDetail)
                        }
                    },
                    { t ->
                        handleErrors(t)
                    }
                )
        )
    }

    override fun getOnBoardingExtraAssets() {
        // The version is compared as a string. Any value other than exactly "1" picks the V2
        // onboarding assets.
        if (FeaturesVersion.with(app).getFeatureVersion("features_version.plan_version") != "1") {
            disposable.add(
                onBoardingRepository.getOnBoardingAssetsV2().subscribeWith(OnBoardingExtraSubscriber())
            )
        } else {
            disposable.add(
                onBoardingRepository.getOnBoardingAssets().subscribeWith(OnBoardingExtraSubscriber())
            )
        }
    }

    /**
     * An inner class, so it can reach view and handleErrors. Each emitted asset set is forwarded
     * to the view, and completion does nothing.
     */
    private inner class OnBoardingExtraSubscriber : ResourceSubscriber<OnBoardingAssets>() {

        override fun onNext(onBoardingAssets: OnBoardingAssets) {
            view?.nextActivity(onBoardingAssets)
        }

        override fun onError(t: Throwable) {
            handleErrors(t)
        }

        override fun onComplete() {
        }
    }

    private fun checkShowCase(userDetail: UserDetail) {
        view?.continueToApp(userDetail)
    }

    private fun switchedVenue() {
        // The chain gets the current user, then looks up their status by email (an empty string
        // when there is no email), then stores that status. It then fetches the full venue info,
        // discards it, and re-emits the stored status.
        val flowable =
            userRepository.getUser().flatMap { user ->
                userRepository.getUserStatusByEmail(
                    loginUserStatus, user.get()?.email
                        ?: ""
                )
            }.flatMap { loginUserStatus ->
                this.loginUserStatus = loginUserStatus
                venueRepository.getFullVenueInfo(true)
            }.flatMap {
                // Reads the field assigned in the previous flatMap, not the venue info value.
                Flowable.just(loginUserStatus)
            }

        disposable.add(
            flowable.withDefaultThreading()
                .subscribe(
                    { loginUserStatus -> onSwitchedVenueStatus(loginUserStatus) },
                    { t -> handleErrors(t) }
                )
        )
    }

    private fun onSwitchedVenueStatus(loginUserStatus: LoginUserStatus?) {

        // When the status or its fields are missing, the member id falls back to -1 and the status
        // to UNKNOWN_MEMBER.
        val memberId: Int = loginUserStatus?.userStatus?.memberId ?: -1

        val memberStatus: Member.MemberStatus =
            loginUserStatus?.userStatus?.memberStatus
                ?: Member.MemberStatus.UNKNOWN_MEMBER

        // The member is replaced only when both ids exist. For example, a stored id of 12 and a
        // new id of 30 sets 30, while a stored id of -1 leaves auth unchanged.
        if (authManager.memberId() > -1 && memberId > -1) {
            authManager.setMemberId(memberId, memberStatus)
        }

        // After a deeplink switch, startup continues with the same check a normal attach runs.
        getStarted()
    }

    private fun subscribeOnDataChanges() {
        // Bus events are handled on the main thread and any other event type is ignored. Bus
        // errors are shown inline (isPopupError false), unlike handleErrors, which uses popups.
        disposable.add(
            RxBus.instance().observe()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { any ->
                    when (any) {
                        is Events.ErrorEvent -> {
                            view?.showError(
                                any.code,
                                any.title,
                                any.subTitle,
                                HashMap(),
                                isPopupError = false,
                                isDeepLinking = any.fromDeeplinking
                            )
                        }

                        is Events.SwitchVenueOrLocationEvent -> {
                            view?.switchVenueOrLocation(any)
                        }
                    }
                }
        )
    }

    private fun handleErrors(t: Throwable) {
        // Each branch maps an exception type to a code, a title and a detail. API errors carry
        // their own detail and extra info. HTTP and Apollo errors use their status code and
        // message with a fixed detail text. Any other throwable gets code 999 and its message.
        when (t) {
            is ApiRequestException -> {
                view?.showError(
                    t.code,
                    t.errorMessage,
                    t.detail,
                    t.extraInfo,
                    isPopupError = true,
                    isDeepLinking = false
                )
            }

            is ApolloHttpException -> {
                view?.showError(
                    t.code(),
                    t.message(),
                    "Error while obtaining venue information.",
                    HashMap(),
                    isPopupError = true,
                    isDeepLinking = false
                )
            }

            is HttpException -> {
                view?.showError(
                    t.code(),
                    t.message(),
                    "Error while obtaining venue information.",
                    HashMap(),
                    isPopupError = true,
                    isDeepLinking = false
                )
            }

            else -> {
                view?.showError(
                    999,
                    t.message,
                    "Error while obtaining venue information.",
                    HashMap(),
                    isPopupError = true,
                    isDeepLinking = false
                )
            }
        }
    }
}
