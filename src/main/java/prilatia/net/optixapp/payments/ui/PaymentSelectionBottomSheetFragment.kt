package prilatia.net.optixapp.payments.ui

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/**
 * The choice of a new payment method among the venue's payout methods (card, bank account): the
 * pick opens the payment processor's entry page for the account, whose result comes back to the
 * activity under request code 9.
 */
class PaymentSelectionBottomSheetFragment {

    companion object {
        fun openPaymentSelectionBottomSheetFragment(activity: Activity, title: String, payoutMethods: List<String>,
                                                    memberId: Int, teamId: Int, venueId: Int) {
            AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setItems(payoutMethods.map { it.replace('_', ' ').replaceFirstChar(Char::uppercase) }.toTypedArray()) { _, which ->
                        activity.startActivityForResult(PaymentMethodWebViewActivity.getStartingIntent(activity, memberId, teamId,
                                venueId, payoutMethods[which]), 9)
                    }
                    .show()
        }
    }
}
