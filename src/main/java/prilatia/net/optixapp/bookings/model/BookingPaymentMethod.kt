package prilatia.net.optixapp.bookings.model

import prilatia.net.optixapp.dataModels.Allowance
import prilatia.net.optixapp.dataModels.Invoice

/**
 * How a booking is paid: from the plan or pass allowance of an account, or, without one, on the
 * member's invoice. A team account's allowance goes on the team's (organization's) invoice.
 */
class BookingPaymentMethod(val plan: Allowance?, val invoiceType: Invoice.Type) {
    companion object {
        fun default() = BookingPaymentMethod(null, Invoice.Type.INVOICE_TYPE_MEMBER)

        fun of(plan: Allowance?) = BookingPaymentMethod(plan,
                if (plan?.type.equals("team", ignoreCase = true)) Invoice.Type.INVOICE_TYPE_ORGANIZATION
                else Invoice.Type.INVOICE_TYPE_MEMBER)
    }
}
