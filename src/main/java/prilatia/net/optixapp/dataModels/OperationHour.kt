package prilatia.net.optixapp.dataModels

import android.content.Context
import com.google.gson.annotations.SerializedName
import prilatia.net.optixapp.utilities.AppUtil

/** A location's opening hours on one weekday (1 = Sunday ... 7 = Saturday), in minutes of the day. */
class OperationHour(
    @SerializedName("weekday") val weekday: Int,
    @SerializedName("opening_at") val openingAtDayMinutes: Int?,
    @SerializedName("closing_at") val closingAtDayMinutes: Int?
) {
    /** For example "9:00 AM - 5:00 PM". */
    fun getOperationHourAsString(context: Context): String =
        AppUtil.timeString(context, openingAtDayMinutes ?: 0) + " - " + AppUtil.timeString(context, closingAtDayMinutes ?: 0)
}
