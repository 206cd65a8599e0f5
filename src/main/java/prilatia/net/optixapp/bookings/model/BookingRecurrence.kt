package prilatia.net.optixapp.bookings.model

import android.os.Parcelable
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.parcelize.Parcelize

enum class RecurrenceFrequency {
    NEVER,
    DAILY,
    WEEKLY,
    MONTHLY,
    YEARLY,
    UNKNOWN
}

/**
 * How a booking repeats, as an iCalendar recurrence rule: frequency and interval, weekdays
 * ("MO", "TU", ...) and month days (rdates, read as byMonthDay), and an end after a number of
 * occurrences (total, read as count) or at a time (until, epoch seconds). format keeps the rule
 * text the server sent, excs its excluded dates; both are empty for a rule made in the app.
 */
@Parcelize
class BookingRecurrence(
        val format: String,
        val freq: RecurrenceFrequency,
        val interval: Int?,
        private val total: Int?,
        val until: Int?,
        private val rdates: List<Int>?,
        val byDay: List<String>?,
        val excs: String
) : Parcelable {

    val count: Int? get() = total

    val byMonthDay: List<Int>? get() = rdates

    val description: String
        get() {
            val unit = when (freq) {
                RecurrenceFrequency.NEVER -> return "Does not repeat"
                RecurrenceFrequency.UNKNOWN -> return "Custom"
                RecurrenceFrequency.DAILY -> "day"
                RecurrenceFrequency.WEEKLY -> "week"
                RecurrenceFrequency.MONTHLY -> "month"
                RecurrenceFrequency.YEARLY -> "year"
            }
            val every = if ((interval ?: 1) > 1) "Every $interval ${unit}s" else "Every $unit"
            val on = when {
                !byDay.isNullOrEmpty() -> byDay.joinToString(", ", " on ") { WEEKDAY_NAMES[it.takeLast(2)] ?: it }
                !rdates.isNullOrEmpty() -> rdates.joinToString(", ", " on day ")
                else -> ""
            }
            val end = when {
                (count ?: 0) > 0 -> ", $count times"
                (until ?: 0) > 0 -> ", until " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(until!! * 1000L))
                else -> ""
            }
            return every + on + end
        }

    /** Same frequency, interval, days and end; the texts from the server do not count. */
    fun sameRecurrence(other: BookingRecurrence?): Boolean = other != null && freq == other.freq
            && (interval ?: 1) == (other.interval ?: 1) && count == other.count && until == other.until
            && byMonthDay.orEmpty() == other.byMonthDay.orEmpty() && byDay.orEmpty().toSet() == other.byDay.orEmpty().toSet()

    /** Weekly on Monday to Friday, the "every weekday" choice. */
    fun checkIfWeekdayRecurrence(): Boolean =
            isPlain(RecurrenceFrequency.WEEKLY, 1) && byDay.orEmpty().toSet() == WORKDAYS

    /** Every two weeks on the booking's weekday (1 = Sunday). */
    fun checkIfBiweeklyRecurrence(dayOfWeek: Int): Boolean =
            isPlain(RecurrenceFrequency.WEEKLY, 2) && byDay.orEmpty().let { it.isEmpty() || it == listOfNotNull(weekdayCode(dayOfWeek)) }

    /** A rule that none of the preset choices (daily, weekly, weekday, every two weeks, monthly, yearly) gives. */
    fun checkIfCustomRecurrence(dayOfWeek: Int): Boolean = when (freq) {
        RecurrenceFrequency.NEVER -> false
        RecurrenceFrequency.UNKNOWN -> true
        RecurrenceFrequency.WEEKLY -> !(isPlain(freq, 1) && byDay.orEmpty().let { it.isEmpty() || it == listOfNotNull(weekdayCode(dayOfWeek)) })
                && !checkIfWeekdayRecurrence() && !checkIfBiweeklyRecurrence(dayOfWeek)
        else -> !isPlain(freq, 1) || !byDay.isNullOrEmpty()
    }

    private fun isPlain(frequency: RecurrenceFrequency, everyN: Int): Boolean = freq == frequency
            && (interval ?: 1) == everyN && count == null && until == null && byMonthDay.isNullOrEmpty()

    private companion object {
        val WEEKDAY_CODES = listOf("SU", "MO", "TU", "WE", "TH", "FR", "SA")
        val WORKDAYS = setOf("MO", "TU", "WE", "TH", "FR")
        val WEEKDAY_NAMES = mapOf("SU" to "Sunday", "MO" to "Monday", "TU" to "Tuesday", "WE" to "Wednesday",
                "TH" to "Thursday", "FR" to "Friday", "SA" to "Saturday")

        fun weekdayCode(dayOfWeek: Int): String? = WEEKDAY_CODES.getOrNull(dayOfWeek - 1)
    }
}

/**
 * Reads a recurrence rule such as "FREQ=WEEKLY;INTERVAL=2;BYDAY=MO,WE;COUNT=6" (an "RRULE:" prefix,
 * further lines and an EXDATE line are allowed). UNTIL may be epoch seconds or an iCalendar UTC time.
 */
fun String.parseRecurrence(): BookingRecurrence {
    val lines = split('\n').map { it.trim() }
    val rule = (lines.firstOrNull { it.startsWith("RRULE:") }?.removePrefix("RRULE:") ?: lines.first())
            .split(';').mapNotNull { part -> part.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].uppercase() to it[1] } }
            .toMap()
    val freq = when (rule["FREQ"]) {
        null -> RecurrenceFrequency.NEVER
        else -> RecurrenceFrequency.values().firstOrNull { it.name == rule["FREQ"] && it != RecurrenceFrequency.UNKNOWN }
                ?: RecurrenceFrequency.UNKNOWN
    }
    val until = rule["UNTIL"]?.let { text ->
        text.toIntOrNull() ?: runCatching {
            SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                    .parse(text)!!.time.div(1000).toInt()
        }.getOrNull()
    }
    return BookingRecurrence(
            this,
            freq,
            rule["INTERVAL"]?.toIntOrNull(),
            rule["COUNT"]?.toIntOrNull(),
            until,
            rule["BYMONTHDAY"]?.split(',')?.mapNotNull { it.trim().toIntOrNull() },
            rule["BYDAY"]?.split(',')?.map { it.trim() },
            lines.firstOrNull { it.startsWith("EXDATE") }?.substringAfter(':') ?: ""
    )
}
