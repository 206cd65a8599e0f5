package prilatia.net.optixapp.feed.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type
import timber.log.Timber

/** Reads a feed item as the class of its "type"; an unknown or corrupted item becomes an EmptyFeedItem. */
class FeedItemDeserializer : JsonDeserializer<FeedItem> {
    override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): FeedItem {
        return try {
            when (json?.asJsonObject?.get("type")?.asString) {
                "post" -> context?.deserialize<MessageFeedItem>(json, MessageFeedItem::class.java)
                else -> null
            } ?: EmptyFeedItem()
        } catch (e: Exception) {
            Timber.e(e, "Corrupted feed item. Skipping.")
            EmptyFeedItem()
        }
    }
}
