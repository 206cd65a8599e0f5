/*
 * Contract between PlanPaymentConfirmationActivity and its view model. The activity calls
 * initState, onViewAttached and getVenueData in onCreate. It asks for the price with getPlanPrice
 * when buildInitialLayout arrives, and calls subscribeToPlan on confirm with the same member, plan
 * and start date.
 */
package prilatia.net.optixapp.onboarding.onBoardingPayment

import android.content.Intent
import android.os.Bundle
import prilatia.net.optixapp.dataModels.Invoice
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.PaymentMethod
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.Lifecycle

interface PlanPaymentConfirmationLifecycle {

    interface View : Lifecycle.View {
        fun showRefreshing(isRefreshing: Boolean, addBackground: Boolean)
        fun buildInitialLayout(memberId: Int, plan: MemberPlan, paymentMethod: PaymentMethod?)
        fun updatePaymentListLayout(plan: MemberPlan, invoice: Invoice)
        fun showError(code: Int, message: String, detail: String, extraInfo: HashMap<String, String>)
        fun showPaymentError(code: Int, message: String, detail: String, extraInfo: HashMap<String, String>)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun initState(intent: Intent?)
        fun saveState(outState: Bundle?)
        fun getSelectedPlan(): MemberPlan?
        fun getPaymentMethod(): PaymentMethod?
        fun getOnBoardingAssets(): OnBoardingAssets?
        fun getVenue(): Venue?
        fun getVenueData()
        /**
         * The activity passes the yyyy-MM-dd date of today as startDate and null as endDate.
         */
        fun getPlanPrice(memberId: Int, planId: Int, startDate: String?, endDate: String?)
        /**
         * In the activity's call, isStartDateToday is true because startDate is the date of today.
         */
        fun subscribeToPlan(memberId: Int, planId: Int, startDate: String?, endDate: String?, isStartDateToday: Boolean)
    }
}
