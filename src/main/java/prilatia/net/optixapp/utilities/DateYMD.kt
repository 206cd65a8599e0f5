package prilatia.net.optixapp.utilities

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/** A calendar day: year, month (1 to 12) and day of the month. */
class DateYMD(val year: Int, val month: Int, val day: Int) {

    /** The day of date in the calendar's time zone. */
    constructor(calendar: Calendar, date: Date) : this(calendar.apply { time = date }.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH))

    constructor(timeZone: TimeZone, date: Date) : this(Calendar.getInstance(timeZone), date)

    fun isEqual(other: DateYMD) = year == other.year && month == other.month && day == other.day
}
