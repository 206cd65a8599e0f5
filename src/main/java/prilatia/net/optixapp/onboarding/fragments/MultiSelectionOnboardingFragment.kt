/*
 * Selection page that lets several options of a property be picked, by passing true to
 * SelectionOnboardingFragment.
 */
package prilatia.net.optixapp.onboarding.fragments

import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData

class MultiSelectionOnboardingFragment : SelectionOnboardingFragment(true) {
    companion object {
        @JvmStatic
        fun instance(assets: OnBoardingAssets, pageData: OnBoardingPageData) = MultiSelectionOnboardingFragment().withPage(assets, pageData)
    }
}
