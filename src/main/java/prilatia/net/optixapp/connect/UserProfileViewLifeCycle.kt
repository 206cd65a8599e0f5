/*
 * Contract between the profile screen and its view model. The view model exposes the member's id,
 * name and image, loads the profile and reports the member. The view shows progress, the profile
 * with its teams and errors, or it finishes with a message.
 */
package prilatia.net.optixapp.connect

import android.app.Activity
import prilatia.net.optixapp.GetUserProfileQuery
import prilatia.net.optixapp.dataModels.User
import prilatia.net.optixapp.teams.model.Organization
import prilatia.net.optixapp.utilities.Lifecycle

interface UserProfileViewLifeCycle {
    interface View : Lifecycle.View {
        fun finishWithError(message: String)
        fun showRefreshing(refreshing: Boolean, isOnline: Boolean)
        fun updateUserDetailListView(userProfile: GetUserProfileQuery.UserProfile?, teams: List<Organization>?)
        fun showError(code: Int, message: String, detail: String)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun getUserId(): Int
        fun replacePreloadedUser(user: User)
        fun getUserName(): String
        fun getLoggedInUser(): User
        fun getProfileImage(): String
        fun loadProfileInfo()
        fun reportUser(context: Activity)
    }
}
