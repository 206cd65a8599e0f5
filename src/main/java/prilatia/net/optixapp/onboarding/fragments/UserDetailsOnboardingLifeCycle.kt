/*
 * Contract between an onboarding details page and its view model. UserDetailsPageFragment attaches
 * on resume and detaches on pause, then asks the view model to save through the save methods. The
 * view model reports back through the View methods: showRefreshing for the loading state,
 * showError for failures and nextFragment once the save is done.
 */
package prilatia.net.optixapp.onboarding.fragments

import prilatia.net.optixapp.adapters.PropertyItem
import prilatia.net.optixapp.dataModels.ProfileOptions
import prilatia.net.optixapp.dataModels.Property
import prilatia.net.optixapp.dataModels.PropertyGroup
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.onboarding.model.OnBoardingAssets
import prilatia.net.optixapp.onboarding.model.OnBoardingPageData
import prilatia.net.optixapp.utilities.Lifecycle

interface UserDetailsOnboardingLifeCycle {

    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, instant: Boolean)
        /**
         * UserDetailsPageFragment either finishes the container activity or advances it, depending
         * on the closeAfter flag last passed to saveInfo.
         */
        fun nextFragment()
        /**
         * UserDetailsPageFragment shows message and detail together in a long toast and does not
         * display code.
         */
        fun showError(code: Int, message: String?, detail: String)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun getCustomPropertyGroups(): ArrayList<PropertyGroup>
        fun getUserDetails(): UserDetail?
        fun getOnBoardingPageData(): OnBoardingPageData
        fun getOnBoardingAssets(): OnBoardingAssets
        fun saveProfileProperty(property: PropertyItem, type: ProfileOptions.Companion.ProfileItemType)
        fun saveCustomProperties(property: Property, value: String, firstItem: Boolean, lastItem: Boolean)
        /**
         * Same as the single-value overload, but takes a list of values for the property.
         */
        fun saveCustomProperties(property: Property, valuesList: ArrayList<String>, firstItem: Boolean, lastItem: Boolean)
        fun updateExtendedUserProfile(userDetail: UserDetail)
        fun subscribeOnDataChanges()
    }
}
