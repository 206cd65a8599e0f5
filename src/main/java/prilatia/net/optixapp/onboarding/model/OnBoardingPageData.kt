package prilatia.net.optixapp.onboarding.model

import android.content.Context
import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import prilatia.net.optixapp.Specialities
import prilatia.net.optixapp.dataModels.Member
import prilatia.net.optixapp.dataModels.Property
import prilatia.net.optixapp.dataModels.PropertyGroup

/**
 * One page of the onboarding wizard: what it asks (pageType: 0 name, 1 company and title, 2 phone
 * and home location, 3 skills, 4 profile image, 5 a text, 6 a single-choice and 7 a multiple-choice
 * custom property, 8 the welcome to the private details, 9 the plan, 10 the payment method), its
 * share of the progress bar, the section of the overview it belongs to and, on a custom property
 * page, the property.
 */
@Parcelize
class OnBoardingPageData(val pageType: Int, val pageProgressValue: Int, val section: Int, val property: Property? = null) : Parcelable {

    companion object {
        const val SECTION_PROFILE = 0
        const val SECTION_PRIVATE_DETAILS = 1
        const val SECTION_PLAN = 2
        const val SECTION_PAYMENT = 3

        /** The pages that these assets ask for, section by section; a hidden member has no details to give. */
        @JvmStatic
        fun buildOnBoardingPageData(context: Context, assets: OnBoardingAssets): ArrayList<OnBoardingPageData> {
            val pages = ArrayList<OnBoardingPageData>()
            if (assets.memberStatus != Member.MemberStatus.HIDDEN_MEMBER) {
                pages.add(OnBoardingPageData(0, 2, SECTION_PROFILE))
                if (Specialities.with(context).isSpecialityEnabled("speciality.show_company")) {
                    pages.add(OnBoardingPageData(1, 1, SECTION_PROFILE))
                }
                pages.add(OnBoardingPageData(3, 1, SECTION_PROFILE))
                pages.add(OnBoardingPageData(4, 1, SECTION_PROFILE))
                pages.addAll(propertyPages(assets.publicCustomPropertyGroups, SECTION_PROFILE))
                pages.add(OnBoardingPageData(8, 1, SECTION_PRIVATE_DETAILS))
                pages.add(OnBoardingPageData(2, 2, SECTION_PRIVATE_DETAILS))
                pages.addAll(propertyPages(assets.privateCustomPropertyGroups, SECTION_PRIVATE_DETAILS))
            }
            if (assets.plans.isNotEmpty() || assets.plansV2.isNotEmpty() || assets.allowances.isNotEmpty()) {
                pages.add(OnBoardingPageData(9, 2, SECTION_PLAN))
            }
            if (assets.paymentRequired) {
                pages.add(OnBoardingPageData(10, 2, SECTION_PAYMENT))
            }
            return pages
        }

        private fun propertyPages(groups: List<PropertyGroup>, section: Int): List<OnBoardingPageData> =
            groups.flatMap { it.properties ?: arrayListOf() }.map { property ->
                val pageType = when (property.inputType()) {
                    Property.Companion.PropertyInputType.SINGLE_SELECTION -> 6
                    Property.Companion.PropertyInputType.MULTI_SELECTION -> 7
                    else -> 5
                }
                OnBoardingPageData(pageType, 1, section, property)
            }
    }
}
