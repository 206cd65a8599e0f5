/*
 * Edits the skills as one comma-separated field prefilled from the user details, and on save
 * splits, trims and drops blank entries before updating the extended profile.
 */
package prilatia.net.optixapp.onboarding.fragments

import android.view.ViewGroup
import android.widget.EditText
import prilatia.net.optixapp.R
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData

/** The member's skills, separated by commas. */
class SkillsOnboardingFragment : UserDetailsPageFragment() {

    private lateinit var skillsEditText: EditText

    override fun title(): String = getString(R.string.onboarding_skills_title)

    override fun buildContent(content: ViewGroup) {
        skillsEditText = EditText(requireContext())
        skillsEditText.setHint(R.string.onboarding_skills_hint)
        skillsEditText.setText(viewModel.getUserDetails()?.skills?.joinToString(", "))
        content.addView(skillsEditText)
    }

    override fun save() {
        // With no user details there is nothing to update, so the page just moves on.
        val detail = viewModel.getUserDetails() ?: return nextFragment()
        // For example "Java, , Kotlin " becomes [Java, Kotlin].
        detail.skills = ArrayList(skillsEditText.text.split(",").map { it.trim() }.filter { it.isNotEmpty() })
        viewModel.updateExtendedUserProfile(detail)
    }

    companion object {
        @JvmStatic
        fun instance(assets: OnBoardingAssets, pageData: OnBoardingPageData) = SkillsOnboardingFragment().withPage(assets, pageData)
    }
}
