package prilatia.net.optixapp.onboarding.fragments

import android.widget.Toast
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData

/**
 * The payment method: a saved one made the default, or a new one of a kind that the venue takes
 * (card, bank account), entered on the card-entry page.
 */
class PaymentMethodOnboardingFragment : ChoicePageFragment(), PaymentMethodOnboardingLifeCycle.View {

    private lateinit var viewModel: PaymentMethodOnboardingLifeCycle.ViewModel

    override fun title() = R.string.onboarding_payment_title

    /** The choices come with the venue's payout methods (updatePaymentList). */
    override fun addChoices() {
        viewModel = PaymentMethodOnboardingViewModel(arguments, PrilatiaApplication.instance(requireContext()),
                container.paymentRepository, container.venueRepository)
    }

    override fun onResume() {
        super.onResume()
        viewModel.onViewAttached(this)
    }

    override fun onPause() {
        viewModel.onViewDetached()
        super.onPause()
    }

    override fun updatePaymentList(payoutGateway: Venue.PayoutGateway) {
        contentLayout.removeAllViews()
        for (method in assets.availableMethods) {
            // Named as the payment methods screen names them: brand (or kind) and last digits.
            addChoice(getString(R.string.onboarding_payment_saved, method.brand ?: method.type?.replace('_', ' '), method.lastFourDigits ?: ""),
                    if (method.defaultCard) getString(R.string.onboarding_payment_default) else "") {
                viewModel.setDefaultCard(method.paymentId, method.processorId)
            }
        }
        val orgId = if (assets.admin) assets.primaryOrganization.organizationId else -1
        for (type in payoutGateway.payoutMethods) {
            addChoice(getString(R.string.onboarding_payment_add, type.replace('_', ' ')), "") {
                // The venue names no gateway id or version: the page's own defaults apply.
                container.nextPaymentMethodFragment(assets.memberId, orgId, container.venueRepository.venueId, type, 0, 0)
            }
        }
    }

    override fun close() = container.nextFragment()

    override fun showRefreshing(refreshing: Boolean, instant: Boolean) = container.showRefreshing(refreshing, instant)

    override fun showError(code: Int, message: String?, detail: String) {
        Toast.makeText(context, "$message $detail", Toast.LENGTH_LONG).show()
    }

    companion object {
        @JvmStatic
        fun instance(assets: OnBoardingAssets, pageData: OnBoardingPageData) = PaymentMethodOnboardingFragment().withPage(assets, pageData)
    }
}
