package prilatia.net.optixapp.feed.model

import android.graphics.Bitmap
import com.google.gson.annotations.SerializedName

/** A row of the feed; the server's items are told apart by their "type" (FeedItemDeserializer). */
open class FeedItem {
    @SerializedName("created")
    val created: Int? = null
}

/** A member's post: its author, text, photo and likes. */
class MessageFeedItem : FeedItem() {
    @SerializedName("post_id")
    val postId: Int = 0
    @SerializedName("user_id")
    val userId: Int = 0
    @SerializedName("author_name")
    val authorName: String? = null
    @SerializedName("author_image")
    val avatarUrl: String? = null
    @SerializedName("message")
    val message: String? = null
    @SerializedName("image")
    val imageUrl: String? = null
    @SerializedName("likes")
    var likes: Int = 0
    @SerializedName("liked")
    var liked: Boolean = false
    @Transient var imageBitmap: Bitmap? = null
    @Transient var avatarBitmap: Bitmap? = null
}

class ExploreFeedItem : FeedItem() {
    val image: String? = null
    @Transient var imageBitmap: Bitmap? = null
}

class ProfileFeedItem : FeedItem() {
    val image: String? = null
    @Transient var imageBitmap: Bitmap? = null
}

class WelcomeFeedItem : FeedItem() {
    val image: String? = null
    @Transient var imageBitmap: Bitmap? = null
}

/** The "write a post" row at the top of the feed, with the member's picture. */
class CreatePostFeedItem(val imageUrl: String?) : FeedItem()

/** An item that is not shown: an unreadable server item, or no header row. */
class EmptyFeedItem : FeedItem()

/** The end of the feed: a page came back empty. */
class FooterFeedItem : FeedItem()

/** A placeholder row shown while the first page loads. */
class LoadingFeedItem : FeedItem() {
    companion object {
        fun generateLoadingItems(): List<FeedItem> = List(3) { LoadingFeedItem() }
    }
}
