/*
 * Pre-downloads feed images and binds feed images to ImageViews. withPreCachedImages sends each
 * emitted list through a new FeedImageDownloader, which loads bitmaps for the first N items, each
 * on its own thread. It stores them on the item objects themselves and re-emits the original list,
 * and any failure falls back to that list. The ImageView helpers size the URL to the feed width,
 * fall back to the empty_feed colour for non-http URLs, and take a 4:3 frame from getFeedItemWidth
 * and getFeedItemHeight.
 */
package prilatia.net.optixapp.feed

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import androidx.core.content.ContextCompat
import io.reactivex.Flowable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.feed.model.ExploreFeedItem
import prilatia.net.optixapp.feed.model.FeedItem
import prilatia.net.optixapp.feed.model.MessageFeedItem
import prilatia.net.optixapp.feed.model.ProfileFeedItem
import prilatia.net.optixapp.feed.model.WelcomeFeedItem
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.isHttpUrl
import prilatia.net.optixapp.utilities.loadCenterCrop
import prilatia.net.optixapp.utilities.loadImage
import prilatia.net.optixapp.utilities.rx.onNewThread
import prilatia.net.optixapp.utilities.setWidthAndHeightToImageUrl
import prilatia.net.optixapp.utilities.setWidthToImageUrl

/**
 * The default width comes from the screen; it is -1 when unknown, which makes every download skip.
 */
fun Flowable<List<FeedItem>>.withPreCachedImages(
    app: PrilatiaApplication,
    numberOfDownloadedItems: Int,
    imageWidth: Int = getFeedItemWidth(app)
): Flowable<List<FeedItem>> =
    flatMap { items -> FeedImageDownloader(app, imageWidth).loadImages(items, numberOfDownloadedItems) }

fun ImageView.setFeedBackground(context: Context, url: String?, imageWidth: Int = getFeedItemWidth(context)) {
    if (url.isHttpUrl() && url != null) {
        val imageUrl = url.setWidthToImageUrl(imageWidth)
        val imageHeight = getFeedItemHeight(imageWidth)
        // Crops into a 4:3 frame of the item width, with the URL rewritten for that width.
        loadCenterCrop(imageUrl, imageWidth, imageHeight)
    } else {
        // For a null or non-http URL, any previous image is cleared and the placeholder colour is
        // painted instead.
        setImageResource(0)
        setBackgroundColor(ContextCompat.getColor(context, R.color.empty_feed))
    }
}

fun ImageView.setFeedPhotoImage(context: Context, url: String?, imageWidth: Int, imageHeight: Int) {
    if (url.isHttpUrl() && url != null) {
        val imageUrl = url.setWidthAndHeightToImageUrl(imageWidth, imageHeight)
        loadImage(imageUrl, R.drawable.feed_top_gradient)
    } else {
        setImageResource(0)
        setBackgroundColor(ContextCompat.getColor(context, R.color.empty_feed))
    }
}

// Screen width minus the side margins, or -1 when the screen width is unknown.
fun getFeedItemWidth(context: Context): Int {
    val screenWidth = AppUtil.getScreenWidth(context)

    return if (screenWidth > -1)
        screenWidth - AppUtil.dpToPixel(32f)
    else -1
}

fun getFeedItemHeight(imageWidth: Int): Int {
    // Divides before multiplying, so the width is first truncated to a multiple of 4: 1000 gives
    // 750, and 1001 also gives 750.
    return imageWidth / 4 * 3
}

class FeedImageDownloader(private val app: PrilatiaApplication,
                          private val imageWidth: Int) {

    fun loadImages(feeds: List<FeedItem>, numberOfDownloadedItems: Int): Flowable<List<FeedItem>> {
        return Flowable.just(feeds)
                .filter { it.isNotEmpty() }
                .flatMapIterable { list -> list }
                .take(numberOfDownloadedItems.toLong())
                .flatMap { downloadFeedImage(it) }
                .toList()
                .toFlowable()
                .map { newFeeds ->
                    newFeeds.forEachIndexed({
                        index, feedItem ->
                        feeds.toMutableList()[index] = feedItem
                    })

                    // Returns the original list; the bitmaps reach it because download sets them
                    // on the same item objects.
                    feeds
                }
                .onErrorReturn { feeds }
                .defaultIfEmpty(feeds)
    }

    private fun downloadFeedImage(item: FeedItem): Flowable<FeedItem> {
        return Flowable.just(item)
                .map { feedItem -> download(feedItem) }
                .onErrorReturn { item }
                .onNewThread()
    }

    private fun download(item: FeedItem): FeedItem {
        when (item) {
            is MessageFeedItem -> {
                downloadFromUrl(item.imageUrl, imageWidth, { bitmap -> item.imageBitmap = bitmap })
                // A width of -1 makes downloadFromUrl return at once, so avatarBitmap is not
                // filled here.
                downloadFromUrl(item.avatarUrl, -1, { bitmap -> item.avatarBitmap = bitmap })
            }
            is ExploreFeedItem -> {
                downloadFromUrl(item.image, imageWidth, { bitmap -> item.imageBitmap = bitmap })
            }
            is ProfileFeedItem -> {
                downloadFromUrl(item.image, imageWidth, { bitmap -> item.imageBitmap = bitmap })
            }
            is WelcomeFeedItem -> {
                downloadFromUrl(item.image, imageWidth, { bitmap -> item.imageBitmap = bitmap })
            }
        }
        return item
    }

    private fun downloadFromUrl(url: String?, imageWidth: Int, func: (Bitmap) -> Unit) {
        // A width of -1 skips the download
        if (imageWidth == -1) return
        val staticUrl = if (url == null) {
            null
        } else {
            url.setWidthToImageUrl(imageWidth)
        }
        // Rejects null, empty, the literal text "null" and any URL that is not http(s).
        if (!staticUrl.isNullOrEmpty() && staticUrl != "null"
                && (staticUrl.startsWith("http://") || staticUrl.startsWith("https://"))) {
            // getImage returns the Bitmap directly, and it is handed to the setter on the item.
            func(app.imageLoader.getImage(staticUrl))
        }
    }
}
