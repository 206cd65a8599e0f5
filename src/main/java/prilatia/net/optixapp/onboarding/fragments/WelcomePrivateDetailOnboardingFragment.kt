/*
 * Wizard page showing only a title and one line of text. Its save goes straight to nextFragment
 * without calling the view model, so after "save for later" it closes the wizard at once.
 */
package prilatia.net.optixapp.onboarding.fragments

import android.view.ViewGroup
import android.widget.TextView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData

/** Introduces the private details that follow; nothing to save. */
class WelcomePrivateDetailOnboardingFragment : UserDetailsPageFragment() {

    override fun title(): String = getString(R.string.onboarding_private_welcome_title)

    override fun buildContent(content: ViewGroup) {
        content.addView(TextView(requireContext()).apply { setText(R.string.onboarding_private_welcome_description) })
    }

    override fun save() = nextFragment()

    companion object {
        // Lets Java callers call instance() on the class itself.
        @JvmStatic
        fun instance(assets: OnBoardingAssets, pageData: OnBoardingPageData) = WelcomePrivateDetailOnboardingFragment().withPage(assets, pageData)
    }
}
