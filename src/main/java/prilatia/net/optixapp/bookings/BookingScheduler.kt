package prilatia.net.optixapp.bookings

import android.content.Context
import java.util.TimeZone
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.dataModels.BookingInfoWithUserInfo
import prilatia.net.optixapp.dataModels.SchedulerItemInfo
import prilatia.net.optixapp.type.TimeUnit
import prilatia.net.optixapp.utilities.AppUtil

/** The time rules of the booking scheduler: start times, advance booking limits and the day's time line. */
object BookingScheduler {

    /** The first quarter hour a booking made now can start at. */
    fun calculateFirstPossibleStartTimestampForToday(context: Context, roundUp: Boolean): Int =
            if (roundUp) AppUtil.getCurrentRoundUpTimeInterval() else AppUtil.getCurrentRoundDownTimeInterval()

    fun createSchedulerItemsFromBookings(context: Context, bookings: List<BookingInfoWithUserInfo>): List<SchedulerItemInfo> {
        val timeZone = AppUtil.getSelectedVenueLocationTimezone(context)
        return bookings.sortedBy { it.checkinTime }.map {
            SchedulerItemInfo(AppUtil.getDayMinutes(context, it.checkinTime, timeZone),
                    AppUtil.getDayMinutesWithHour0As24(context, it.checkoutTime, timeZone), false, it.userName)
        }
    }

    /**
     * The day's booked and free blocks, in start order. Booked blocks carry who took them, except
     * for resources booked without choosing one (nonSpecific), whose blocks come from several.
     */
    fun createSchedulerItemsFromAvailability(context: Context, timeZone: TimeZone, booked: ArrayList<ResourceAvailability.Times>,
                                             available: ArrayList<ResourceAvailability.Times>, nonSpecific: Boolean): List<SchedulerItemInfo> {
        fun item(times: ResourceAvailability.Times, isAvailable: Boolean, title: String?) = SchedulerItemInfo(
                AppUtil.getDayMinutes(context, times.startTimeInSeconds.toInt(), timeZone),
                AppUtil.getDayMinutesWithHour0As24(context, times.endTimeInSeconds.toInt(), timeZone), isAvailable, title)
        return (booked.map { item(it, false, if (nonSpecific) null else it.ownerName ?: it.slotName) } +
                available.map { item(it, true, null) }).sortedBy { it.startMinute }
    }

    /** Whether the day of startTime lies beyond the furthest day the resource can be booked for. */
    fun maxAdvancedBookingOffWorkspaceDayLimit(context: Context, maxAdvance: Int, unit: TimeUnit?, startTime: Int): Boolean {
        if (maxAdvance <= 0) return false
        val now = (System.currentTimeMillis() / 1000).toInt()
        return when (unit) {
            TimeUnit.SECOND -> AppUtil.getCalendarInstance(context, startTime, 0).timeInMillis / 1000 > now + maxAdvance
            TimeUnit.DAY -> AppUtil.daysBetweenDates(context, now, startTime) > maxAdvance
            else -> false
        }
    }

    /** Whether the whole day of startTime lies before the earliest time the resource can be booked for. */
    fun minAdvancedBookingOffWorkspaceDayLimit(context: Context, minAdvance: Int, unit: TimeUnit?, startTime: Int): Boolean {
        if (minAdvance <= 0) return false
        val now = (System.currentTimeMillis() / 1000).toInt()
        return when (unit) {
            TimeUnit.SECOND -> AppUtil.getMidnight2400Time(context, startTime) <= now + minAdvance
            TimeUnit.DAY -> AppUtil.daysBetweenDates(context, now, startTime) < minAdvance
            else -> false
        }
    }

    /** The minute of the day the scheduler opens at: the start time for a resource free all day, else its first free time. */
    fun calculateAvailableStartMinute(context: Context, timeZone: TimeZone, firstAvailable: ResourceAvailability.Times?,
                                      availableAllDay: Boolean, startTime: Int): Int =
            AppUtil.getDayMinutes(context, if (availableAllDay || firstAvailable == null) startTime
                    else firstAvailable.startTimeInSeconds.toInt(), timeZone)
}
