/*
 * Declares the contract between the version-2 plan detail page and its view model. The view model
 * holds the plan and the buyPlan, onBoarding and selectedContract choices and runs the location,
 * account and price requests. It reports back only through the View callbacks.
 */
package prilatia.net.optixapp.activities.plans

import prilatia.net.optixapp.dataModels.AccountContract
import prilatia.net.optixapp.dataModels.MemberPlanV2
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

interface PlanDetailV2Lifecycle {

    interface View : Lifecycle.View {
        /** Stopping with addBackground says the sign-up went through. */
        fun showRefreshing(refreshing: Boolean, addBackground: Boolean)
        fun buildHostDetailLayout(location: VenueLocation, host: VenueLocation.Host?)
        fun openUsableUser()
        fun showPlanPaymentConfirmation(memberPlan: MemberPlanV2)
        fun showError(code: Int, message: String, detail: String)
    }

    interface ViewModel : Lifecycle.ViewModel {
        val memberPlan: MemberPlanV2
        /**
         * The fragment's saveInfo reads this to decide whether a forward step asks for the price.
         */
        var buyPlan: Boolean
        var selectedContract: AccountContract?
        var onBoarding: Boolean
        fun getVenueLocations()
        fun loadAccount()
        fun getPlanPrice(memberPlan: MemberPlanV2)
    }
}
