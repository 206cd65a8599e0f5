package prilatia.net.optixapp.user.model

import com.google.gson.annotations.SerializedName

/**
 * The member's check-in state at a location, or (after a validation) what checking in or out will
 * do: checkInMessage warns, message tells the cost or allowance used, paymentAccountId is the
 * account that pays.
 */
data class CheckIn(
    @SerializedName("location_id") val locationId: Int,
    @SerializedName("checked_in") val checkedIn: Boolean,
    @SerializedName("checkin_message") val checkInMessage: String?,
    @SerializedName("message") val message: String?,
    @SerializedName("title") val title: String?,
    @SerializedName("venue_id") val venueId: Int,
    @SerializedName("account_id") val paymentAccountId: String?
)
