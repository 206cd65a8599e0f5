/*
 * Backs the payment confirmation screen for a V2 member plan during onboarding. It reads the plan
 * and onboarding assets from the launching intent and loads the user's cards, using the team's
 * cards when the selected account belongs to a team. It records the default card, then either
 * fetches the plan's invoice preview or subscribes to the plan. Every request goes through one
 * OnBoardingRequestManager and is added to a CompositeDisposable that exists only between
 * onViewAttached and onViewDetached. Callers must run initState and onViewAttached before
 * getVenueData, payAfterAddingPayment or subscribeToPlan, since those force-unwrap the plan and
 * the disposable.
 */
package prilatia.net.optixapp.onboarding.onBoardingPayment

import android.content.Intent
import android.os.Bundle

import io.reactivex.disposables.CompositeDisposable

import java.util.HashMap

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.MemberPlanV2
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.onboarding.OnBoardingRequestManager
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

/**
 * The payment and plans repositories are typed nullable but are force-unwrapped in init, so both
 * must be non-null or construction throws.
 */
class PlanV2PaymentConfirmationViewModel(private val app: PrilatiaApplication,
                                         val venueRepository: VenueRepository,
                                         val userRepository: UserRepository,
                                         paymentRepository: PaymentRepository?,
                                         plansRepository: PlansRepository?,
                                         private val productsRepository: ProductsRepository) : PlanV2PaymentConfirmationLifecycle.ViewModel {

    private val requestManager: OnBoardingRequestManager
    private var venue: Venue? = null
    private var selectedPlan: MemberPlanV2? = null
    private var disposable: CompositeDisposable? = null
    private var view: PlanV2PaymentConfirmationLifecycle.View? = null
    /**
     * Filled by the card lookup, but getPaymentMethod returns it only when no onboarding assets
     * were passed in.
     */
    var defaultPaymentMethod: PaymentMethod? = null
    private var onBoardingAssets: OnBoardingAssets? = null

    init {
        requestManager = OnBoardingRequestManager(app, venueRepository, userRepository, paymentRepository!!, plansRepository!!, productsRepository)
    }

    /**
     * The intent and its extras must be non-null. A missing key leaves the matching field null
     * instead of failing here.
     */
    override fun initState(intent: Intent?) {
        val extras = intent!!.extras
        if (extras!!.containsKey("on_boarding_assets")) {
            onBoardingAssets = extras["on_boarding_assets"] as OnBoardingAssets?
        }
        if (extras.containsKey("selected_plan")) {
            selectedPlan = extras["selected_plan"] as MemberPlanV2?
        }
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        this.view = callback as PlanV2PaymentConfirmationLifecycle.View
        // A new container is made on every attach, so requests from an earlier attachment are
        // never added to it.
        disposable = CompositeDisposable()
    }

    override fun onViewDetached() {
        view = null
        // Clearing disposes every in-flight request, so no success or error callback runs after
        // detach.
        disposable!!.clear()
    }

    override fun getSelectedPlan(): MemberPlanV2? {
        // Onboarding assets take precedence: when they are present, the plan from the
        // "selected_plan" extra is ignored.
        return if (onBoardingAssets == null) selectedPlan else onBoardingAssets!!.selectedPlanV2
    }

    override fun getPaymentMethod(): PaymentMethod? {
        // With assets present this returns the assets' card, even if the card lookup later set
        // defaultPaymentMethod.
        return if (onBoardingAssets == null) defaultPaymentMethod else if (onBoardingAssets!!.defaultPaymentMethod != null) onBoardingAssets!!.defaultPaymentMethod else null
    }

    override fun getOnBoardingAssets(): OnBoardingAssets? {
        return onBoardingAssets
    }

    override fun getVenue(): Venue? {
        return venue
    }

    /**
     * Nothing is written to outState, so after recreation only what initState reads from the
     * intent is available.
     */
    override fun saveState(outState: Bundle?) {

    }

    override fun getVenueData() {
        if (view != null) view!!.showRefreshing(true, false)
        // Requires a selected plan from either source, or the force-unwrap throws before any
        // request starts.
        if (view != null) view!!.buildInitialLayout(getSelectedPlan()!!)
        getDefaultPaymentMethod(false)
    }

    override fun payAfterAddingPayment() {
        getDefaultPaymentMethod(true)
    }

    private fun getDefaultPaymentMethod(buyPlan: Boolean) {
        // With no authenticated user it returns without a request or any view callback.
        val user = APIAuthService.getAuthenticatedUser(app) ?: return
        disposable!!.add(userRepository.accountContracts.toFlowable()
                .flatMap { accountContracts ->
                    if (getSelectedPlan() != null && getSelectedPlan()!!.selectedAccountId != null && getSelectedPlan()!!.selectedAccountId.isEmpty()) {
                        // A non-null but empty account id means the plan is for the member, so the
                        // member's cards are fetched. -1 fills the unused team argument.
                        return@flatMap requestManager.getCards(-1, user.memberId)
                    }
                    // Cards of the team owning the selected account, otherwise the member's own cards
                    var teamId = ""
                    // Every contract is scanned and the last one whose account id matches wins. A
                    // matching account with a null team id gives "".
                    for (contract in accountContracts) {
                        if (contract.account.accountId == getSelectedPlan()?.selectedAccountId) {
                            teamId = contract.account.teamId ?: ""
                        }
                    }

                    if (teamId.isNotEmpty()) {
                        // For example, a matching account with team id "42" fetches cards for team
                        // 42, with -1 in place of the member id.
                        return@flatMap requestManager.getCards(AppUtil.parseStringToInt(teamId), -1)
                    } else {
                        // Covers both no matching contract and a matching account with no team.
                        return@flatMap requestManager.getCards(-1, user.memberId)
                    }
                }
                .compose(RxUtils.flowableWithDefaultThreading())
                .subscribe({ paymentInfo ->
                    if (view != null) {
                        // If several cards are flagged default, the last one wins. If none is
                        // flagged, the previous value is kept.
                        for (paymentMethod in paymentInfo.cards) {
                            if (paymentMethod.defaultCard) {
                                defaultPaymentMethod = paymentMethod
                            }
                        }
                        // buyPlan is true only when called from payAfterAddingPayment, which goes
                        // straight to subscribing instead of showing the price.
                        if (buyPlan) {
                            subscribeToPlan(getSelectedPlan()!!)
                        } else {
                            getPlanPrice(getSelectedPlan()!!)
                        }
                    }
                    // Logged even when the view has detached and nothing was shown.
                    AmplitudeAnalytics.trackEvent(app, "Plan Payment Confirmation - Get Price Success")
                }, { error ->
                    if (view != null) view!!.showRefreshing(false, false)
                    // Only ApiRequestException errors are shown to the user. Other errors just
                    // hide the spinner and are logged as "Unknown Error".
                    if (error is ApiRequestException) {
                        if (view != null) view!!.showError(error.code, error.errorMessage, error.detail, error.extraInfo)
                        val params = HashMap<String, String>()
                        // Appending "" turns the numeric code into the String the map requires.
                        params["code"] = error.code.toString() + ""
                        params["message"] = error.errorMessage
                        params["detail"] = error.detail
                        AmplitudeAnalytics.trackEvent(app, "Plan Payment Confirmation - Get Price Failed", params)
                    } else {
                        val params = HashMap<String, String>()
                        params["message"] = "Unknown Error"
                        AmplitudeAnalytics.trackEvent(app, "Plan Payment Confirmation - Get Price Failed", params)
                    }
                })
        )
    }

    override fun getPlanPrice(memberPlan: MemberPlanV2) {
        // Before the first attach there is no container, so the call does nothing.
        if (disposable != null) {
            disposable!!.add(requestManager.getMemberPlanPriceV2(memberPlan)
                    .withDefaultThreading()
                    .subscribe({ invoice ->
                        if (view != null) {
                            view!!.showRefreshing(false, false)
                            // The spinner is hidden only once the invoices arrive, so it stays up
                            // through both chained requests.
                            view!!.updatePaymentListLayout(getSelectedPlan()!!, invoice.invoices())
                        }
                        AmplitudeAnalytics.trackEvent(app, "Plan Payment Confirmation - Get Payment Success")
                    }, { error ->
                        if (view != null) view!!.showRefreshing(false, false)
                        if (error is ApiRequestException) {
                            if (view != null) view!!.showError(error.code, error.errorMessage, error.detail, error.extraInfo)
                            val params = HashMap<String, String>()
                            params["code"] = error.code.toString() + ""
                            params["message"] = error.errorMessage
                            params["detail"] = error.detail
                            AmplitudeAnalytics.trackEvent(app, "Plan Payment Confirmation - Get Payment Failed", params)
                        } else {
                            val params = HashMap<String, String>()
                            params["message"] = "Unknown Error"
                            AmplitudeAnalytics.trackEvent(app, "Plan Payment Confirmation - Get Payment Failed", params)
                        }
                    })
            )
        }

    }

    override fun subscribeToPlan(memberPlan: MemberPlanV2) {
        // The second flag is true throughout the subscribe flow, unlike the price flow, which
        // passes false.
        if (view != null) view!!.showRefreshing(true, true)
        disposable!!.add(requestManager.subscribeToPlanV2(memberPlan)
                .withDefaultThreading()
                .subscribe({
                    if (view != null) view!!.showRefreshing(false, true)
                    AmplitudeAnalytics.trackEvent(app, "Plan Payment Confirmation - Subscribe success")
                }, { error ->
                    if (error is ApiRequestException) {
                        if (view != null) {
                            // Error code 603 gets the same view call as success and shows no
                            // payment error. It is still logged below as a failed subscribe.
                            if (error.code == 603) {
                                view!!.showRefreshing(false, true)
                            } else {
                                view!!.showRefreshing(false, false)
                                view!!.showPaymentError(error.code, error.errorMessage, error.detail, error.extraInfo)
                            }
                        }
                        val params = HashMap<String, String>()
                        params["code"] = error.code.toString() + ""
                        params["message"] = error.errorMessage
                        params["detail"] = error.detail
                        AmplitudeAnalytics.trackEvent(app, "Plan Payment Confirmation - Subscribe failed", params)
                    } else {
                        // Non-API errors hide the spinner with the flag false and show no message.
                        if (view != null) view!!.showRefreshing(false, false)
                        val params = HashMap<String, String>()
                        params["message"] = "Unknown Error"
                        AmplitudeAnalytics.trackEvent(app, "Plan Payment Confirmation - Subscribe failed", params)
                    }
                }))
    }

}
