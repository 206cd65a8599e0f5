package prilatia.net.optixapp.payments.model

import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.teams.model.Organization

/** A team's stored payment methods, with the team they belong to. */
data class TeamPaymentMethod(val team: Organization, val cards: List<PaymentMethod>, val autoPayEnabled: Boolean)
