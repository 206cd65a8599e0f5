/*
 * Screen for buying a version 2 plan. It is built the same way as the pass screen: a view model
 * made from the injected repositories reads the intent, attaches and loads venue data. The view
 * model then calls back with the plan and its invoices, and confirm passes the selected plan back
 * to it.
 */
package prilatia.net.optixapp.onboarding.onBoardingPayment

import android.os.Bundle
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.UserSignupDraftQuery
import prilatia.net.optixapp.adapters.PaymentConfirmationAdapter
import prilatia.net.optixapp.dataModels.MemberPlanV2

/** Buying the plan that onboarding selected (plan version 2). */
class PlanV2PaymentConfirmationActivity : PaymentConfirmationActivity(), PlanV2PaymentConfirmationLifecycle.View {

    private lateinit var viewModel: PlanV2PaymentConfirmationLifecycle.ViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = PlanV2PaymentConfirmationViewModel(PrilatiaApplication.instance(this), venueRepository, userRepository,
                paymentRepository, plansRepository, productsRepository)
        viewModel.initState(intent)
        viewModel.onViewAttached(this)
        viewModel.getVenueData()
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    override fun buildInitialLayout(plan: MemberPlanV2) {
        titleTextView.text = plan.name
    }

    override fun updatePaymentListLayout(plan: MemberPlanV2, invoices: List<UserSignupDraftQuery.Invoice>) {
        // Passes the plan with a null allowance; the pass screen does the reverse.
        paymentRecyclerView.adapter = PaymentConfirmationAdapter(this, plan, null, invoices, true)
        showPrice(viewModel.getPaymentMethod())
    }

    /**
     * The !! requires the view model to hold a plan. The whole plan object is passed, unlike
     * version 1, which passes ids and dates.
     */
    override fun confirm() = viewModel.subscribeToPlan(viewModel.getSelectedPlan()!!)
}
