/*
 * Shows one version-2 member plan in the onboarding purchase wizard and drives it through a
 * PlanDetailV2ViewModel built from the fragment arguments and the container's repositories.
 * addChoices creates the view model, adds a row for the plan's name, attaches this view and asks
 * for venue locations, whose answers come back through buildHostDetailLayout. A forward step on a
 * plan being bought goes to the view model's price request. Its answer returns as
 * showPlanPaymentConfirmation or as showRefreshing, which advances the wizard when refreshing
 * stops with addBackground set. The view model is detached in onDestroyView.
 */
package prilatia.net.optixapp.activities.plans

import android.widget.Toast
import androidx.core.os.bundleOf
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.dataModels.MemberPlanV2
import prilatia.net.optixapp.onboarding.fragments.PurchaseDetailFragment
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.onBoardingPayment.PlanV2PaymentConfirmationActivity
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * A plan template's details in the onboarding wizard (plan version 2). To buy it, a plan with
 * nothing to pay is signed up at once, any other is confirmed first.
 */
class PlanDetailV2Fragment : PurchaseDetailFragment(), PlanDetailV2Lifecycle.View {

    /**
     * Set only in addChoices, so saveInfo and onDestroyView throw
     * UninitializedPropertyAccessException if they run before it.
     */
    private lateinit var viewModel: PlanDetailV2Lifecycle.ViewModel

    override fun title() = R.string.onboarding_plan_detail_title

    override fun addChoices() {
        viewModel = PlanDetailV2ViewModel(PrilatiaApplication.instance(requireContext()), arguments,
                container.venueRepository, container.userRepository, container.plansRepository)
        addChoice(viewModel.memberPlan.name, "") { }
        // Attached before getVenueLocations so that the view is in place when that request
        // answers.
        viewModel.onViewAttached(this)
        viewModel.getVenueLocations()
    }

    override fun onDestroyView() {
        viewModel.onViewDetached()
        super.onDestroyView()
    }

    override fun saveInfo(closeAfter: Boolean) {
        // Only a forward step (closeAfter false) on a plan being bought asks for the price;
        // closing, or a plan not being bought, takes the wizard's usual save path.
        if (!closeAfter && viewModel.buyPlan) viewModel.getPlanPrice(viewModel.memberPlan) else super.saveInfo(closeAfter)
    }

    override fun showRefreshing(refreshing: Boolean, addBackground: Boolean) {
        // The container's indicator never gets a background here; addBackground only decides, once
        // refreshing stops, whether the wizard moves on.
        container.showRefreshing(refreshing, false)
        if (!refreshing && addBackground) next()
    }

    override fun buildHostDetailLayout(location: VenueLocation, host: VenueLocation.Host?) {
        // Adds one row per call, naming the location in the host string; host itself is not used.
        addChoice(getString(R.string.onboarding_plan_host, location.name), "") { }
    }

    /** The wizard signs up with the plan's own account and loads no contracts. */
    override fun openUsableUser() {
    }

    /**
     * The memberPlan argument is ignored; confirmPurchase works from what select and chosen take
     * from the view model.
     */
    override fun showPlanPaymentConfirmation(memberPlan: MemberPlanV2) = confirmPurchase()

    override fun showError(code: Int, message: String, detail: String) {
        Toast.makeText(context, "$message $detail", Toast.LENGTH_LONG).show()
    }

    override val confirmationScreen = PlanV2PaymentConfirmationActivity::class.java

    override fun select(assets: OnBoardingAssets) {
        // The allowance is cleared so that the assets hold the version-2 plan alone.
        assets.selectedPlanV2 = viewModel.memberPlan
        assets.selectedAllowance = null
    }

    override fun chosen() = container.setMemberPlanV2(viewModel.memberPlan)

    companion object {
        /** source is not read by this page. */
        @JvmStatic
        fun instance(memberPlan: MemberPlanV2, onBoarding: Boolean, buyPlan: Boolean, source: String) = PlanDetailV2Fragment().apply {
            // bundleOf throws IllegalArgumentException for a value type a Bundle cannot hold, so
            // MemberPlanV2 must be storable in a Bundle.
            arguments = bundleOf("memberPlan" to memberPlan, "onBoarding" to onBoarding, "buyPlan" to buyPlan)
        }
    }
}
