package prilatia.net.optixapp.feed

import android.graphics.Bitmap
import io.reactivex.Flowable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.feed.model.ExploreFeedItem
import prilatia.net.optixapp.feed.model.FeedItem
import prilatia.net.optixapp.feed.model.MessageFeedItem
import prilatia.net.optixapp.feed.model.ProfileFeedItem
import prilatia.net.optixapp.feed.model.WelcomeFeedItem
import prilatia.net.optixapp.utilities.rx.onNewThread
import prilatia.net.optixapp.utilities.setWidthToImageUrl

class FeedImageDownloader(private val app: PrilatiaApplication,
                          private val imageWidth: Int) {

    fun loadImages(feeds: List<FeedItem>, numberOfDownloadedItems: Int): Flowable<List<FeedItem>> {
        // An empty list yields no items to download, and the original list comes back unchanged.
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

                    // Bitmaps are set on the item objects themselves, so the original list carries
                    // them.
                    feeds
                }
                .onErrorReturn { feeds }
                .defaultIfEmpty(feeds)
    }

    private fun downloadFeedImage(item: FeedItem): Flowable<FeedItem> {
        // Each item downloads on its own thread; a failure leaves that item as it was instead of
        // failing the batch.
        return Flowable.just(item)
                .map { feedItem -> download(feedItem) }
                .onErrorReturn { item }
                .onNewThread()
    }

    private fun download(item: FeedItem): FeedItem {
        when (item) {
            is MessageFeedItem -> {
                downloadFromUrl(item.imageUrl, imageWidth, { bitmap -> item.imageBitmap = bitmap })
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
        // Rejects a literal "null" string and anything that is not an http or https address.
        if (!staticUrl.isNullOrEmpty() && staticUrl != "null"
                && (staticUrl.startsWith("http://") || staticUrl.startsWith("https://"))) {
            // Blocks the current thread until the image loader returns the bitmap.
            func(app.imageLoader.getImage(staticUrl))
        }
    }
}
