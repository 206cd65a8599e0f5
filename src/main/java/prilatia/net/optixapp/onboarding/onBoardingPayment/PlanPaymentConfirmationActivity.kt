/*
 * Screen for buying a version 1 plan. Once the view model has loaded the venue, buildInitialLayout
 * stores the member id and requests the plan's price starting today. updatePaymentListLayout then
 * shows the invoice total and enables confirm. Confirm subscribes the same member to the selected
 * plan from the same date.
 */
package prilatia.net.optixapp.onboarding.onBoardingPayment

import android.os.Bundle
import android.view.View
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.dataModels.Invoice
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.utilities.AppUtil

/** Buying the plan that onboarding selected (plan version 1), starting today. */
class PlanPaymentConfirmationActivity : PaymentConfirmationActivity(), PlanPaymentConfirmationLifecycle.View {

    private lateinit var viewModel: PlanPaymentConfirmationLifecycle.ViewModel
    /**
     * Stays -1 until buildInitialLayout stores the id; confirm reuses it.
     */
    private var memberId = -1
    /**
     * Computed once when the activity is created, so price and subscription use the same date.
     * Locale.US keeps the digits Western whatever the device language.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = PlanPaymentConfirmationViewModel(PrilatiaApplication.instance(this), venueRepository, userRepository,
                paymentRepository, plansRepository, productsRepository)
        viewModel.initState(intent)
        viewModel.onViewAttached(this)
        viewModel.getVenueData()
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    override fun buildInitialLayout(memberId: Int, plan: MemberPlan, paymentMethod: PaymentMethod?) {
        this.memberId = memberId
        titleTextView.text = plan.planName
        // No end date is passed.
        viewModel.getPlanPrice(memberId, plan.planId, today, null)
    }

    override fun updatePaymentListLayout(plan: MemberPlan, invoice: Invoice) {
        priceTextView.visibility = View.VISIBLE
        priceTextView.text = getString(R.string.payment_confirmation_total_x,
                AppUtil.formatCurrencyTwoDecimal(APIVenueService.venue?.currencySymbol ?: "$", invoice.total))
        showPrice(viewModel.getPaymentMethod())
    }

    /**
     * getSelectedPlan must be non-null here, or the !! throws. true matches the start date being
     * today.
     */
    override fun confirm() = viewModel.subscribeToPlan(memberId, viewModel.getSelectedPlan()!!.planId, today, null, true)
}
