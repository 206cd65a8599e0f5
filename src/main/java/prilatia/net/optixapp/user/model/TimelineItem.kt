package prilatia.net.optixapp.user.model

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/** One entry of the member's timeline (members/mobile/timeline/); TimelineItemDeserializer picks the kind. */
abstract class TimelineItem(
    @Expose @SerializedName("title") val title: String,
    @Expose @SerializedName("timestamp") val timestamp: Int
)

/** Stands for an entry that could not be read. */
class EmptyTimelineKotlin : TimelineItem("", 0)

/** An entry of a kind the app has no own class for. */
class BasicTimelineKotlin(title: String, timestamp: Int) : TimelineItem(title, timestamp)

class InvoiceTimelineItem(title: String, timestamp: Int) : TimelineItem(title, timestamp)

class BookingTimelineItem(title: String, timestamp: Int) : TimelineItem(title, timestamp)

class CheckinTimelineItem(title: String, timestamp: Int) : TimelineItem(title, timestamp)

class ReportedIssueTimelineItem(title: String, timestamp: Int) : TimelineItem(title, timestamp)
