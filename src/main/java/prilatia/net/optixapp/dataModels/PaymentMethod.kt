package prilatia.net.optixapp.dataModels

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

/** A stored payment method (card or bank account) of a member or team, as payments/getPaymentMethods/ lists it. */
@Parcelize
class PaymentMethod(val paymentId: Int, val processorId: Int, val defaultCard: Boolean, val type: String?,
                    val brand: String?, val lastFourDigits: String?, val verified: Boolean) : Parcelable {
    constructor(json: JSONObject) : this(json.optInt("pm_id"), json.optInt("processor_id"), json.optInt("is_default") != 0,
            json.text("type"), json.text("card_brand"), json.text("card_last_four_digits") ?: json.text("bank_account_display_digits"), json.optInt("is_verified") != 0)
}

private fun JSONObject.text(name: String): String? = if (isNull(name)) null else optString(name)
