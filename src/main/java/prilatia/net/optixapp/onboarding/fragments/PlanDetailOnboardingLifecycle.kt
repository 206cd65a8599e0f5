/*
 * Contract for the plan detail page: the view model serves the plan and its onBoarding and buyPlan
 * flags and loads venue locations, answering through buildHostDetailLayout, showError and
 * showRefreshing.
 */
package prilatia.net.optixapp.onboarding.fragments

import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.utilities.Lifecycle

interface PlanDetailOnboardingLifecycle {

    interface View : Lifecycle.View {
        fun buildHostDetailLayout(venue: Venue)
        fun showError(code: Int, message: String, detail: String?)
        fun showRefreshing(refreshing: Boolean, instant: Boolean)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun getMemberPlan(): MemberPlan
        fun getOnBoarding(): Boolean
        fun getBuyPlan(): Boolean
        fun getVenueLocations()
    }
}
