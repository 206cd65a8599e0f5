/*
 * Plans here are MemberPlanV2, and the onboarding assets are read through a getter. There are two
 * loads: getPublicPlanList is answered with showPlanList, and getPublicPlanAndAllowanceList is
 * answered with showAllowancePlanList, which receives the passes on sale as ProductItems together
 * with the plans.
 */
package prilatia.net.optixapp.plans

import android.content.Intent
import android.os.Bundle
import prilatia.net.optixapp.dataModels.MemberPlanV2
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.utilities.Lifecycle

/** Contract between PlanSaleSelectionV2Activity and its view model. */
interface PlanSaleSelectionV2Lifecycle {

    interface View : Lifecycle.View {
        fun showPlanList(plans: List<MemberPlanV2>)
        fun showAllowancePlanList(allowances: List<ProductItem>, plans: List<MemberPlanV2>)
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun showError(code: Int, message: String, detail: String, extraInfo: HashMap<String, String>)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun initState(intent: Intent)
        fun saveState(outState: Bundle)
        fun getOnBoardingAssets(): OnBoardingAssets?
        fun getPublicPlanList()
        fun getPublicPlanAndAllowanceList()
    }
}
