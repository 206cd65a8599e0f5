/*
 * Builds the plan detail page. addChoices creates the view model from the arguments and the
 * container's repositories, then adds rows for the name with price and for the description with
 * period. onResume attaches the view and, until the host row exists, requests venue locations,
 * whose answer comes back through buildHostDetailLayout. Buying and choosing follow
 * PurchaseDetailFragment, with select and chosen both taking the plan from the view model.
 */
package prilatia.net.optixapp.onboarding.fragments

import android.widget.Toast
import androidx.core.os.bundleOf
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.onBoardingPayment.PlanPaymentConfirmationActivity
import prilatia.net.optixapp.utilities.AppUtil

/** A plan's details and host (plan version 1). */
class PlanDetailOnboardingFragment : PurchaseDetailFragment(), PlanDetailOnboardingLifecycle.View {

    private lateinit var viewModel: PlanDetailOnboardingLifecycle.ViewModel

    /**
     * Stops onResume from requesting venue locations again once the host row has been added;
     * addChoices resets it because a rebuilt view starts without that row.
     */
    private var hostShown = false

    override fun title() = R.string.onboarding_plan_detail_title

    override fun addChoices() {
        viewModel = PlanDetailOnboardingViewModel(PrilatiaApplication.instance(requireContext()), arguments,
                container.venueRepository, container.userRepository, container.plansRepository)
        hostShown = false
        val plan = viewModel.getMemberPlan()
        // Without a loaded venue the price falls back to a dollar sign; the empty click handlers
        // keep these rows display-only.
        addChoice(plan.planName, AppUtil.formatCurrency(APIVenueService.venue?.currencySymbol ?: "$", plan.price)) { }
        addChoice(plan.description, plan.period) { }
    }

    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
        if (!hostShown) viewModel.getVenueLocations()
    }

    override fun onPause() {
        viewModel.onViewDetached()
        super.onPause()
    }

    override fun buildHostDetailLayout(venue: Venue) {
        hostShown = true
        // Appended after the plan rows, so the host shows last.
        addChoice(getString(R.string.onboarding_plan_host, venue.name), "") { }
    }

    override val confirmationScreen = PlanPaymentConfirmationActivity::class.java

    override fun select(assets: OnBoardingAssets) {
        assets.selectedPlan = viewModel.getMemberPlan()
    }

    override fun chosen() = container.setMemberPlan(viewModel.getMemberPlan())

    override fun showRefreshing(refreshing: Boolean, instant: Boolean) = container.showRefreshing(refreshing, instant)

    override fun showError(code: Int, message: String, detail: String?) {
        Toast.makeText(context, "$message ${detail ?: ""}", Toast.LENGTH_LONG).show()
    }

    companion object {
        @JvmStatic
        fun instance(memberPlan: MemberPlan, onBoarding: Boolean, buyPlan: Boolean) = PlanDetailOnboardingFragment().apply {
            arguments = bundleOf("memberPlan" to memberPlan, "onBoarding" to onBoarding, "buyPlan" to buyPlan)
        }
    }
}
