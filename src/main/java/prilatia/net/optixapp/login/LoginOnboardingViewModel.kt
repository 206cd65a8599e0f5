/*
 * Drives the login and onboarding screens: it lists the venues tied to an email, signs up or
 * finishes registering a user, loads venue data once a venue is chosen, and then either goes to
 * the home screen or fetches onboarding assets for the next screen. All the requests share one
 * CompositeDisposable and one nullable view, which are set in onViewAttached and cleared in
 * onViewDetached. A request must therefore be started after attach, or it is never subscribed.
 * Every request reports an ApiRequestException with its own code and details, and any other error
 * as code 999 with a fixed message. The venue flow goes loadUserVenueList, then prepareAppAssets,
 * then continueToApp, then getOnBoardingExtraAssets.
 */
package prilatia.net.optixapp.login

import android.os.Bundle

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subscribers.ResourceSubscriber

import prilatia.net.optixapp.FeaturesVersion
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.onboarding.OnBoardingRequestManager
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.venue.VenueRepository

/**
 * paymentRepository and plansRepository are not kept as fields; they are only passed to the
 * OnBoardingRequestManager built below.
 */
class LoginOnboardingViewModel(private val app: PrilatiaApplication, private val venueRepository: VenueRepository, val userRepository: UserRepository, paymentRepository: PaymentRepository, plansRepository: PlansRepository, private val productsRepository: ProductsRepository) : LoginOnboardingLifecycle.ViewModel {

    /**
     * Null while detached, so results that arrive after detach reach no screen because each
     * callback goes through view?.let.
     */
    private var view: LoginOnboardingLifecycle.View? = null

    /**
     * Stays null until the first attach. Because disposable?.add short-circuits, the request
     * expression inside it is not even evaluated while this is null.
     */
    private var disposable: CompositeDisposable? = null

