package prilatia.net.optixapp.dataModels

import org.json.JSONObject

/**
 * An invoice as the REST plan calls return it: the price preview of a plan, or the invoice that
 * subscribing to a plan made.
 */
class Invoice(json: JSONObject) {
    val total: Float = json.optDouble("total", 0.0).toFloat()

    /** Whom an invoice is billed to. */
    enum class Type {
        INVOICE_TYPE_MEMBER,
        INVOICE_TYPE_ORGANIZATION
    }
}
