/*
 * Screen for buying a pass. After the base class injects the repositories and finds the views, a
 * view model is built from those repositories. The view model reads the selection from the intent,
 * attaches, and loads venue data. It then calls back buildInitialLayout and
 * updatePaymentListLayout, and confirm hands the purchase to it.
 */
package prilatia.net.optixapp.onboarding.onBoardingPayment

import android.os.Bundle
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.UserSignupDraftQuery
import prilatia.net.optixapp.adapters.PaymentConfirmationAdapter
import prilatia.net.optixapp.products.model.ProductItem

/** Buying the pass that onboarding selected (plan version 2). */
class AllowanceV2PaymentConfirmationActivity : PaymentConfirmationActivity(), AllowanceV2PaymentConfirmationLifecycle.View {

    private lateinit var viewModel: AllowanceV2PaymentConfirmationLifecycle.ViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come after super.onCreate, which injects the repositories this constructor reads.
        viewModel = AllowanceV2PaymentConfirmationViewModel(PrilatiaApplication.instance(this), venueRepository, userRepository,
                paymentRepository, plansRepository, productsRepository)
        // The intent carries the assets put there by getStartingIntent.
        viewModel.initState(intent)
        viewModel.onViewAttached(this)
        viewModel.getVenueData()
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    override fun buildInitialLayout(allowance: ProductItem) {
        titleTextView.text = allowance.name
    }

    override fun updatePaymentListLayout(allowance: ProductItem, invoices: List<UserSignupDraftQuery.Invoice>) {
        // Passes the allowance with a null plan; PlanV2PaymentConfirmationActivity does the
        // reverse.
        paymentRecyclerView.adapter = PaymentConfirmationAdapter(this, null, allowance, invoices, true)
        // Enables the confirm button, so a purchase can start only after the invoices are shown.
        showPrice(viewModel.getPaymentMethod())
    }

    override fun confirm() = viewModel.subscribeToPlan()
}
