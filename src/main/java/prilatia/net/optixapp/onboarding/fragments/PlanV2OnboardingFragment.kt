/*
 * Lists the version-2 plans first, each with the same fixed choice label, then the passes, whose
 * cost is converted to Float and formatted with the venue's currency symbol, or a dollar sign
 * without a venue. A plan row opens nextPlanDetailV2Fragment and a pass row nextAllowanceFragment,
 * each with two true flags.
 */
package prilatia.net.optixapp.onboarding.fragments

import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.utilities.AppUtil

/** The plans and passes offered in onboarding (plan version 2); each opens its details. */
class PlanV2OnboardingFragment : ChoicePageFragment() {

    override fun title() = R.string.onboarding_plan_title

    override fun addChoices() {
        for (plan in assets.plansV2) {
            addChoice(plan.name, getString(R.string.onboarding_plan_choice)) { container.nextPlanDetailV2Fragment(plan, true, true) }
        }
        val currency = APIVenueService.venue?.currencySymbol ?: "$"
        for (allowance in assets.allowances) {
            addChoice(allowance.name, AppUtil.formatCurrency(currency, allowance.cost.toFloat())) {
                container.nextAllowanceFragment(allowance, true, true)
            }
        }
    }

    companion object {
        @JvmStatic
        fun instance(assets: OnBoardingAssets, pageData: OnBoardingPageData) = PlanV2OnboardingFragment().withPage(assets, pageData)
    }
}
