/*
 * Defines booking duration and limit constants, and extensions on BookingInfo that decide whether
 * a booking lasts until its venue closes. getEndTimeString relies on bookedUntilClosed to choose
 * between an "until close" label and a formatted clock time, both in the venue's timezone.
 */
package prilatia.net.optixapp.dataModels

import android.content.Context

import java.util.concurrent.TimeUnit

import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * This is 900 seconds, or 15 minutes.
 */
const val SCHEDULER_DEFAULT_DURATION_SECOND = 900
const val EDIT_NO_LIMIT = 0  // this means no limit
const val MINIMUM_ROOM_BOOKING_DURATION = 900
const val MAXIMUM_ROOM_BOOKING_DURATION = 0
const val MAX_FUTURE_NO_LIMIT = 0  // 0 means no limit

fun BookingInfo.bookedUntilClosed(context: Context): Boolean {
    // The booking's own location is used first, then the selected venue location. With neither,
    // the booking never counts as running until close.
    val location = VenueLocation.getVenueLocation(locationId) ?: VenueLocation.getSelectedVenueLocation(context) ?: return false
    val timezone = AppUtil.getVenueLocationTimezone(context, location)

    val operationHours = location.operationHours
    val currentTime = (System.currentTimeMillis() / 1000).toInt()
    val dayString = AppUtil.getDayOfWeek(context, currentTime, timezone)
    // The closing minute is taken for today's weekday. A day missing from the hours gives -1, so
    // any checkout counts as until close. A day present without a closing time gives 0.
    val dayCloseInMinutes = if (operationHours.containsKey(dayString))
        operationHours[dayString]?.closingAtDayMinutes ?: 0
    else
        -1
    // Hour 0 counts as 24, so a midnight checkout is 1440 minutes. That value meets the 24-hour
    // test used for around-the-clock venues.
    val checkoutDayMinutes = AppUtil.getDayMinutesWithHour0As24(context, checkoutTime, timezone)
    return when {
        !available24_7 -> checkoutDayMinutes >= dayCloseInMinutes
        // example, 1am in 24 hours reception
        available24_7 -> checkoutDayMinutes >= TimeUnit.HOURS.toMinutes(24)
        else -> false
    }
}

fun BookingInfo.getEndTimeString(context: Context, capitalizeFirstLetter: Boolean) : String {
    val location = VenueLocation.getVenueLocation(locationId)
    val timezone = AppUtil.getVenueLocationTimezone(context, location)

    val checkoutDayMinutes = AppUtil.getDayMinutesWithHour0As24(context, checkoutTime, timezone)
    val bookedUntilClose = bookedUntilClosed(context)
    // This local string shadows the checkoutTime property, which was read above before it was
    // shadowed.
    val checkoutTime = when {
        bookedUntilClose -> context.getString(R.string.active_booking_bottom_panel_time_until_close)
        else -> AppUtil.timeString(context, checkoutDayMinutes)
    }
    // The flag only picks the capitalised format string, and both formats take the same time text.
    return when {
        capitalizeFirstLetter -> context.getString(R.string.active_booking_bottom_panel_time_label_capital, checkoutTime)
        else -> context.getString(R.string.active_booking_bottom_panel_time_label, checkoutTime)
    }
}
