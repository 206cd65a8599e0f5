/*
 * The view model takes the onboarding assets from the starting intent in initState and writes them
 * to the saved Bundle in saveState. getPublicPlanList answers through showRefreshing, then either
 * showPlanList or showError.
 */
package prilatia.net.optixapp.plans

import android.content.Intent
import android.os.Bundle
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.utilities.Lifecycle

/** Contract between PlanSaleSelectionActivity and its view model. */
interface PlanSaleSelectionLifecycle {

    interface View : Lifecycle.View {
        fun showPlanList(planArrayList: ArrayList<MemberPlan>)
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun showError(code: Int, message: String, detail: String, extraInfo: HashMap<String, String>)
    }

    interface ViewModel : Lifecycle.ViewModel {
        val onBoardingAssets: OnBoardingAssets?
        fun initState(intent: Intent)
        fun saveState(outState: Bundle)
        fun getPublicPlanList()
    }
}
