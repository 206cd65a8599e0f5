package prilatia.net.optixapp.dataModels

import androidx.annotation.DrawableRes
import prilatia.net.optixapp.R

/** The kinds of payment method by card brand or name, with the icon that rows show for each. */
enum class PaymentMethodType(@DrawableRes val imageResourceId: Int) {
    VISA(R.drawable.ic_payment_card),
    MASTERCARD(R.drawable.ic_payment_card),
    AMEX(R.drawable.ic_payment_card),
    OTHER(R.drawable.ic_payment_other);

    companion object {
        /** The type named (in any case), else OTHER: for example "visa" gives VISA. */
        @JvmStatic
        fun safeValueOf(name: String): PaymentMethodType =
                values().firstOrNull { it.name.equals(name, ignoreCase = true) } ?: OTHER
    }
}
