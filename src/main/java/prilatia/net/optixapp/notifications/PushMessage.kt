package prilatia.net.optixapp.notifications

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit
import prilatia.net.optixapp.activities.MainActivity

/** A push message as the server sends it in the data payload: a plain message of a type. */
open class PushMessage(
        val venueId: Int,
        val title: String?,
        val body: String?,
        val type: String?,
        val locationId: Int,
        val planVersion: Int,
        val badge: Int) {

    companion object {
        /** The message of the kind that the payload's keys tell: post, booking, link, sender, else plain. */
        fun fromFCMDataPayload(data: Map<String, String>): PushMessage {
            val venueId = data["venue_id"]?.toIntOrNull() ?: -1
            val badge = data["badge"]?.toIntOrNull() ?: 0
            val title = data["title"]
            val body = data["body"]
            val type = data["type"]
            val deepLink = data["deep_link"].orEmpty()
            val onClickType = data["on_click_type"].orEmpty()
            return when {
                data.containsKey("post_id") -> FeedPushMessage(venueId, title, body, type, data.getValue("post_id"), badge)
                data.containsKey("booking_id") -> BookingPushMessage(venueId, title, body, type,
                        data["booking_id"]?.toIntOrNull() ?: -1, data["start_date"], data["end_date"], badge)
                deepLink.isNotEmpty() && onClickType.isNotEmpty() -> GenericPushMessage(venueId, title.orEmpty(), body.orEmpty(),
                        type.orEmpty(), badge, deepLink, onClickType)
                data.containsKey("from_user_id") -> ChatPushMessage(venueId, title.orEmpty(), body.orEmpty(), type.orEmpty(),
                        data.getValue("from_user_id"), data["conversation_id"].orEmpty(), badge)
                else -> PushMessage(venueId, title, body, type, data["location_id"]?.toIntOrNull() ?: -1,
                        data["plan_version"]?.toIntOrNull() ?: -1, badge)
            }
        }
    }
}

/** A new post, or a comment or like on one, in the feed. */
class FeedPushMessage(venueId: Int, title: String?, body: String?, type: String?, postId: String, badge: Int) :
        PushMessage(venueId, title, body, type, -1, -1, badge) {
    val postId: Int = postId.toIntOrNull() ?: -1
}

/** A booking's news; its dates ("yyyy-MM-dd HH:mm:ss"), when given, span the time the booking may still take. */
class BookingPushMessage(venueId: Int, title: String?, body: String?, type: String?, val bookingId: Int,
                         val startDateString: String?, val endDateString: String?, badge: Int) :
        PushMessage(venueId, title, body, type, -1, -1, badge) {

    /** Minutes between the two dates; 0 without them. */
    val availabilityInMin: Int
        get() {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val start = startDateString?.let { runCatching { format.parse(it) }.getOrNull() } ?: return 0
            val end = endDateString?.let { runCatching { format.parse(it) }.getOrNull() } ?: return 0
            return TimeUnit.MILLISECONDS.toMinutes(end.time - start.time).toInt()
        }
}

/** A message of a chat conversation. */
class ChatPushMessage(venueId: Int, title: String, body: String, type: String, fromUserId: String,
                      val conversationId: String, badge: Int) :
        PushMessage(venueId, title, body, type, -1, -1, badge) {
    val fromUserId: Int = fromUserId.toIntOrNull() ?: -1
}

/** A message that opens a link when tapped. */
class GenericPushMessage(venueId: Int, title: String, body: String, type: String, badge: Int,
                         val deepLink: String, val onClickType: String) :
        PushMessage(venueId, title, body, type, -1, -1, badge) {

    companion object {
        /** The app's own links go to the start screen, which routes them; others open in the browser. */
        fun openSharedDeepLinks(link: String, context: Context) {
            val uri = Uri.parse(link)
            val intent = if (uri.host == APP_LINK_HOST) Intent(Intent.ACTION_VIEW, uri, context, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK) else Intent(Intent.ACTION_VIEW, uri)
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        const val APP_LINK_HOST = "workspace.deeplink.example"
    }
}

/** The message types whose notification carries actions. */
object PushTypes {
    const val CHECK_IN_REMINDER = "check_in_reminder"
    const val BOOKING_ENDING = "booking_ending"

    fun hasCheckInAction(type: String?): Boolean = type == CHECK_IN_REMINDER

    fun hasBookingEndingAction(type: String?): Boolean = type == BOOKING_ENDING
}
