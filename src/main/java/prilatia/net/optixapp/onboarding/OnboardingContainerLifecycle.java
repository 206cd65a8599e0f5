/*
 * Declares the paged onboarding wizard's contracts on top of the shared Lifecycle pair. The
 * ViewModel is set up from the starting Intent, exposes the assets, the page list and the page to
 * start on, records the chosen plan, plan V2 or pass, and saves its state. The View only shows
 * refreshing.
 */
package prilatia.net.optixapp.onboarding;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

import prilatia.net.optixapp.dataModels.MemberPlan;
import prilatia.net.optixapp.dataModels.MemberPlanV2;
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets;
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData;
import prilatia.net.optixapp.products.model.ProductItem;
import prilatia.net.optixapp.utilities.Lifecycle;

/** The paged onboarding wizard. Java, because the screen reads the view model's getters as properties. */
public interface OnboardingContainerLifecycle {

    interface View extends Lifecycle.View {
        void showRefreshing(boolean refreshing, boolean animation);
    }

    interface ViewModel extends Lifecycle.ViewModel {
        void initState(Intent intent);

        OnBoardingAssets getOnBoardingAssets();

        ArrayList<OnBoardingPageData> getOnBoardingPageData();

        int getStartingPageNumber();

        /**
         * Overloaded on the plan type, so the argument's class picks the version. The overview
         * screen's contract names these setSelectedPlan and setSelectedPlanV2 instead.
         */
        void setSelectedPlan(MemberPlan plan);

        void setSelectedPlan(MemberPlanV2 plan);

        void setSelectedAllowance(ProductItem allowance);

        void saveState(Bundle outState);
    }
}
