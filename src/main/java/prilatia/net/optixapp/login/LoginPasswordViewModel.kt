/*
 * Runs the login steps that follow a known email: it reads the user's member status, picks a venue
 * when the app serves a network of venues, loads that venue's data and then either fetches
 * onboarding assets or goes to the home screen. Each request is an Rx subscription added to the
 * CompositeDisposable created in onViewAttached, so that call must come first. Results reach the
 * screen only through the nullable view, which onViewDetached sets to null. getUserDetails can
 * lead into getUserMemberId, both can reach loadUserVenueList, and each path ends in
 * prepareAppAssets and then continueToApp.
 */
package prilatia.net.optixapp.login

import android.os.Bundle
import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subscribers.ResourceSubscriber
import prilatia.net.optixapp.FeaturesVersion
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.Specialities
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.login.model.LoginUserStatus
import prilatia.net.optixapp.onboarding.OnBoardingRequestManager
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.services.MemberStatusService
import prilatia.net.optixapp.services.SyncManager
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

class LoginPasswordViewModel(private val app: PrilatiaApplication,
                             private val venueRepository: VenueRepository,
                             private val userRepository: UserRepository,
                             paymentRepository: PaymentRepository,
                             plansRepository: PlansRepository,
                             private val productsRepository: ProductsRepository): LoginPasswordLifecycle.ViewModel {


    /**
     * Null until onViewAttached; because every request is wrapped in disposable?.add(...), the
     * subscribe call inside is not even evaluated while this is null, so no request starts before
     * attach.
     */
    private var disposable: CompositeDisposable? = null

    private var view : LoginPasswordLifecycle.View? = null

    /**
     * Built from the same repositories this class receives; only getOnBoardingExtraAssets uses it.
     */
    private val requestManager = OnBoardingRequestManager(app, venueRepository, userRepository, paymentRepository, plansRepository, productsRepository)

    override fun onViewAttached(callback: Lifecycle.View) {

        // A view of any other type throws ClassCastException here.
        this.view = callback as LoginPasswordLifecycle.View
        disposable = CompositeDisposable()

    }

    override fun onViewDetached() {

        // clear() cancels in-flight requests, and the container stays usable for later add calls.
        disposable?.clear()

        view = null
    }

    override fun saveState(outState: Bundle) {
    }

    /**
     * Branch order matters: a hidden member goes straight home with no venue loading; with the
     * request_membership speciality on, memberId -1 opens request access; otherwise a network app
     * shows the venue list and a single-venue app loads its locations.
     */
    override fun getUserMemberId(email: String) {
        disposable?.add(userRepository.getUserStatusByEmail(LoginUserStatus(), email)
                .subscribe({ status ->

                    if (status.userStatus.memberStatus == Member.MemberStatus.HIDDEN_MEMBER) {
                        OptixNavUtils.navigateToHomeAndClearStack(app)
                        SyncManager.syncAllNow(app)
                    } else if(Specialities.with(app).isSpecialityEnabled("speciality.request_membership") && status.userStatus.memberId == -1){
                        view?.openRequestAccess(email)
                    } else if (venueRepository.isNetwork()) {
                        //Showing venue list to shared space
                        loadUserVenueList(email)
                    } else {
                        //Login to a single venue
                        prepareAppAssets(false)
                    }

                }, { throwable ->
                    if (throwable is ApiRequestException) {
                        view?.showError(throwable.code, throwable.errorMessage, throwable.detail, throwable.extraInfo)
                    } else {
                        // Errors that are not ApiRequestException are shown with code 999 and an
                        // empty extras map.
                        view?.showError(999, "Network error", "Error while obtaining user information.", HashMap())
                    }
                }))
    }


    /**
     * Loads the venue list for the user.
     * If a network has a single venue where the user is an active member, that venue is selected and the app assets are requested.
     * Otherwise the venues are shown so the user can select the desired one.
     */
    override fun loadUserVenueList(email: String) {
        view?.showRefreshing(true, false)
        disposable?.add(venueRepository.getUserVenueList(email)
                .subscribe({ venueList ->

                    if (venueList.size == 1 && venueRepository.isNetwork()) {// if there is just one active membership on the venue list, just login
                        val membership = venueList[0].membership
                        if (membership != null && membership.memberStatus == Member.MemberStatus.ACTIVE_MEMBER.rawValue()) {
                            // The venue id is stored before prepareAppAssets(true) starts the full
                            // venue info request.
                            venueRepository.setVenueId(venueList[0].venueId)
                            prepareAppAssets(true)
                            // Leaves only this lambda, skipping the list display below.
                            return@subscribe
                        }
                    }

                    view?.showUserVenueList(venueList, email)

                }, { throwable ->
                    if (throwable is ApiRequestException) {
                        view?.showError(throwable.code, throwable.errorMessage, throwable.detail, throwable.extraInfo)
                    } else {
                        view?.showError(999, "Network error", "Error while obtaining location information.", HashMap())
                    }
                }))
    }

    override fun prepareAppAssets(changedVenue: Boolean) {
        view?.showRefreshing(true, true)
        // Wrapping the flag in Flowable.just lets flatMap choose the source: true requests full
        // venue info, false requests locations; continueToApp runs once for every item the chosen
        // source emits.
        disposable?.add(Flowable.just(changedVenue)
                .flatMap { if (it) venueRepository.getFullVenueInfo(false) else venueRepository.getLocations(false) }
                .subscribe({

                    continueToApp()

                }, { throwable ->
                    if (throwable is ApiRequestException) {
                        view?.showError(throwable.code, throwable.errorMessage, throwable.detail, throwable.extraInfo)
                    } else {
                        view?.showError(999, "Network error", "Error while obtaining location information.", HashMap())
                    }
                }))

    }

    /**
     * Continues to the appropriate activity after the venue configuration is received.
     * Requests the onboarding assets if the onboarding is not done yet, otherwise goes to home.
     */
    private fun continueToApp() {

        // In this branch the refreshing indicator stays on until OnBoardingExtraSubscriber turns
        // it off.
        if (!PersistenceUtil.isOnBoardingDone(app)) {

            // Request onboarding extra information
            getOnBoardingExtraAssets()

        } else {
            view?.showRefreshing(false, false)
            OptixNavUtils.navigateToHomeAndClearStack(app)
            SyncManager.syncAllNow(app)
            // Started only after navigation and the sync request, and only when onboarding is
            // already done.
            MemberStatusService.start(app)
        }

    }


    override fun getUserDetails(email: String, userId: Int) {
        // Stores the accepted terms version, then a container app goes straight to the venue list
        // while other apps first look up the member id; withDefaultThreading is applied to this
        // request only.
        disposable?.addAll(userRepository.getUserDetail(userId).withDefaultThreading()
                .subscribe({ userDetail: UserDetail ->
                    PersistenceUtil.setAcceptedTermsAndConditionsVersion(app, userDetail.termsVersion)
                    if (venueRepository.isOptixContainer()) {
                        loadUserVenueList(email)
                    } else {
                        getUserMemberId(email)
                    }

                }, { throwable ->
                    if (throwable is ApiRequestException) {
                        view?.showError(throwable.code, throwable.errorMessage, throwable.detail, throwable.extraInfo)
                    } else {
                        view?.showError(999, "Network error", "Error while obtaining user information.", HashMap())
                    }
                }))

    }

    override fun getOnBoardingExtraAssets() {
        // Any feature version other than "1" selects the V2 onboarding assets.
        val isOnBoardingV2Active = FeaturesVersion.with(app).getFeatureVersion("features_version.plan_version") != "1"
        if (isOnBoardingV2Active) {
            disposable?.add(requestManager.getOnBoardingAssetsV2().subscribeWith(OnBoardingExtraSubscriber()))
        } else {
            disposable?.add(requestManager.getOnBoardingAssets().subscribeWith(OnBoardingExtraSubscriber()))
        }

    }

    /**
     * Inner so it can read view; as a ResourceSubscriber it is also a Disposable, which is why
     * subscribeWith's result can be added to disposable.
     */
    private inner class OnBoardingExtraSubscriber : ResourceSubscriber<OnBoardingAssets>() {
        override fun onNext(onBoardingAssets: OnBoardingAssets) {
            if (view != null) {
                view?.showRefreshing(false, false)
                view?.nextActivity(onBoardingAssets)
            }
        }

        override fun onError(t: Throwable) {
            // API errors arriving after detach fall to the else branch, where view?.showError is
            // then skipped because view is null.
            if (t is ApiRequestException && view != null) {
                view?.showError(t.code, t.errorMessage, t.detail, t.extraInfo)
            } else {
                view?.showError(999, "Network error", "Error while obtaining onboarding information.", HashMap())
            }
        }

        /**
         * Turns the indicator off again on completion; after onNext has already done so this
         * repeats harmlessly.
         */
        override fun onComplete() {
            if (view != null) {
                view?.showRefreshing(false, false)
            }
        }
    }
}
