/*
 * Extension helpers that narrow booking and availability lists inside Flowable pipelines, plus a
 * parser that turns a clock string into epoch seconds. Each Flowable helper only maps every
 * emitted list through a plain filter, so errors and completion pass through unchanged.
 */
package prilatia.net.optixapp.bookings

import io.reactivex.Flowable

import java.util.Calendar

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.bookings.model.AvailableResourceListItem
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.TimeSource

fun List<BookingInfo>.onlyForToday(app: PrilatiaApplication): List<BookingInfo> {
    return this.filter { AppUtil.isToday(app, it.checkinTime) }
}

fun Flowable<List<BookingInfo>>.onlyTodayBookings(app: PrilatiaApplication): Flowable<List<BookingInfo>> =
    map { it.onlyForToday(app) }

fun List<BookingInfo>.notStarted(timeSource: TimeSource): List<BookingInfo> {
    // checkinTime is compared in seconds, and the strict comparison drops a booking that starts
    // exactly now.
    return this.filter { it.checkinTime > timeSource.currentTimeSeconds() }
}

fun Flowable<List<BookingInfo>>.onlyNotStartedBookings(timeSource: TimeSource): Flowable<List<BookingInfo>> =
    map { it.notStarted(timeSource) }

/**
 * map to the correct list type
 */
fun Flowable<List<ResourceAvailability>>.asListItems(): Flowable<List<AvailableResourceListItem>> = this
    .map { dataList ->
        return@map dataList.map { item ->
            AvailableResourceListItem(item, false, item.isFavorite)
        }
    }


fun Flowable<List<ResourceAvailability>>.filterOutEmptyBookingGroups(): Flowable<List<ResourceAvailability>> {
    return map { list ->
        list.filter { it.workspaces != null }
    }
}

fun Flowable<List<ResourceAvailability>>.filterOutNotAvailableResources(
    startTimeStamp: Int,
    defaultStartTime: Boolean
): Flowable<List<ResourceAvailability>> {
    return map { list ->
        if (!defaultStartTime) {
            // When a start time was chosen, this keeps only resources whose start is at or before
            // it; with the default start time, no filtering happens.
            list.filter { it.times.startTimeInSeconds <= startTimeStamp }
        } else {
            list
        }
    }
}

/**
 * Mutates the given calendar and expects at least three colon-separated parts, or indexing throws;
 * for example, "09:30:15" sets 9:30:15 AM on the calendar's date and returns that instant in epoch
 * seconds.
 */
fun String.convertTimeStringToTime(calendar: Calendar): Int {
    val parts = this.split(":")
    calendar.set(Calendar.AM_PM, Calendar.AM)
    calendar.set(Calendar.HOUR, AppUtil.parseStringToInt(parts[0]))
    calendar.set(Calendar.MINUTE, AppUtil.parseStringToInt(parts[1]))
    calendar.set(Calendar.SECOND, AppUtil.parseStringToInt(parts[2]))
    return (calendar.timeInMillis / 1000).toInt()
}
