/*
 * Pairs the settings screen with its view model. The view model pushes the loaded SettingsInfo,
 * the refresh state and any errors to the View. The View calls the ViewModel to load the settings
 * and to change single settings.
 */
package prilatia.net.optixapp.activities.more

import prilatia.net.optixapp.dataModels.NotificationSettingItem
import prilatia.net.optixapp.utilities.Lifecycle

interface SettingsLifecycle {

    interface View : Lifecycle.View {
        fun triggerSettingSwitches(settingsInfo: SettingsViewModel.SettingsInfo)
        fun showRefreshing(refreshing: Boolean, instant: Boolean)
        /**
         * Takes code, message and detail as SettingsViewModel derives them from
         * ApiRequestException.genericErrorMessage.
         */
        fun showError(code: Int, message: String, detail: String)
    }

    interface ViewModel : Lifecycle.ViewModel {
        /** Loads the settings into the view; with showRefreshing the view shows its progress meanwhile. */
        fun getSettingsInfo(showRefreshing: Boolean = false)
        fun updateNotificationSettings(notificationTypeId: Int, status: NotificationSettingItem.NotificationStatus)
        fun updateMember(anonymousTracking: Int, listOnDirectory: Int)
        fun updateUserInfo(phone: String)
    }
}
