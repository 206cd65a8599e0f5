package prilatia.net.optixapp.dataModels

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import org.json.JSONObject

/** A stored payment method (card or bank account) of a member or team, as payments/getPaymentMethods/ lists it. */
@Parcelize
class PaymentMethod(val paymentId: Int, val processorId: Int, val defaultCard: Boolean) : Parcelable {
    constructor(json: JSONObject) : this(json.optInt("pm_id"), json.optInt("processor_id"), json.optInt("is_default") != 0)
}
