/*
 * Shows a pass taken from the fragment arguments as display-only rows: name with cost,
 * description, then one row per access. Selecting it stores the pass as the selected allowance and
 * clears any selected version-2 plan, so the assets carry only the pass. chosen hands the pass to
 * the container.
 */
package prilatia.net.optixapp.onboarding.fragments

import androidx.core.os.bundleOf
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.onBoardingPayment.AllowanceV2PaymentConfirmationActivity
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.utilities.AppUtil

/** A pass's details (plan version 2). */
class ProductDetailOnboardingFragment : PurchaseDetailFragment() {

    /**
     * Unparcelled again on every access; throws when the argument is absent.
     */
    private val allowance: ProductItem
        get() = requireArguments().getParcelable("allowance")!!

    override fun title() = R.string.onboarding_pass_detail_title

    override fun addChoices() {
        addChoice(allowance.name, AppUtil.formatCurrency(APIVenueService.venue?.currencySymbol ?: "$", allowance.cost.toFloat())) { }
        // A pass without a description still gets a row, with empty text.
        addChoice(allowance.description ?: "", "") { }
        allowance.accesses.forEach { addChoice(it.description, "") { } }
    }

    override val confirmationScreen = AllowanceV2PaymentConfirmationActivity::class.java

    override fun select(assets: OnBoardingAssets) {
        assets.selectedAllowance = allowance
        assets.selectedPlanV2 = null
    }

    override fun chosen() = container.setAllowance(allowance)

    companion object {
        @JvmStatic
        fun instance(allowance: ProductItem, onBoarding: Boolean, buyPlan: Boolean) = ProductDetailOnboardingFragment().apply {
            arguments = bundleOf("allowance" to allowance, "onBoarding" to onBoarding, "buyPlan" to buyPlan)
        }
    }
}
