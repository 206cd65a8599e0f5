/*
 * Declares the contracts between the onboarding sections overview and its view model. The
 * ViewModel is set up from the starting Intent, holds the onboarding assets and page list, stages
 * a chosen plan, plan V2 or pass, fetches the assets again and finishes onboarding. The View
 * refreshes the section statuses and shows progress or an error.
 */
package prilatia.net.optixapp.onboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.MemberPlanV2
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.utilities.Lifecycle

interface OnboardingOverviewLifecycle {

    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun updateSectionsStatus()
        fun showError(code: Int, message: String, detail: String, extraInfo: HashMap<String, String>)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun initState(intent: Intent)
        fun getOnBoardingAssets(): OnBoardingAssets
        fun getActiveOnBoarding(): Boolean
        fun saveState(outState: Bundle)
        /**
         * The overview screen calls this after staging what the wizard returned.
         */
        fun downloadOnBoardingAssets()
        fun getOnBoardingPageData(): ArrayList<OnBoardingPageData>
        fun setSelectedPlan(plan: MemberPlan)
        fun setSelectedPlanV2(plan: MemberPlanV2)
        fun setSelectedAllowance(allowance: ProductItem)
        /**
         * Takes a Context; the overview screen passes itself when the finish button is tapped.
         */
        fun finishOnboarding(context: Context)
    }
}
