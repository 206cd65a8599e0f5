/*
 * Drives a plan payment confirmation screen: it reads a plan and optional bundled assets from the
 * launching intent, then loads the venue, the member's default card, a price invoice and finally a
 * plan subscription. Each request shows and hides a refresh indicator on the attached view,
 * reports `ApiRequestException` details through the view, and records success or failure analytics
 * events. The view and the `CompositeDisposable` are set in `onViewAttached`, so that call must
 * come before any request method. When `onBoardingAssets` is present, it replaces the locally held
 * plan and payment method as the source of truth.
 */
package prilatia.net.optixapp.onboarding.onBoardingPayment

import android.content.Intent
import android.os.Bundle

import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.Invoice
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.onboarding.OnBoardingRequestManager
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

/**
 * The three nullable repositories are only passed on to `requestManager`, which force-unwraps
 * them, so constructing with any of them null throws immediately.
 */
class PlanPaymentConfirmationViewModel(
        private val app: PrilatiaApplication,
        var venueRepository: VenueRepository,
        userRepository: UserRepository?,
        paymentRepository: PaymentRepository?,
        plansRepository: PlansRepository?,
        private val productsRepository: ProductsRepository) : PlanPaymentConfirmationLifecycle.ViewModel {

    /**
     * Built eagerly at construction time; every network call except the venue fetch goes through
     * it.
     */
    private val requestManager: OnBoardingRequestManager = OnBoardingRequestManager(app, venueRepository, userRepository!!, paymentRepository!!, plansRepository!!, productsRepository)

    private var view: PlanPaymentConfirmationLifecycle.View? = null
    /**
     * Null until the first `onViewAttached`, so calling `getVenueData`,
     * `loadDefaultPaymentMethod`, `getPlanPrice` or `subscribeToPlan` before attach throws on the
     * `!!` dereference.
     */
    private var disposable: CompositeDisposable? = null

    private var venue: Venue? = null
    /**
     * Read only when `onBoardingAssets` is null; otherwise the plan inside the assets is used
     * instead.
     */
    private var selectedPlan: MemberPlan? = null
    /**
     * Filled by `loadDefaultPaymentMethod` and, like `selectedPlan`, ignored by `getPaymentMethod`
     * while assets are present.
     */
    var defaultPaymentMethod: PaymentMethod? = null
    private var onBoardingAssets: OnBoardingAssets? = null


    /**
     * Both the intent and its extras must be non-null. Each key is optional, and a missing key
     * leaves the field as it was. A value of the wrong type makes the cast throw.
     */
    override fun initState(intent: Intent?) {
        val extras: Bundle = intent!!.extras!!

        if (extras.containsKey("on_boarding_assets")) {
            this.onBoardingAssets = extras.get("on_boarding_assets") as OnBoardingAssets?
        }
        if (extras.containsKey("selected_plan")) {
            this.selectedPlan = extras.get("selected_plan") as MemberPlan?
        }
    }

    override fun saveState(outState: Bundle?) {
        // Nothing to save at the moment.
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        // Throws `ClassCastException` if the callback does not implement this screen's View. A
        // fresh `CompositeDisposable` is created on every attach.
        view = callback as PlanPaymentConfirmationLifecycle.View
        disposable = CompositeDisposable()
    }

    override fun onViewDetached() {
        view = null
        // Clearing disposes pending requests, so their callbacks no longer run after the view is
        // gone. The container is replaced on the next attach.
        disposable!!.clear()
    }

    /**
     * When assets exist, their plan is returned even if it is null; the local `selectedPlan` is
     * not used as a fallback.
     */
    override fun getSelectedPlan(): MemberPlan? {
        return if (onBoardingAssets == null)
            selectedPlan
        else
            onBoardingAssets?.selectedPlan
    }

    override fun getPaymentMethod(): PaymentMethod? {
        return if (onBoardingAssets == null)
            defaultPaymentMethod
        else
            onBoardingAssets?.defaultPaymentMethod
    }

    override fun getOnBoardingAssets(): OnBoardingAssets? {
        return onBoardingAssets
    }

    override fun getVenue(): Venue? {
        return venue
    }

    /**
     * First step of the load chain. After the venue arrives, the layout is built directly from the
     * assets, or the default card is fetched first when there are no assets.
     */
    override fun getVenueData() {
        if (view != null) {
            view!!.showRefreshing(isRefreshing = true, addBackground = false)
        }

        disposable!!.add(venueRepository.getVenue(false)
                .compose(RxUtils.flowableWithDefaultThreading())
                .subscribe(
                        { fetchedVenue ->
                            if (view != null) {
                                view!!.showRefreshing(isRefreshing = false, addBackground = false)
                            }
                            // Stored before branching so `getVenue()` already returns the new
                            // venue while the layout is being built.
                            this.venue = fetchedVenue

                            if (onBoardingAssets == null) {
                                loadDefaultPaymentMethod()
                            } else {
                                val authenticatedUser: User? = APIAuthService.getAuthenticatedUser(app)
                                // Falls back to -1 when no user is authenticated, and the layout
                                // is still built with that id.
                                val memberId: Int = authenticatedUser?.memberId ?: -1
                                // Requires a selected plan from one of the two sources. The
                                // payment method may be null.
                                view?.buildInitialLayout(memberId, getSelectedPlan()!!, getPaymentMethod())
                            }
                        }
                ) { e ->
                    if (view != null) {
                        view!!.showRefreshing(isRefreshing = false, addBackground = false)

                        // Only API errors are passed to the view; any other error just stops the
                        // refresh indicator.
                        if (e is ApiRequestException) {
                            view!!.showError(e.code, e.errorMessage, e.detail, e.extraInfo)
                        }
                    }
                }
        )
    }

    /**
     * Fetches the member's cards and keeps the default one, then builds the initial layout. It is
     * reached only from `getVenueData` when there are no assets, which is why `getPaymentMethod()`
     * then returns the field set here.
     */
    fun loadDefaultPaymentMethod() {
        if (view != null) {
            view!!.showRefreshing(isRefreshing = true, addBackground = false)
        }

        // Without an authenticated user, no request is made and no layout is built.
        val authenticatedUser: User = APIAuthService.getAuthenticatedUser(app)
                ?: return

        disposable!!.add(requestManager
                .getCards(orgId = -1, memberId = authenticatedUser.memberId)
                .compose(RxUtils.flowableWithDefaultThreading())
                .subscribe(
                        { info ->
                            if (view != null) {
                                view!!.showRefreshing(isRefreshing = false, addBackground = false)

                                // No early exit, so if several cards are flagged default, the last
                                // one wins. If none is flagged, any earlier value is kept.
                                for (paymentMethod in info.cards) {
                                    if (paymentMethod.defaultCard) {
                                        defaultPaymentMethod = paymentMethod
                                    }
                                }

                                // Runs only while a view is attached, so the default card is not
                                // recorded if the view is gone.
                                view!!.buildInitialLayout(authenticatedUser.memberId, getSelectedPlan()!!, getPaymentMethod())
                            }

                            // Tracked on every successful response, whether or not a view is
                            // attached.
                            AmplitudeAnalytics.trackEvent(app, "Plan Payment Confirmation - Get Price Success")
                        }
                ) { e ->
                    if (view != null) {
                        view!!.showRefreshing(isRefreshing = false, addBackground = false)
                    }

                    if (e is ApiRequestException) {
                        if (view != null) {
                            view!!.showError(e.code, e.errorMessage, e.detail, e.extraInfo)
                        }

                        // The numeric code is turned into a string by concatenation because the
                        // analytics map holds only strings.
                        val extraInfo = HashMap<String, String>()
                        extraInfo["code"] = "" + e.code
                        extraInfo["message"] = e.errorMessage
                        extraInfo["detail"] = e.detail
                        AmplitudeAnalytics.trackEvent(app, "Plan Payment Confirmation - Get Price Failed", extraInfo)
                    } else {
                        val extraInfo = HashMap<String, String>()
                        extraInfo["message"] = "Unknown Error"
                        AmplitudeAnalytics.trackEvent(app, "Plan Payment Confirmation - Get Price Failed", extraInfo)
                    }
                }
        )
    }

    /**
     * `startDate` is required because of the `!!`; `endDate` may be null. The returned invoice
     * refreshes the payment list for the current selected plan.
     */
    override fun getPlanPrice(memberId: Int, planId: Int, startDate: String?, endDate: String?) {
        if (view != null) {
            view!!.showRefreshing(isRefreshing = true, addBackground = false)
        }

        disposable!!.add(
                requestManager.getMemberPlanPrice(memberId, planId, startDate!!, endDate)
                        .withDefaultThreading()
                        .subscribe(
                                { invoice: Invoice ->
                                    if (view != null) {
                                        view!!.showRefreshing(isRefreshing = false, addBackground = false)
                                        // Requires a selected plan. The same `!!` pattern as in
                                        // the initial layout applies.
                                        view!!.updatePaymentListLayout(getSelectedPlan()!!, invoice)
                                    }

                                    AmplitudeAnalytics.trackEvent(app, "Plan Payment Confirmation - Get Payment Success")
                                }
                        ) { e ->
                            if (view != null) {
                                view!!.showRefreshing(isRefreshing = false, addBackground = false)
                            }

                            if (e is ApiRequestException) {
                                if (view != null) {
                                    view!!.showError(e.code, e.errorMessage, e.detail, e.extraInfo)
                                }

                                val extraInfo = HashMap<String, String>()
                                extraInfo["code"] = "" + e.code
                                extraInfo["message"] = e.errorMessage
                                extraInfo["detail"] = e.detail
                                AmplitudeAnalytics.trackEvent(app, "Plan Payment Confirmation - Get Payment Failed", extraInfo)
                            } else {
                                val extraInfo = HashMap<String, String>()
                                extraInfo["message"] = "Unknown Error"
                                AmplitudeAnalytics.trackEvent(app, "Plan Payment Confirmation - Get Payment Failed", extraInfo)
                            }

                        }
        )
    }

    /**
     * Uses the background variant of the refresh indicator (`addBackground = true`) while the
     * subscription is in progress. A success only hides the indicator and logs an event; nothing
     * else is sent to the view.
     */
    override fun subscribeToPlan(memberId: Int, planId: Int, startDate: String?, endDate: String?, isStartDateToday: Boolean) {
        if (view != null) {
            view!!.showRefreshing(isRefreshing = true, addBackground = true)
        }

        disposable!!.add(requestManager
                .subscribeToPlan(memberId, planId, startDate, endDate)
                .withDefaultThreading()
                .subscribe(
                        { _ ->
                            if (view != null) {
                                view!!.showRefreshing(isRefreshing = false, addBackground = true)
                            }

                            AmplitudeAnalytics.trackEvent(app, "Plan Payment Confirmation - Subscribe success")
                        }
                ) { e ->
                    if (e is ApiRequestException) {
                        if (view != null) {
                            // For error code 603, the indicator is hidden with the background flag
                            // kept and no error is shown. Every other API error clears the
                            // background and shows a payment-specific error.
                            if (e.code == 603) {
                                view!!.showRefreshing(isRefreshing = false, addBackground = true)
                            } else {
                                view!!.showRefreshing(isRefreshing = false, addBackground = false)
                                view!!.showPaymentError(e.code, e.errorMessage, e.detail, e.extraInfo)
                            }
                        }

                        // The failure event is logged for every API error, including code 603.
                        val extraInfo = HashMap<String, String>()
                        extraInfo["code"] = "" + e.code
                        extraInfo["message"] = e.errorMessage
                        extraInfo["detail"] = e.detail
                        AmplitudeAnalytics.trackEvent(app, "Plan Payment Confirmation - Subscribe failed", extraInfo)
                    } else {
                        if (view != null) {
                            // Non-API errors hide the indicator but show nothing, and are logged
                            // as "Unknown Error".
                            view!!.showRefreshing(isRefreshing = false, addBackground = false)
                        }

                        val extraInfo = HashMap<String, String>()
                        extraInfo["message"] = "Unknown Error"
                        AmplitudeAnalytics.trackEvent(app, "Plan Payment Confirmation - Subscribe failed", extraInfo)
                    }

                }
        )
    }
}
