package prilatia.net.optixapp.dataModels

import org.json.JSONObject

/** A booking of a resource as the REST booking list gives it: its times and who booked it. */
class BookingInfoWithUserInfo(json: JSONObject) {
    val checkinTime: Int = json.optInt("utc_check_in_timestamp")
    val checkoutTime: Int = json.optInt("utc_check_out_timestamp")
    val userName: String? = json.optJSONObject("user")?.let { user ->
        listOf(user.optString("name"), user.optString("surname")).filter { it.isNotEmpty() }.joinToString(" ")
    }
}
