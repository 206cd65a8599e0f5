/*
 * Shows one multi-line text field prefilled with the property's first saved value, and on save
 * trims the text and hands it to the view model unless it is empty for a required property.
 */
package prilatia.net.optixapp.onboarding.fragments

import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData

/** A custom property answered with text. */
class MultilineOnboardingFragment : UserDetailsPageFragment() {

    private lateinit var valueEditText: EditText

    /**
     * Read from the view model on each access; throws if the page data has no property.
     */
    private val property
        get() = viewModel.getOnBoardingPageData().property!!

    override fun title(): String = property.name

    override fun buildContent(content: ViewGroup) {
        valueEditText = EditText(requireContext())
        valueEditText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        // With no saved value, firstOrNull gives null and the field starts empty.
        valueEditText.setText(property.values.firstOrNull()?.value)
        content.addView(valueEditText)
    }

    override fun save() {
        val value = valueEditText.text.toString().trim()
        // Whitespace-only input counts as empty after trim.
        if (value.isEmpty() && property.isRequired()) return showRequired()
        viewModel.saveCustomProperties(property, value, true, true)
    }

    companion object {
        @JvmStatic
        fun instance(assets: OnBoardingAssets, pageData: OnBoardingPageData) = MultilineOnboardingFragment().withPage(assets, pageData)
    }
}
