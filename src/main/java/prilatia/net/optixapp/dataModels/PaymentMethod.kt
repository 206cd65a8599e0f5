package prilatia.net.optixapp.dataModels

import org.json.JSONObject

/** A stored payment method (card or bank account) of a member or team, as payments/getPaymentMethods/ lists it. */
class PaymentMethod(json: JSONObject) {
    val paymentId: Int = json.optInt("pm_id")
    val processorId: Int = json.optInt("processor_id")
    val defaultCard: Boolean = json.optInt("is_default") != 0
}
