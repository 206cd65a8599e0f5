/*
 * Contract between a screen that confirms payment for a MemberPlanV2 and its view model, built on
 * the shared Lifecycle view and view-model contracts. The view model restores its state from the
 * starting intent in initState, writes it back in saveState, and exposes the selected plan,
 * payment method, onboarding assets and venue. The view first builds its layout from a plan, later
 * redraws the payment list with the signup draft's invoices, and has separate error callbacks for
 * general and payment failures.
 */
package prilatia.net.optixapp.onboarding.onBoardingPayment

import android.content.Intent
import android.os.Bundle
import prilatia.net.optixapp.UserSignupDraftQuery
import prilatia.net.optixapp.dataModels.MemberPlanV2
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.Lifecycle

interface PlanV2PaymentConfirmationLifecycle {

    interface View : Lifecycle.View {
        fun showRefreshing(isRefreshing: Boolean, addBackground: Boolean)
        fun buildInitialLayout(plan: MemberPlanV2)
        fun updatePaymentListLayout(plan: MemberPlanV2, invoices: List<UserSignupDraftQuery.Invoice>)
        fun showError(code: Int, message: String, detail: String, extraInfo: HashMap<String, String>)
        fun showPaymentError(code: Int, message: String, detail: String, extraInfo: HashMap<String, String>)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun initState(intent: Intent?)
        fun getSelectedPlan(): MemberPlanV2?
        fun getPaymentMethod(): PaymentMethod?
        fun getOnBoardingAssets(): OnBoardingAssets?
        fun getVenue(): Venue?
        fun saveState(outState: Bundle?)
        fun getVenueData()
        fun payAfterAddingPayment()
        fun getPlanPrice(memberPlan: MemberPlanV2)
        fun subscribeToPlan(memberPlan: MemberPlanV2)
    }
}
