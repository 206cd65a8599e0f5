package prilatia.net.optixapp.dataModels

import org.json.JSONObject

/** One kind of push message (typeId) and whether the user gets it; hidden ones can't be changed. */
class NotificationSettingItem(json: JSONObject) {
    val typeId: Int = json.getInt("notification_type_id")
    val status: NotificationStatus = if (json.optInt("status") == 1) NotificationStatus.ON else NotificationStatus.OFF
    val hidden: Boolean = json.optBoolean("hidden")

    enum class NotificationStatus { ON, OFF }
}
