/*
 * Declares the contract between the profile screen and its view model. The View shows profile
 * info, a refreshing state and errors, and can dismiss a dialog. The ViewModel reads the user and
 * the profile and sends edits: the name and contact fields, extended details, home location,
 * picture and custom properties.
 */
package prilatia.net.optixapp.user.ui

import android.graphics.Bitmap
import androidx.fragment.app.DialogFragment
import prilatia.net.optixapp.dataModels.Property
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.utilities.Lifecycle

interface MyProfileLifeCycle {

    interface View : Lifecycle.View {
        fun finishWithError(message: String)
        fun showRefreshing(refreshing: Boolean, instant: Boolean)
        fun updateUserDetailListView(profileInfo: MyProfileViewModel.ProfileInfo)
        fun updatedUserInfo(profileInfo: MyProfileViewModel.ProfileInfo)
        fun dismissDialog(dialog: DialogFragment?)
        fun showError(code: Int, message: String, detail: String)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun getUser(): User
        fun getHasChanged(): Boolean
        fun getProfileInfo()
        fun updateUserInfo(firstname: String, lastname: String, city: String, phone: String, company: String, title: String)
        fun updateExtendedUserProfile(userDetail: UserDetail)
        /**
         * Edits started from a dialog pass that dialog as a nullable DialogFragment, the same type
         * that View.dismissDialog takes.
         */
        fun updateHomeLocation(dialog: DialogFragment?, userDetail: UserDetail, homeLocationId: Int)
        fun setProfilePic(bitmap: Bitmap)
        fun setCustomProperty(dialog: DialogFragment?, property: Property, value: String)
        /**
         * This overload is for custom properties that hold several values; the one above sets a
         * single value.
         */
        fun setCustomProperty(dialog: DialogFragment?, property: Property, valuesList: ArrayList<String>)
    }
}
