package prilatia.net.optixapp.payments.model

import prilatia.net.optixapp.dataModels.PaymentMethod

/** The stored payment methods of a member or team, and whether invoices are paid automatically. */
data class PaymentMethodInfo(val cards: List<PaymentMethod>, val autoPayEnabled: Boolean)
