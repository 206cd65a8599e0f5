/*
 * Declares the contract of the version-2 plan list: the view asks getMemberPlans with activeOnly
 * and gets back a list plus whether a public plan exists, or an error.
 */
package prilatia.net.optixapp.activities.plans

import prilatia.net.optixapp.dataModels.MemberPlanV2
import prilatia.net.optixapp.utilities.Lifecycle

/** Contract between PlanListV2Activity and PlanListV2ViewModel. */
interface PlanListV2Lifecycle {

    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun showMemberPlans(plans: List<MemberPlanV2>, publicPlanExists: Boolean)
        fun showError(code: Int, message: String, detail: String)
    }

    interface ViewModel : Lifecycle.ViewModel {
        /**
         * Held by the view model; PlanListV2Activity does not read it.
         */
        var hasAdminTeam: Boolean
        fun getMemberPlans(activeOnly: Boolean)
    }
}
