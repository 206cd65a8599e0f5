/*
 * Selection page that allows one option, passing false to SelectionOnboardingFragment so each
 * click replaces the earlier choice.
 */
package prilatia.net.optixapp.onboarding.fragments

import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData

class SingleSelectionOnboardingFragment : SelectionOnboardingFragment(false) {
    companion object {
        @JvmStatic
        fun instance(assets: OnBoardingAssets, pageData: OnBoardingPageData) = SingleSelectionOnboardingFragment().withPage(assets, pageData)
    }
}
