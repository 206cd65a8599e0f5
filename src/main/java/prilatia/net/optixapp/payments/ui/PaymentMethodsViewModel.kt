/*
 * Drives a payment methods screen. It reads the screen's parameters from an intent, then sends
 * repository requests to load cards, set auto payment, set the default card, remove a card, update
 * team details and fetch the payout gateway, and passes each result to an attached view. Every
 * request is an Rx subscription added to one shared CompositeDisposable. Each one logs a success
 * or failure analytics event, and every failure goes through handleErrors. initState must run
 * before any request, because the requests read the lateinit type. Results only reach the screen
 * between onViewAttached and onViewDetached.
 */
package prilatia.net.optixapp.payments.ui

import android.content.Intent
import android.location.Address

import io.reactivex.disposables.CompositeDisposable

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.adapters.MainOptionItem
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.payments.PaymentRepository
import prilatia.net.optixapp.services.UnverifiedPaymentService
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.rx.RxUtils
import prilatia.net.optixapp.venue.VenueRepository

/**
 * Implements the lifecycle ViewModel contract. Request state lives in plain fields, so every
 * method assumes calls arrive on one thread.
 */
class PaymentMethodsViewModel(
        private val app: PrilatiaApplication,
        private val paymentRepository: PaymentRepository,
        private val teamRepository: TeamRepository,
        private val venueRepository: VenueRepository)
    : PaymentMethodsLifecycle.ViewModel {

    /**
     * Lateinit, so reading it before initState has assigned it throws
     * UninitializedPropertyAccessException. The request methods use it to decide which of the two
     * owner arguments receives id.
     */
    override lateinit var type: MainOptionItem.MainOptionItemType
        private set
    override var id = 0
        private set
    override var name = ""
        private set
    override lateinit var user: User
        private set
    override var prevSelectedIndex = 0
    override var team: Organization? = null
        private set

    /**
     * Nullable so that callbacks arriving after detach do nothing through the safe calls.
     */
    private var view: PaymentMethodsLifecycle.View? = null
    /**
     * Set from outside, for example when the user picks a card. The default and remove actions act
     * on it and do nothing while it is null.
     */
    override var focusedPaymentMethod: PaymentMethod? = null
    /**
     * Holds one of the companion constants and stays FROM_PAYMENT_METHOD unless the intent
     * supplies "from".
     */
    override var fromActivity: Int = FROM_PAYMENT_METHOD
        private set
    /**
     * True only from a failed auto payment request until the next setAutoPayment call, which
     * consumes it.
     */
    private var supressSwitch = false

    private val disposable = CompositeDisposable()

    override fun initState(intent: Intent?) {

        // With no intent or no extras it returns before assigning anything, so type and user stay
        // uninitialized.
        val bundle = intent?.extras ?: return

        // A missing "type" key means Personal. A present key is cast unchecked, so a value of
        // another type throws ClassCastException.
        type = if (bundle.containsKey("type")) {
            bundle.getSerializable("type") as MainOptionItem.MainOptionItemType
        } else {
            MainOptionItem.MainOptionItemType.Personal
        }

        // Defaults to -1 when absent, the same value the requests pass for the unused owner
        // argument.
        id = bundle.getInt("id", -1)

        // The default name depends on the type, for example the team string for AdminTeam. A
        // "name" extra then replaces it, even when that extra is empty.
        name = if (type == MainOptionItem.MainOptionItemType.Personal) {
            app.getString(R.string.PaymentMethods_personal_payment_method)
        } else {
            app.getString(R.string.PaymentMethods_team_payment_method)
        }

        if (bundle.containsKey("name")) {
            name = bundle.getString("name", "")
        }

        if (bundle.containsKey("from")) {
            fromActivity = bundle.getInt("from", FROM_PAYMENT_METHOD)
        }

        if (bundle.containsKey("team")) {
            team = bundle.getParcelable("team")
        }

        // Read last, so user is set only when extras exist.
        user = APIAuthService.getAuthenticatedUser(app)
    }

    override fun onViewAttached(callback: Lifecycle.View) {
        // Unchecked cast, so a view that does not implement PaymentMethodsLifecycle.View throws
        // here.
        view = callback as PaymentMethodsLifecycle.View
    }

    override fun onViewDetached() {
        // Passes the shared subscriptions to RxUtils.clear before dropping the view.
        RxUtils.clear(disposable)
        view = null
    }

    override fun setAutoPayment(auto: Boolean) {
        // A pending suppression means this call is the echo of the view reverting the switch. The
        // flag is cleared and no request is sent.
        if (supressSwitch) {
            supressSwitch = false
        } else {
            if (type == MainOptionItem.MainOptionItemType.Personal) {
                paymentRepository.setAutoPayment(-1, id, auto)
            } else {
                paymentRepository.setAutoPayment(id, -1, auto)
            }

            // Personal sends (-1, id) and every other type sends (id, -1). For example, Personal
            // with id 42 sends (-1, 42). On success the emitted value is logged as a string under
            // "auto".
            disposable.add(paymentRepository.setAutoPayment(
                    if (type == MainOptionItem.MainOptionItemType.Personal) -1 else id,
                    if (type == MainOptionItem.MainOptionItemType.Personal) id else -1, auto
            ).subscribe(
                    {

                        val extraData = HashMap<String, String>()
                        extraData["auto"] = it.toString()

                        AmplitudeAnalytics.trackEvent(app, "Payment Methods - Set Auto Payment Success", extraData)

                        view?.showRefreshing(false, false)
                    },
                    {

                        if (it is ApiRequestException) {

                            AmplitudeAnalytics.trackError(app,
                                    "Payment Methods - Set Auto Payment Failed",
                                    it.code,
                                    it.errorMessage,
                                    it.detail
                            )
                        }

                        handleErrors(it)

                        // Set before the view reverts the switch, so the change that the revert
                        // reports is swallowed. See the check at the top of this method.
                        supressSwitch = true
                        view?.setAutoPaymentFailed(auto)
                    }))
        }
    }

    /**
     * Sends the focused card's payment and processor ids, each falling back to 0 when null, and
     * reports success to the view.
     */
    override fun setPaymentDefaultButtonClicked() {

        if (focusedPaymentMethod != null) {
            view?.showRefreshing(true, false)

            disposable.add(paymentRepository.setDefaultCard(focusedPaymentMethod?.paymentId ?: 0, focusedPaymentMethod?.processorId ?: 0)
                    .subscribe(
                            {

                                val extraData = HashMap<String, String>()
                                extraData["default"] = it.toString()

                                AmplitudeAnalytics.trackEvent(app, "Payment Methods - Set Default Payment Success", extraData)

                                view?.showRefreshing(false, false)

                                view?.setDefaultCardSuccess()
                            },
                            {

                                if (it is ApiRequestException) {

                                    AmplitudeAnalytics.trackError(app,
                                            "Payment Methods - Set Default Payment Failed",
                                            it.code,
                                            it.errorMessage,
                                            it.detail
                                    )
                                }

                                handleErrors(it)
                            }))

            // Runs right after the request is subscribed, not in its callback, so a repeated click
            // with no new focus does nothing.
            focusedPaymentMethod = null
        }
    }

    /**
     * Unlike setting the default, this keeps the focused card after success. It is cleared only in
     * the failure callback.
     */
    override fun removePaymentButtonClicked() {

        if (focusedPaymentMethod != null) {
            view?.showRefreshing(true, false)

            disposable.add(paymentRepository.removeCard(focusedPaymentMethod?.paymentId ?: -1, focusedPaymentMethod?.processorId ?: 1)
                    .subscribe(
                            {
                                AmplitudeAnalytics.trackEvent(app, "Payment Methods - Remove Payment Success")

                                view?.removeCardSuccess()
                            },
                            {

                                if (it is ApiRequestException) {

                                    AmplitudeAnalytics.trackError(app,
                                            "Payment Methods - Remove Payment Failed",
                                            it.code,
                                            it.errorMessage,
                                            it.detail
                                    )
                                }

                                focusedPaymentMethod = null

                                handleErrors(it)
                            }))
        }
    }

    /**
     * Only AdminTeam sends (id, -1). Personal and every other type send (-1, id). For example,
     * AdminTeam id 7 sends (7, -1).
     */
    override fun getPaymentMethods() {

        view?.showRefreshing(true, false)

        disposable.add(paymentRepository.getCard(
                if (type == MainOptionItem.MainOptionItemType.AdminTeam) id else -1,
                if (type == MainOptionItem.MainOptionItemType.AdminTeam) -1 else id)
                .subscribe(
                        {
                            AmplitudeAnalytics.trackEvent(app, "Payment Methods - Get Payment After Added Success")

                            view?.showRefreshing(false, false)

                            view?.getCardsSuccess(it.cards, it.autoPayEnabled)

                            // Runs after the view has the cards, on every successful load.
                            UnverifiedPaymentService.sync(app)
                        },
                        {

                            if (it is ApiRequestException) {

                                AmplitudeAnalytics.trackError(app,
                                        "Payment Methods - Get Payment After Added Failed",
                                        it.code,
                                        it.errorMessage,
                                        it.detail
                                )
                            }

                            handleErrors(it)
                        }))
    }

    /**
     * Sets the tax number on the shared team object in place, then saves the whole team. With no
     * team it does nothing, including no spinner.
     */
    override fun updateTeamTaxNumber(taxNumber: String) {

        if (team != null) {
            view?.showRefreshing(true, false)

            team?.taxNumber = taxNumber

            updateTeam()
        }
    }

    /**
     * A null address is ignored. Otherwise the first address line, locality, postal code and
     * country name overwrite the team's fields before saving.
     */
    override fun updateTeamAddress(address: Address?) {

        if (address != null) {
            view?.showRefreshing(true, false)

            team?.address = address.getAddressLine(0)
            team?.city = address.locality
            team?.postcode = address.postalCode
            team?.country = address.countryName

            updateTeam()
        }
    }

    /**
     * Shows the spinner and calls updateTeam even when team is null. In that case updateTeam sends
     * nothing.
     */
    override fun updateTeamUnitNumber(unitNumber: String) {

        view?.showRefreshing(true, false)

        team?.address2 = unitNumber

        updateTeam()
    }

    /**
     * Every team update funnels here and saves the whole current team object, so edits made by the
     * three update methods accumulate in it.
     */
    private fun updateTeam() {

        if (team != null) {
            disposable.add(teamRepository.updateTeam(team!!)
                    .subscribe(
                            {
                                AmplitudeAnalytics.trackEvent(app, "Payment Methods - Update Team Success")

                                view?.showRefreshing(false, false)
                            },
                            {

                                if (it is ApiRequestException) {

                                    AmplitudeAnalytics.trackError(app,
                                            "Payment Methods - Update Team Failed",
                                            it.code,
                                            it.errorMessage,
                                            it.detail
                                    )
                                }

                                handleErrors(it)
                            }
                    ))
        }
    }

    /**
     * Loads the venue and passes its payout gateway to the view's add card handler.
     */
    override fun getPayoutMethods() {

        view?.showRefreshing(true, false)

        disposable.add(venueRepository.getVenue(false)
                .subscribe(
                        {
                            AmplitudeAnalytics.trackEvent(app, "Payment Methods - Get Payout Method Success")

                            view?.showRefreshing(false, false)

                            view?.addCardPressed(it.payoutGateway)
                        },
                        {

                            if (it is ApiRequestException) {

                                AmplitudeAnalytics.trackError(app,
                                        "Payment Methods - Get Payout Method Failed",
                                        it.code,
                                        it.errorMessage,
                                        it.detail
                                )
                            }

                            handleErrors(it)
                        }
                ))
    }

    /**
     * ApiRequestException errors show their own code, message, detail and extra info. Any other
     * throwable, or null, shows code -999 with fixed text. Both paths then stop the spinner, so
     * callers need not.
     */
    private fun handleErrors(t: Throwable?) {

        if (t is ApiRequestException) {

            view?.showError(t.code, t.errorMessage, t.detail, t.extraInfo)

        } else {

            view?.showError(-999, "Error on updating payment method", "Error occurred while updating payment method", HashMap())
        }

        view?.showRefreshing(false, false)
    }

    /**
     * Values for fromActivity, read from the "from" extra.
     */
    companion object {
        const val FROM_PAYMENT_METHOD = 0
        const val FROM_CREATE_TEAM = 1
    }
}
