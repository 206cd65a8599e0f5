package prilatia.net.optixapp.dataModels

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.type.PlanSignupInput

/** The sign-up to this plan template, billed to the selected account, or the member's own when none is. */
fun MemberPlanV2.createPlanInput(app: PrilatiaApplication): PlanSignupInput.Builder {
    val builder = PlanSignupInput.builder().plan_template_id(getPlan_template_id())
    if (!selectedAccountId.isNullOrEmpty()) builder.account_id(selectedAccountId)
    return builder
}
