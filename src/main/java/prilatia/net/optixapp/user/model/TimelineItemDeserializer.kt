package prilatia.net.optixapp.user.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import timber.log.Timber

class TimelineItemDeserializer: JsonDeserializer<TimelineItem> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): TimelineItem {
        //If for some reason we don't get a TimelineItem, then just return a useless one.
        val emptyItem: TimelineItem = EmptyTimelineKotlin()
        val jsonObject = json?.asJsonObject ?: return emptyItem
        // A missing "type" gives null, which takes the else branch below.
        val type = jsonObject.get("type")?.asString
        return try {
            val deserializedClass =
                    when (type) {
                        "invoice" -> InvoiceTimelineItem::class.java
                        "booking" -> BookingTimelineItem::class.java
                        "checkin" -> CheckinTimelineItem::class.java
                        "systemMessage" -> SystemMessageTimelineItem::class.java
                        "issue" -> ReportedIssueTimelineItem::class.java
                        else -> null
                    }
            if (deserializedClass != null) {
                // A null context gives the placeholder rather than throwing.
                context?.deserialize(json, deserializedClass) ?: emptyItem
            } else {
                // Unknown or missing types still parse as BasicTimelineKotlin instead of being
                // dropped.
                context?.deserialize(json, BasicTimelineKotlin::class.java) ?: emptyItem
            }
        } catch(e: Exception) {
            //If we get a corrupted timeline item, just log it and continue onto the next item
            Timber.e(e, "Corrupted timeline item. Skipping.")
            emptyItem
        }

    }
}
