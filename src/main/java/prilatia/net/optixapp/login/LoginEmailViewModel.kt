/*
 * Drives the email-first login screen: it checks whether the entered email belongs to a user or
 * member, chooses the next screen, and loads the venue, user status and onboarding assets needed
 * before leaving it. Container apps look the user up by email, while other apps ask whether the
 * email is a member of the current venue; both paths can end in openNextActivity. Every request is
 * an Rx chain added to one CompositeDisposable, and its results go to the attached view through
 * null-safe calls. The caller must set email, and socialUserInfo if needed, before starting a
 * check; most failures go through handleErrors.
 */
package prilatia.net.optixapp.login

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.FeaturesVersion
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.Specialities
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.SocialLoginUserInfo
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.onboarding.OnBoardingRequestManager
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

class LoginEmailViewModel(private val app: PrilatiaApplication,
                          private val venueRepository: VenueRepository,
                          private val userRepository: UserRepository,
                          private val paymentRepository: PaymentRepository,
                          private val plansRepository: PlansRepository,
                          private val productsRepository: ProductsRepository,
                          private val authManager: AuthManager
                          ) : LoginEmailLifecycle.ViewModel {

    /**
     * When set, checkMembership sends an existing container user into social login instead of the
     * password page, and loginWithSocial does nothing while it is null.
     */
    override var socialUserInfo: SocialLoginUserInfo? = null
    private var view: LoginEmailLifecycle.View? = null
    /**
     * Read by checkMembership, openNextActivity and getNewUserInfoContainer. It starts empty, so
     * it must be assigned before any of them runs.
     */
    override var email: String = ""
    /**
     * True from the start of openNextActivity's chain until it succeeds or fails; reported through
     * isLoadingFullVenue.
     */
    private var loadingFullVenue: Boolean = false

    /**
     * Collects every subscription so that detaching the view can cancel all pending requests at
     * once.
     */
    private val disposable = CompositeDisposable()
    private val onBoardingRepository =
        OnBoardingRequestManager(app, venueRepository, userRepository, paymentRepository, plansRepository, productsRepository)

    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws ClassCastException if the attached view does not implement
        // LoginEmailLifecycle.View.
        this.view = callback as LoginEmailLifecycle.View
    }

    override fun onViewDetached() {
        // clear() disposes the pending requests but keeps the container usable, so requests made
        // after the view reattaches are still tracked.
        disposable.clear()
        view = null
    }

    override val isLoadingFullVenue: Boolean
        get() = loadingFullVenue

    override fun checkMembership() {
        view?.showFullRefreshing(true, false)
        // the optix container app looks the user up by email
        if (venueRepository.isOptixContainer) {
            val loginUserStatus = LoginUserStatus()
            disposable.add(userRepository.getUserByEmail(loginUserStatus, email)
                    .subscribe(
                            { status ->
                                if (status.user != null) { //user is regular user
                                    // An existing user who came in through a social provider is
                                    // logged in socially rather than being asked for a password.
                                    if (socialUserInfo != null) {
                                        loginWithSocial()
                                    } else if (status.user.status == Member.MemberStatus.ACTIVE_MEMBER) {
                                        view?.showPasswordInputPage(email)
                                    } else {
                                        // A user who exists but is not an active member goes on to
                                        // user creation with the record that was found.
                                        view?.openNewUserCreate(status.user)
                                    }
                                } else {
                                    view?.showFullRefreshing(false, false)
                                    view?.openNewMemberBottomFragment()
                                }
                            },
                            { this.handleErrors(it) }))
        } else {//normal / single location optix app
            disposable.add(userRepository.getMemberExistsByEmail(venueRepository.venueId, email)
                    .subscribe(
                            { isMember ->
                                if (isMember == true) { //user is regular member
                                    // Any result other than true, null included, takes the
                                    // new-member branch.
                                    openNextActivity(venueRepository.venueId)
                                } else {
                                    view?.showFullRefreshing(false, false)
                                    view?.openNewMemberBottomFragment()
                                }
                            },
                            { this.handleErrors(it) }))
        }
    }

    override fun loadUserVenueList(email: String) {
        disposable.add(venueRepository.getUserVenueList(email)
                .withDefaultThreading()
                .subscribe(
                        { venueList ->
                            view?.showFullRefreshing(false, false)
                            view?.loadVenueList(venueList, email)
                        },
                        { error ->
                            if (error is ApiRequestException) {
                                view?.showError(error.code, error.errorMessage, error.detail)
                            } else {
                                // Non-API failures are reported with the fixed code 999 and
                                // generic text.
                                view?.showError(999, "Network error", "Error while obtaining venue location information.")
                            }
                        }))
    }

    override fun openNextActivity(venueId: Int) {
        view?.showFullRefreshing(true, false)
        // -1 keeps the current venue; for example, passing 42 sets venueId to 42 before the full
        // venue info is loaded.
        if (venueId != -1) {
            venueRepository.venueId = venueId
        }
        loadingFullVenue = true
        // Each step starts only after the previous one emits. The venue info itself is discarded;
        // it only gates the status lookup.
        disposable.add(venueRepository.getFullVenueInfo(true)
                .flatMap {
                    // grab the user status as part of the login process
                    val loginUserStatus = LoginUserStatus()
                    userRepository.getUserStatusByEmail(loginUserStatus, email)
                }
                .flatMap { loginUserStatus ->
                    // users who still have to be created also need their user info
                    val next = LoginFlowUtil.getNextLoginPageFlow(Specialities.with(app), loginUserStatus.userStatus, true)
                    if (LoginFlowUtil.SHOW_CREATE_NEW_USER_PAGE == next) {
                        // Reuses the status object from the previous step for the user lookup, so
                        // the create-user page can be given the user's details.
                        return@flatMap userRepository.getUserByEmail(loginUserStatus, email)
                    }
                    Flowable.just(loginUserStatus)
                }
                .withDefaultThreading()
                .subscribe({ loginUserStatus ->
                    loadingFullVenue = false
                    // Runs before the view gets the status, so the next screen sees the updated
                    // member id.
                    overrideMemberId(loginUserStatus)
                    view?.showNextActivity(loginUserStatus)
                }) { error ->
                    loadingFullVenue = false
                    handleErrors(error)
                })
    }

    override fun getNewUserInfoContainer() {
        view?.showFullRefreshing(true, false)

        val loginUserStatus = LoginUserStatus()
        disposable.add(userRepository.getUserByEmail(loginUserStatus, email)
                .withDefaultThreading()
                .subscribe(
                        { status ->
                            val newUser = status.user ?: User(email)

                            // For example, an active member in a single-venue app goes straight
                            // on, while in the container app the same user is sent to user
                            // creation.
                            if (newUser.status == Member.MemberStatus.ACTIVE_MEMBER && !venueRepository.isOptixContainer) {
                                //Active members outside the container app go straight on to the next screen.
                                openNextActivity(venueRepository.venueId)
                            } else {
                                view?.openNewUserCreate(newUser)
                            }
                        },
                        { this.handleErrors(it) }))
    }


    override fun getOnBoardingExtraAssets() {
        view?.showFullRefreshing(true, false)
        // Load onboarding assets through the request matching the plan feature version
        if (FeaturesVersion.with(app).getFeatureVersion("features_version.plan_version") != "1") {
            disposable.add(onBoardingRepository.getOnBoardingAssetsV2()
                    .subscribe(
                            { response -> view?.showOnBoardingResult(response) },
                            { error -> handleErrors(error) },
                            { view?.showFullRefreshing(false, false) } // onComplete
                    )
            )
        } else {
            disposable.add(onBoardingRepository.getOnBoardingAssets()
                    .subscribe(
                            { response -> view?.showOnBoardingResult(response) },
                            { error -> handleErrors(error) },
                            { view?.showFullRefreshing(false, false) } // onComplete
                    )
            )
        }
    }

    override fun loginWithSocial() {
        // Does nothing when no social user info has been set.
        val userInfo = socialUserInfo ?: return
        disposable.add(userRepository.loginWithSocial(userInfo)
                .flatMap { authUser ->
                    userRepository.getUserDetail(authUser.userId)
                }
                .subscribe({ userDetail ->
                    PersistenceUtil.setAcceptedTermsAndConditionsVersion(app, userDetail.termsVersion)
                    AmplitudeAnalytics.trackEvent(app, "Social Login Success")

                    // Container and network apps continue to the user's venue list, while
                    // single-venue apps load the onboarding assets.
                    if (venueRepository.isOptixContainer || venueRepository.isNetwork) {
                        loadUserVenueList(userDetail.email)
                    } else {
                        getOnBoardingExtraAssets()
                    }

                }) { error ->
                    if (error is ApiRequestException) {
                        AmplitudeAnalytics.trackError(app, "Social Login Failed", error.code, error.errorMessage, error.detail);
                    }
                    handleErrors(error)
                })
    }


    //region private
    private fun overrideMemberId(loginUserStatus: LoginUserStatus?) {
        // -1 and UNKNOWN_MEMBER fill in for a missing status.
        val memberId = loginUserStatus?.userStatus?.memberId ?: -1
        val memberStatus = loginUserStatus?.userStatus?.memberStatus ?: Member.MemberStatus.UNKNOWN_MEMBER
        // The id is replaced only when a member id is already stored and the new one is valid. For
        // example, a stored 5 and a new 8 gives 8, but a stored -1 is left unchanged.
        if (authManager.memberId() > -1 && memberId > -1) {
            authManager.setMemberId(memberId, memberStatus)
        }
    }

    private fun handleErrors(error: Throwable) {
        if (error is ApiRequestException) {
            view?.showError(error.code, error.errorMessage, error.detail)
        } else {
            // Uses -999, which is distinct from the 999 used for venue-list failures.
            view?.showError(-999, error.message, "Error occurred while searching for organizations")
        }
    }
    //endregion
}
