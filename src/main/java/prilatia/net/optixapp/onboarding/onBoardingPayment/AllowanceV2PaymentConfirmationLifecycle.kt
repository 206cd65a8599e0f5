/*
 * Contract between AllowanceV2PaymentConfirmationActivity and its view model. In onCreate the
 * activity calls initState, onViewAttached and getVenueData, and on confirm it calls
 * subscribeToPlan. The view model answers through the View methods; PaymentConfirmationActivity
 * implements showRefreshing, showError and showPaymentError.
 */
package prilatia.net.optixapp.onboarding.onBoardingPayment

import android.content.Intent
import android.os.Bundle
import prilatia.net.optixapp.UserSignupDraftQuery
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.utilities.Lifecycle

interface AllowanceV2PaymentConfirmationLifecycle {

    interface View : Lifecycle.View {
        /**
         * In PaymentConfirmationActivity, stopping with addBackground true closes the screen with
         * RESULT_OK.
         */
        fun showRefreshing(isRefreshing: Boolean, addBackground: Boolean)
        fun buildInitialLayout(allowance: ProductItem)
        fun updatePaymentListLayout(allowance: ProductItem, invoices: List<UserSignupDraftQuery.Invoice>)
        fun showError(code: Int, message: String, detail: String, extraInfo: HashMap<String, String>)
        fun showPaymentError(code: Int, message: String, detail: String, extraInfo: HashMap<String, String>)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun getVenueData()
        fun initState(intent: Intent?)
        fun getPaymentMethod(): PaymentMethod?
        fun getOnBoardingAssets(): OnBoardingAssets?
        fun getVenue(): Venue?
        fun getSelectedAllowance(): ProductItem
        /**
         * Takes no arguments, so the view model must already hold the selected allowance.
         */
        fun subscribeToPlan()
        fun payAfterAddingPayment()
        fun saveState(outState: Bundle?)
    }
}
