/*
 * Drives the allowance payment confirmation screen: it reads the onboarding assets from the
 * launching intent, loads the user's account contracts and cards to find a default card, and then
 * either fetches a price preview as invoices or subscribes to the selected allowance. The view is
 * attached and detached through the lifecycle methods; the disposable is created on attach and
 * cleared on detach, so all requests live only while a view is attached. initState must run before
 * anything that calls getSelectedAllowance, and onViewAttached must run before getVenueData or
 * payAfterAddingPayment, because both dereference their state with !!. Each outcome is reported to
 * analytics.
 */
package prilatia.net.optixapp.onboarding.onBoardingPayment

import android.content.Intent
import android.os.Bundle
import io.reactivex.disposables.CompositeDisposable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.AccountContract
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.fragment.PaymentFragment
import prilatia.net.optixapp.onboarding.OnBoardingRequestManager
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.payments.model.PaymentMethodInfo
import prilatia.net.optixapp.plans.PlansRepository
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.user.UserRepository
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

class AllowanceV2PaymentConfirmationViewModel(
    private val app: PrilatiaApplication,
    val venueRepository: VenueRepository,
    val userRepository: UserRepository,
    paymentRepository: PaymentRepository?,
    plansRepository: PlansRepository?,
    private val productsRepository: ProductsRepository
) : AllowanceV2PaymentConfirmationLifecycle.ViewModel {
    /**
     * Null before attach and after detach; callbacks use safe calls or null checks, so a result
     * that arrives then does not touch a view.
     */
    private var view: AllowanceV2PaymentConfirmationLifecycle.View? = null

    private var onBoardingAssets: OnBoardingAssets? = null
    private var venue: Venue? = null

    /**
     * Filled by the card load; when several cards are flagged default, the last one in the list
     * wins.
     */
    var defaultPaymentMethod: PaymentMethod? = null
    /**
     * Replaced with the full list on every card load.
     */
    var accountContracts = ArrayList<AccountContract>()
    var selectedContract: AccountContract? = null
    var selectedPayment: PaymentFragment? = null


    /**
     * Both nullable repositories are forced here, so passing null for either throws when the view
     * model is constructed.
     */
    private val requestManager = OnBoardingRequestManager(
        app, venueRepository, userRepository, paymentRepository!!, plansRepository!!, productsRepository
    )

    private var disposable: CompositeDisposable? = null

    /**
     * Shows the refresh indicator and the initial layout, then loads cards with buyPlan false, so
     * the chain ends in getPlanPrice rather than a subscription.
     */
    override fun getVenueData() {
        view?.showRefreshing(true, false)
        view?.buildInitialLayout(getSelectedAllowance())
        getDefaultPaymentMethod(false)
    }

    /**
     * A null intent or null extras throws; a missing key leaves onBoardingAssets null, and
     * getSelectedAllowance then throws on its first use.
     */
    override fun initState(intent: Intent?) {
        val extras = intent!!.extras

        if (extras!!.containsKey("on_boarding_assets")) {
            onBoardingAssets = extras.get("on_boarding_assets") as OnBoardingAssets?
        }
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        // Throws if the callback is not this screen's View. A new disposable is created on each
        // attach.
        this.view = callback as AllowanceV2PaymentConfirmationLifecycle.View

        disposable = CompositeDisposable()
    }

    override fun onViewDetached() {
        this.view = null
        // Clearing disposes pending requests so that none of their callbacks run; this throws if
        // called before any attach.
        disposable!!.clear()
    }

    override fun getPaymentMethod(): PaymentMethod? {
        // The card carried in the onboarding assets takes priority; the card loaded here is used
        // only when there are no assets.
        return if (onBoardingAssets == null) defaultPaymentMethod else onBoardingAssets!!.defaultPaymentMethod
    }

    override fun getOnBoardingAssets(): OnBoardingAssets? {
        return onBoardingAssets
    }

    override fun getVenue(): Venue? {
        return venue
    }

    /**
     * buyPlan chooses the step after the cards load: true subscribes, false fetches the price.
     * With no authenticated user it returns without loading anything.
     */
    private fun getDefaultPaymentMethod(buyPlan: Boolean) {
        val user = APIAuthService.getAuthenticatedUser(app)
        if(user == null) {
            return
        }

        disposable!!.add(userRepository.accountContracts
            .toFlowable()
            .flatMap<PaymentMethodInfo> { accounts ->
                accountContracts = accounts

                // An empty account id uses the member's cards. A null id is not counted as empty
                // and takes the else branch.
                return@flatMap if (getSelectedAllowance().selectedAccountId?.isEmpty() == true) {
                    requestManager.getCards(-1, user.memberId)
                } else {
                    // Use the team's cards when the selected account has a team, otherwise the member's own
                    var selectedTeamId = ""
                    // If several contracts match, the last match sets the team id; a null team id
                    // becomes "", which falls back to the member's cards.
                    for (contract in accounts) {
                        if (contract.account.accountId == getSelectedAllowance().selectedAccountId) {
                            selectedTeamId = contract.account.teamId ?: ""
                        }
                    }
                    if (selectedTeamId.length > 0) {
                        // getCards receives either a team id or a member id, with -1 in the other
                        // position.
                        requestManager.getCards(AppUtil.parseStringToInt(selectedTeamId), -1)
                    } else {
                        requestManager.getCards(-1, user.memberId)
                    }
                }
            }
            .compose(RxUtils.flowableWithDefaultThreading())
            .subscribe({ paymentMethodInfo ->
                if (view != null) {
                    // If no card is flagged default, defaultPaymentMethod keeps its earlier value.
                    for (paymentMethod in paymentMethodInfo.cards) {
                        if (paymentMethod.defaultCard) {
                            defaultPaymentMethod = paymentMethod
                        }
                    }

                    if (buyPlan) {
                        subscribeToPlan()
                    } else {
                        getPlanPrice()
                    }
                }

                // Logged even when no view is attached and the next step was skipped.
                AmplitudeAnalytics.trackEvent(app, "Plan Payment Confirmation - Get Price Success")
            }) { error ->
                view?.showRefreshing(false, false)

                if (error is ApiRequestException) {
                    view?.showError(error.code, error.errorMessage, error.detail, error.extraInfo)

                    val params = HashMap<String, String>()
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
    }

    /**
     * Requests the invoice preview for the selected allowance; on success it ends the refresh and
     * passes the invoices to the payment list layout.
     */
    fun getPlanPrice() {
        disposable?.add(
            requestManager.getAllowancePlanPriceV2(getSelectedAllowance())
                .withDefaultThreading()
                .subscribe({ invoices ->
                    view?.showRefreshing(false, false)
                    view?.updatePaymentListLayout(getSelectedAllowance(), invoices.invoices())

                    AmplitudeAnalytics.trackEvent(app, "Plan Payment Confirmation - Get Payment Success")
                }, { error ->
                    view?.showRefreshing(false, false)

                    if (error is ApiRequestException) {
                        view?.showError(error.code, error.errorMessage, error.detail, error.extraInfo)

                        val data = HashMap<String, String>()
                        data["code"] = error.code.toString() + ""
                        data["message"] = error.errorMessage
                        data["detail"] = error.detail

                        AmplitudeAnalytics.trackEvent(app, "Plan Payment Confirmation - Get Payment Failed", data)
                    } else {
                        val data = HashMap<String, String>()
                        data["message"] = "Unknown Error"

                        AmplitudeAnalytics.trackEvent(app, "Plan Payment Confirmation - Get Payment Failed", data)
                    }
                })
        )

    }

    /**
     * Throws if initState did not find the assets in the intent.
     */
    override fun getSelectedAllowance(): ProductItem {
        return onBoardingAssets!!.selectedAllowance
    }

    /**
     * Both the success path and error code 603 end with showRefreshing(false, true), while the
     * other errors use false for that flag.
     */
    override fun subscribeToPlan() {
        view?.showRefreshing(true, true)

        disposable!!.add(
            requestManager.subscribeToAllowanceV2(getSelectedAllowance())
                .withDefaultThreading()
                .subscribe(
                    {
                        view?.showRefreshing(false, true)

                        AmplitudeAnalytics.trackEvent(app, "Plan Payment Confirmation - Subscribe success")
                    }
                ) { error ->
                    if (error is ApiRequestException) {
                        if (view != null) {
                            if (error.code == 603) {
                                // code 603 ends the refresh the same way a successful subscription does
                                view?.showRefreshing(false, true)
                            } else {
                                view?.showRefreshing(false, false)
                                view?.showPaymentError(error.code, error.errorMessage, error.detail, error.extraInfo)
                            }
                        }

                        // The failure event is recorded for every API error, including 603 and
                        // errors that arrive while no view is attached.
                        val params = HashMap<String, String>()
                        params["code"] = error.code.toString() + ""
                        params["message"] = error.errorMessage
                        params["detail"] = error.detail

                        AmplitudeAnalytics.trackEvent(app, "Plan Payment Confirmation - Subscribe failed", params)
                    } else {
                        // Non-API errors end the refresh without showing any error to the user.
                        view?.showRefreshing(false, false)
                        val params = HashMap<String, String>()
                        params["message"] = "Unknown Error"

                        AmplitudeAnalytics.trackEvent(app, "Plan Payment Confirmation - Subscribe failed", params)
                    }
                }
        )
    }

    override fun payAfterAddingPayment() {
        // Reloads the cards first so that a card just added can become the default, then
        // subscribes.
        getDefaultPaymentMethod(true)
    }

    /**
     * Nothing is written to the bundle; state is rebuilt from the intent through initState.
     */
    override fun saveState(outState: Bundle?) {}
}
