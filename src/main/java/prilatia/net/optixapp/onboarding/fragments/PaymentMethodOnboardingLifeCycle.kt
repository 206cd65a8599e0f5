/*
 * Contract between the payment method page and its view model: through View the view model reports
 * refresh state, the venue's payout gateway to list, errors and completion; through ViewModel the
 * page reads user, page and assets data and asks for a saved method to become the default.
 */
package prilatia.net.optixapp.onboarding.fragments

import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.utilities.Lifecycle

interface PaymentMethodOnboardingLifeCycle {

    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, instant: Boolean)
        fun updatePaymentList(payoutGateway: Venue.PayoutGateway)
        fun close()
        fun showError(code: Int, message: String?, detail: String)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun getUserDetails(): UserDetail
        fun getOnBoardingPageData(): OnBoardingPageData
        fun getOnBoardingAssets(): OnBoardingAssets
        /**
         * Takes both the payment id and the processor id of the chosen method.
         */
        fun setDefaultCard(paymentId: Int, processorId: Int)
    }
}
