/*
 * Builds one EditText per field for the page type: name and surname, company and job title, or
 * phone, which is required only when a speciality flag is on. Each field carries its label,
 * profile item type, whether it is required and a getter that prefills it from the user details.
 * Save wraps each trimmed value in a PropertyItem, stops if any required one is empty, stores all
 * but the last into the user details and sends the last through saveProfileProperty.
 */
package prilatia.net.optixapp.onboarding.fragments

import android.text.InputType
import android.view.ViewGroup
import android.widget.EditText
import prilatia.net.optixapp.R
import prilatia.net.optixapp.Specialities
import prilatia.net.optixapp.adapters.PropertyItem
import prilatia.net.optixapp.dataModels.ProfileOptions
import prilatia.net.optixapp.dataModels.ProfileOptions.Companion.ProfileItemType
import prilatia.net.optixapp.dataModels.Property
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData

/** The member's name (page 0), company and title (page 1) or phone (page 2). */
class UserDetailsOnboardingFragment : UserDetailsPageFragment() {

    /**
     * title is a string resource, used both as the hint and as the PropertyItem title; value reads
     * the field's current text from a UserDetail.
     */
    private class Field(val title: Int, val type: ProfileItemType, val required: Boolean, val value: (UserDetail) -> String)

    private val fields = ArrayList<Pair<Field, EditText>>()

    /**
     * Any page type other than 0 or 1 gets the phone title, as in buildContent's else branch.
     */
    override fun title(): String = getString(when (viewModel.getOnBoardingPageData().pageType) {
        0 -> R.string.onboarding_details_name_title
        1 -> R.string.onboarding_details_work_title
        else -> R.string.onboarding_details_private_title
    })

    override fun buildContent(content: ViewGroup) {
        val pageFields = when (viewModel.getOnBoardingPageData().pageType) {
            0 -> listOf(Field(R.string.onboarding_details_name, ProfileItemType.NAME, true) { it.name },
                    Field(R.string.onboarding_details_surname, ProfileItemType.SURNAME, true) { it.surname })
            1 -> listOf(Field(R.string.onboarding_details_company, ProfileItemType.COMPANY, false) { it.company },
                    Field(R.string.onboarding_details_job_title, ProfileItemType.TITLE, false) { it.title })
            else -> listOf(Field(R.string.onboarding_details_phone, ProfileItemType.PHONE,
                    Specialities.with(requireContext()).isSpecialityEnabled("speciality.require_phone")) { it.phone })
        }
        val detail = viewModel.getUserDetails()
        for (field in pageFields) {
            val edit = EditText(requireContext())
            edit.setHint(field.title)
            edit.inputType = if (field.type == ProfileItemType.PHONE) InputType.TYPE_CLASS_PHONE else InputType.TYPE_CLASS_TEXT
            // With no user details the field starts empty.
            edit.setText(detail?.let(field.value))
            content.addView(edit)
            fields.add(field to edit)
        }
    }

    /** Writes every field into the detail, the last one through the server. */
    override fun save() {
        val items = fields.map { (field, edit) ->
            field to PropertyItem(0, getString(field.title), edit.text.toString().trim(), 0, false, field.required, false,
                    false, Property.Companion.PropertyInputType.TEXT, emptyList(), arrayListOf(), 0)
        }
        // Checked for all fields before anything is stored, so a missing surname leaves the name
        // unsaved too.
        if (items.any { (field, item) -> field.required && item.subtitle.isEmpty() }) {
            showRequired()
            return
        }
        // On page 0 the name is stored here and the surname is sent last; the one-field phone page
        // stores nothing here.
        items.dropLast(1).forEach { (field, item) -> ProfileOptions.storeValueToUserDetail(viewModel.getUserDetails(), item, field.type) }
        viewModel.saveProfileProperty(items.last().second, items.last().first.type)
    }

    companion object {
        @JvmStatic
        fun instance(assets: OnBoardingAssets, pageData: OnBoardingPageData) = UserDetailsOnboardingFragment().withPage(assets, pageData)
    }
}