    private val onBoardingRequestManager = OnBoardingRequestManager(app, venueRepository, userRepository, paymentRepository, plansRepository, productsRepository)

    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws ClassCastException if the attached view is not a
        // LoginOnboardingLifecycle.View.
        this.view = callback as LoginOnboardingLifecycle.View
        // Each attach gets a fresh container, so subscriptions from an earlier attach are not
        // tracked by it.
        disposable = CompositeDisposable()
    }

    override fun onViewDetached() {
        // clear() disposes every pending request, so no callback runs for a screen that has gone
        // away.
        disposable?.clear()
        view = null
    }

    override fun saveState(outState: Bundle) {

    }

    /**
     * Shows the spinner, then fetches the venues for the email. A single venue with an active
     * membership, in network mode, is chosen automatically. For example, one venue whose
     * memberStatus equals ACTIVE_MEMBER's raw value leads to prepareAppAssets(email, true). Two
     * venues, or one inactive or null membership, show the picker list instead.
     */
    override fun loadUserVenueList(email: String) {
        view?.let {
            it.showRefreshing(true, false)
        }
        disposable?.add(venueRepository.getUserVenueList(email)
                .subscribe(
                        { venues ->
                            if(venues.size == 1 && venueRepository.isNetwork()){
                                var membership = venues[0].membership
                                // Compares against rawValue(), so memberStatus holds the raw form
                                // and not the enum itself.
                                if(membership != null && membership.memberStatus == Member.MemberStatus.ACTIVE_MEMBER.rawValue()){
                                    // A single active network membership skips the venue picker
                                    venueRepository.setVenueId(venues[0].venueId)
                                    prepareAppAssets(email, true)
                                    // Leaves only this lambda, so the venue list is not shown
                                    // after the automatic choice.
                                    return@subscribe
                                }
                            }
                            view?.let {
                                it.showUserVenueList(venues, email)
                            }
                        },
                        { t ->
                            if (t is ApiRequestException) {
                                view?.let {
                                    it.showError(t.code, t.errorMessage, t.detail, t.extraInfo)
                                }
                            } else {
                                view?.let {
                                    // 999 marks errors that are not API errors; it comes with an
                                    // empty extra-info map.
                                    it.showError(999, "Network error", "Error while obtaining location information.", hashMapOf())
                                }
                            }
                        }
                ))
    }

    /**
     * On success the result goes to the same view callback, completeRegistration, that the
     * registration flow below uses.
     */
    override fun signupUser(email: String, name: String, surname: String, password: String, recaptchaToken: String) {
        view?.let {
            it.showRefreshing(true, true)
        }
        disposable?.add(userRepository.signupUser(email, name, surname, password, recaptchaToken)
                .subscribe(
                        { completeRegistration ->
                            view?.let {
                                it.completeRegistration(completeRegistration)
                            }
                        },
                        { t ->
                            if (t is ApiRequestException) {
                                view?.let {
                                    it.showError(t.code, t.errorMessage, t.detail, t.extraInfo)
                                }
                            } else {
                                view?.let {
                                    it.showError(999, "Network error", "Error while signing up user.", hashMapOf())
                                }
                            }
                        }
                ))
    }

    /**
     * Shares the view callback with signupUser but calls a different repository method and takes
     * no recaptcha token.
     */
    override fun completeRegistration(email: String, name: String, surname: String, password: String) {
        view?.let {
            it.showRefreshing(true, true)
        }
        disposable?.add(userRepository.completeRegistration(email, name, surname, password)
                .subscribe(
                        { user ->
                            view?.let {
                                it.completeRegistration(user)
                            }
                        },
                        { t ->
                            if (t is ApiRequestException) {
                                view?.let {
                                    it.showError(t.code, t.errorMessage, t.detail, t.extraInfo)
                                }
                            } else {
                                view?.let {
                                    it.showError(999, "Network error", "Error while registering user.", hashMapOf())
                                }
                            }
                        }
                ))
    }

    /**
     * The status result is thrown away. Its only role is to make loadUserVenueList wait until the
     * status call succeeds, and a failure stops the chain with an error.
     */
    override fun finishNetworkLogin(email: String) {
        disposable?.add(userRepository.getUserStatusByEmail(LoginUserStatus(), email)
                .subscribe(
                        { loadUserVenueList(email) },
                        { t ->
                            if (t is ApiRequestException) {
                                view?.let {
                                    it.showError(t.code, t.errorMessage, t.detail, t.extraInfo)
                                }
                            } else {
                                view?.let {
                                    it.showError(999, "Network error", "Error while obtaining user information.", hashMapOf())
                                }
                            }
                        }
                ))
    }

    /**
     * changedVenue true fetches the full venue info; false fetches only locations. Each value
     * emitted by that stream calls continueToApp, so a stream that emits twice would run it twice.
     */
    override fun prepareAppAssets(email: String, changedVenue: Boolean) {
        view?.let {
            if (view != null) it.showRefreshing(true, true)
        }
        // Wrapping the flag in Flowable.just makes the choice of repository call when the stream
        // is subscribed, inside the disposable.
        disposable?.add(Flowable.just(changedVenue)
                .flatMap { changedVenue -> if(changedVenue) venueRepository.getFullVenueInfo(false) else venueRepository.getLocations(false) }
                .subscribe(
                        { continueToApp(email) },
                        { t ->
                            if (t is ApiRequestException) {
                                view?.let {
                                    it.showError(t.code, t.errorMessage, t.detail, t.extraInfo)
                                }
                            } else {
                                view?.let {
                                    it.showError(999, "Network error", "Error while obtaining location information.", hashMapOf())
                                }
                            }
                        }
                ))
    }

    private fun continueToApp(email: String) {
        // Until onboarding is marked done, the spinner stays on and the onboarding assets are
        // fetched; otherwise the spinner stops and the back stack is cleared on the way home.
        if (!PersistenceUtil.isOnBoardingDone(app)) {
            getOnBoardingExtraAssets(email)
        } else {
            view?.let {
                if (it != null) it.showRefreshing(false, false)
            }
            OptixNavUtils.navigateToHomeAndClearStack(app)
        }
    }

    fun getOnBoardingExtraAssets(email: String) {
        // Any feature-version value other than "1" selects the V2 assets request. Both paths first
        // refresh the user status, discard it, and then flatMap to the assets request.
        if (FeaturesVersion.with(app).getFeatureVersion("features_version.plan_version") != "1") {
            disposable?.add(userRepository.getUserStatusByEmail(LoginUserStatus(), email)
                    .flatMap { onBoardingRequestManager.getOnBoardingAssetsV2() }
                    .subscribeWith(OnBoardingExtraSubscriber())
            )
        } else {
            disposable?.add(userRepository.getUserStatusByEmail(LoginUserStatus(), email)
                    .flatMap { onBoardingRequestManager.getOnBoardingAssets() }
                    .subscribeWith(OnBoardingExtraSubscriber())
            )
        }
    }

    /**
     * Being inner lets it read the outer view; as a ResourceSubscriber it is Disposable, which
     * lets subscribeWith's result be added to the composite.
     */
    private inner class OnBoardingExtraSubscriber : ResourceSubscriber<OnBoardingAssets>() {

        /**
         * The spinner is stopped before nextActivity so the next screen does not open under a
         * refreshing indicator.
         */
        override fun onNext(onBoardingAssets: OnBoardingAssets) {
            if (view != null) {
                view?.let {
                    if (it != null) it.showRefreshing(false, false)
                }
                view?.let { it.nextActivity(onBoardingAssets) }
            }
        }

        /**
         * ApiRequestException details are reported to the view; other errors get a generic network message.
         */
        override fun onError(t: Throwable) {
            // With no view attached this falls to the else branch, where view?.let does nothing,
            // so the error is dropped.
            if (t is ApiRequestException && view != null) {
                view?.let {
                    it.showError(t.code, t.errorMessage, t.detail, t.extraInfo)
                }
            } else {
                view?.let {
                    it.showError(999, "Network error", "Error while obtaining onboarding information.", hashMapOf())
                }
            }
        }

        /**
         * The spinner is also stopped on completion, which covers a stream that finishes without
         * emitting any assets.
         */
        override fun onComplete() {
            if (view != null) {
                view?.let {
                    if (it != null) it.showRefreshing(false, false)
                }
            }
        }
    }

}
