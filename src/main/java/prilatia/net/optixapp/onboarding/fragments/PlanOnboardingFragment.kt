/*
 * Adds one row per plan in the assets, priced with the venue's currency symbol or a dollar sign
 * when no venue is loaded. Tapping a row asks the container for that plan's detail page, passing
 * true for both flags.
 */
package prilatia.net.optixapp.onboarding.fragments

import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.utilities.AppUtil

/** The venue's plans (plan version 1); a plan opens its details. */
class PlanOnboardingFragment : ChoicePageFragment() {

    override fun title() = R.string.onboarding_plan_title

    override fun addChoices() {
        val currency = APIVenueService.venue?.currencySymbol ?: "$"
        for (plan in assets.plans) {
            addChoice(plan.planName, AppUtil.formatCurrency(currency, plan.price)) { container.nextPlanDetailFragment(plan, true, true) }
        }
    }

    companion object {
        @JvmStatic
        fun instance(assets: OnBoardingAssets, pageData: OnBoardingPageData) = PlanOnboardingFragment().withPage(assets, pageData)
    }
}
