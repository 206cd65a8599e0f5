package prilatia.net.optixapp.payments.ui

import android.content.Intent
import android.location.Address
import prilatia.net.optixapp.adapters.MainOptionItem
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.Lifecycle

/** The stored payment methods of the member's own account or of a team, auto-pay and the team's billing details. */
interface PaymentMethodsLifecycle {

    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, fullScreen: Boolean)

        /** Auto-pay could not be set to that value: the switch goes back. */
        fun setAutoPaymentFailed(auto: Boolean)

        fun setDefaultCardSuccess()

        fun removeCardSuccess()

        fun getCardsSuccess(cards: List<PaymentMethod>, autoPay: Boolean)

        fun showError(code: Int, title: String, message: String, extraInfo: HashMap<String, String>)

        /** A new method is added through the venue's payout gateway. */
        fun addCardPressed(payoutGateway: Venue.PayoutGateway)
    }

    interface ViewModel : Lifecycle.ViewModel {
        val type: MainOptionItem.MainOptionItemType
        /** The member id of a personal account, the team id of a team's. */
        val id: Int
        val name: String
        val user: User
        var prevSelectedIndex: Int
        val team: Organization?
        /** The method that the default and remove actions apply to. */
        var focusedPaymentMethod: PaymentMethod?
        val fromActivity: Int

        fun initState(intent: Intent?)

        fun setAutoPayment(auto: Boolean)

        fun setPaymentDefaultButtonClicked()

        fun removePaymentButtonClicked()

        fun getPaymentMethods()

        fun updateTeamTaxNumber(taxNumber: String)

        fun updateTeamAddress(address: Address?)

        fun updateTeamUnitNumber(unitNumber: String)

        fun getPayoutMethods()
    }
}
