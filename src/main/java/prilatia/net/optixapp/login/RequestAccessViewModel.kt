/*
 * Runs the request-access screen's checks against the server and moves the user on into the app.
 * The view reference and the CompositeDisposable exist only between onViewAttached and
 * onViewDetached; before the first attach, each disposable?.add call is skipped along with its
 * argument, so no request starts. sendRequest and checkMembership both fetch the venue list for
 * the cached email and match entries against the current venue to choose a dialog. getUserMemberId
 * stores the member status, then either goes home or runs prepareAppAssets, whose success leads to
 * continueToApp and, while onboarding is unfinished, to getOnBoardingExtraAssets.
 */
package prilatia.net.optixapp.login

import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import io.reactivex.Flowable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subscribers.ResourceSubscriber

import prilatia.net.optixapp.FeaturesVersion
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.Member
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
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

class RequestAccessViewModel(private val app : PrilatiaApplication, intent: Intent?, private val venueRepository: VenueRepository, private val userRepository: UserRepository,
                             paymentRepository: PaymentRepository, plansRepository: PlansRepository,
                             private val productsRepository: ProductsRepository) : RequestAccessLifecycle.ViewModel {

    /**
     * Built once from the same repositories the view model receives, so onboarding requests share
     * their state.
     */
    private val requestManager = OnBoardingRequestManager(
            app, venueRepository, userRepository, paymentRepository, plansRepository, productsRepository)

    private var disposable: CompositeDisposable? = null
    private var view: RequestAccessLifecycle.View? = null
    /**
     * Falls back to an empty string when there is no intent or no "email" extra; the value is
     * passed to every showDialog call.
     */
    private var email: String = intent?.getStringExtra("email") ?: ""


    /**
     * The cast throws if the callback is not a RequestAccessLifecycle.View. Each attach gets a
     * fresh container for its subscriptions.
     */
    override fun onViewAttached(callback: Lifecycle.View) {
        this.view = callback as RequestAccessLifecycle.View
        disposable = CompositeDisposable()
    }

    /**
     * Clearing disposes pending requests so their callbacks cannot reach the detached view; the
     * container stays usable for a later add.
     */
    override fun onViewDetached() {
        disposable?.clear()
        view = null
    }

    override fun sendRequest() {
        disposable?.add(venueRepository.getUserVenueList(APIAuthService.getCachedEmailAddress(app))
                .withDefaultThreading()
                .subscribe({ memberships ->
                    var isApproved = false
                    var alreadyRequested = false
                    for (membership in memberships) {
                        // Elvis binds tighter than ==, so with no current venue each entry is
                        // compared with -1.
                        if (membership.venueId == APIVenueService.venue?.venueId ?: -1) {
                            // Overwritten by every matching entry, so the last match for the venue
                            // decides approval; only a memberStatus of 1 counts.
                            isApproved = membership.membership?.memberStatus == 1
                            val todayInMillis = AppUtil.getCalendarInstance(app).timeInMillis / 1000
                            // Both values are in seconds: a request made 3600 seconds ago gives
                            // 3600, below 86400, so it is pending, while one made 90000 seconds
                            // ago is not.
                            val elapsedTime = todayInMillis.toInt() - membership.requestedTimestamp.toInt()
                            // A request for the current venue within the last day counts as pending
                            if (elapsedTime < 60 * 60 * 24) {
                                alreadyRequested = true
                            }
                        }
                    }
                    // Approval wins over a pending request; only when neither holds does the view
                    // go on to request access.
                    if (isApproved) {
                        view?.showButtonRefreshing(false)
                        view?.showDialog(isMember = true, alreadyRequested = false, alreadyPending = false, email = email)
                    } else if (alreadyRequested) {
                        view?.showButtonRefreshing(false)
                        view?.showDialog(isMember = false, alreadyRequested = false, alreadyPending = true, email = email)
                    } else {
                        view?.requestAccess()
                    }
                    view?.showDescription()
                }, {
                    // On failure the button spinner stops and a fixed toast is shown, and the
                    // description is not revealed.
                    view?.showButtonRefreshing(false)
                    Toast.makeText(app, "Request access unsuccessful.", Toast.LENGTH_LONG).show()
                }))
    }

    override fun checkMembership(onlyShowApproved: Boolean) {
        disposable?.add(venueRepository.getUserVenueList(APIAuthService.getCachedEmailAddress(app))
                .withDefaultThreading()
                .subscribe({ userList ->
                    var alreadyRequested = false
                    for (venueListItem in userList) {
                        // A current-venue entry whose requestedTimestamp is exactly 0.0 leads to
                        // the dialog with isMember set to true.
                        if (venueListItem.venueId == APIVenueService.venue?.venueId ?: -1 &&
                                venueListItem.requestedTimestamp == 0.0) {
                            alreadyRequested = true
                        }
                    }
                    if (alreadyRequested) {
                        // The view's timer is cancelled once the member dialog is chosen.
                        view?.cancelTimer()
                        view?.showDialog(true, false, false, email)
                    } else {
                        // With onlyShowApproved set, a non-match shows nothing; otherwise the
                        // dialog opens with alreadyRequested set to true.
                        if (!onlyShowApproved) {
                            view?.showDialog(false, true, false, email)
                        }
                    }

                }, {
                    // Errors here only show the throwable's message; no spinner state is changed.
                    Toast.makeText(app, it.message, Toast.LENGTH_LONG).show()
                }))

    }

    override fun saveState(outState: Bundle) {

    }

    /**
     * The member id and status are saved before branching, so both paths see the stored status.
     */
    override fun getUserMemberId(email:String) {
        disposable?.add(userRepository.getUserStatusByEmail(LoginUserStatus(), email)
                .subscribe({userStatus: LoginUserStatus ->
                    APIAuthService.setMember(app, userStatus.userStatus.memberId, userStatus.userStatus.memberStatus)
                    // A hidden member goes straight home with a full sync; any other status first
                    // loads locations through prepareAppAssets(false).
                    if (userStatus.userStatus.memberStatus == Member.MemberStatus.HIDDEN_MEMBER) {
                        OptixNavUtils.navigateToHomeAndClearStack(app)
                        SyncManager.syncAllNow(app)
                    } else {
                        prepareAppAssets(false)
                    }
                }, {throwable: Throwable ->
                    if(throwable is ApiRequestException){
                        view?.showError(throwable.code, throwable.errorMessage, throwable.detail, throwable.extraInfo)
                    }else{
                        // Errors other than ApiRequestException are reported with code 999 and a
                        // generic message.
                        view?.showError(999,"Network error","Error while obtaining user information.", HashMap<String,String>())
                    }
                }))
    }

    override fun getOnBoardingExtraAssets() {
        // Any value other than "1" selects the V2 assets request; both requests end in the same
        // subscriber.
        if (FeaturesVersion.with(app).getFeatureVersion("features_version.plan_version") != "1") {
            disposable?.add(requestManager.getOnBoardingAssetsV2()
                    .subscribeWith(OnBoardingExtraSubscriber()))
        } else {
            disposable?.add(requestManager.getOnBoardingAssets()
                    .subscribeWith(OnBoardingExtraSubscriber()))
        }
    }

    /**
     * A venue change loads full venue info, otherwise only locations, both without invalidating
     * the cache. continueToApp runs once per item the chosen source emits.
     */
    override fun prepareAppAssets(changedVenue: Boolean) {
        if (view != null) {
            view?.showRefreshing(true, true)
        }

        disposable?.add(Flowable.just(changedVenue)
                .flatMap { venueChanged ->
                    if (venueChanged)
                        venueRepository.getFullVenueInfo(invalidateCache = false)
                    else
                        venueRepository.getLocations(invalidateCache = false)
                }
                .subscribe({
                    continueToApp()
                }, { throwable: Throwable ->
                    if(throwable is ApiRequestException){
                        view?.showError(throwable.code, throwable.errorMessage, throwable.detail, throwable.extraInfo)
                    }else{
                        view?.showError(999,"Network error","Error while obtaining location information.", HashMap<String,String>())
                    }
                }))
    }

    private inner class OnBoardingExtraSubscriber : ResourceSubscriber<OnBoardingAssets>() {
        /**
         * Receiving assets stops the refresh indicator and hands the assets to the view to open
         * the next screen.
         */
        override fun onNext(onBoardingAssets: OnBoardingAssets) {
            if (view != null) {
                view?.showRefreshing(false, false)
                view?.nextActivity(onBoardingAssets)
            }
        }

        /**
         * An ApiRequestException reaches the view with its details; other errors are shown as a
         * generic network error.
         */
        override fun onError(t: Throwable) {
            if (t is ApiRequestException) {
                if (view != null) {
                    view?.showError(t.code, t.errorMessage, t.detail, t.extraInfo)
                }
            } else {
                view?.showError(999,"Network error","Error while obtaining onboarding information.", HashMap<String,String>())
            }
        }

        /**
         * Completion also stops the refresh indicator, covering a stream that ends without
         * emitting.
         */
        override fun onComplete() {
            if (view != null) {
                view?.showRefreshing(false, false)
            }
        }
    }

    /**
     * Unfinished onboarding first fetches extra assets, and the view moves on from there.
     * Otherwise the indicator stops, the app navigates home clearing the back stack, a full sync
     * starts and the member status service is started, in that order.
     */
    private fun continueToApp() {
        if (!PersistenceUtil.isOnBoardingDone(app)) {
            getOnBoardingExtraAssets()
        } else {
            view?.showRefreshing(false, false)
            OptixNavUtils.navigateToHomeAndClearStack(app)
            SyncManager.syncAllNow(app)
            MemberStatusService.start(app)
        }
    }


}
