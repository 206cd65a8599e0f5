package prilatia.net.optixapp.payments.ui

import android.app.Activity
import android.widget.Toast
import prilatia.net.optixapp.R

/**
 * The choice of a new payment method among the venue's payout methods. Adding one goes through the
 * card-entry page, which is not in this build yet, so opening it only says so.
 */
class PaymentSelectionBottomSheetFragment {

    companion object {
        fun openPaymentSelectionBottomSheetFragment(activity: Activity, title: String, payoutMethods: List<String>,
                                                    memberId: Int, teamId: Int, venueId: Int) {
            Toast.makeText(activity, R.string.PaymentMethods_add_unavailable, Toast.LENGTH_LONG).show()
        }
    }
}
