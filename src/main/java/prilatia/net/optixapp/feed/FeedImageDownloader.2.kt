package prilatia.net.optixapp.feed

import android.content.Context
import android.widget.ImageView

import androidx.core.content.ContextCompat

import io.reactivex.Flowable

import prilatia.net.optixapp.R
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.feed.model.FeedItem
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.isHttpUrl
import prilatia.net.optixapp.utilities.loadCenterCrop
import prilatia.net.optixapp.utilities.loadImage
import prilatia.net.optixapp.utilities.setWidthAndHeightToImageUrl
import prilatia.net.optixapp.utilities.setWidthToImageUrl

fun Flowable<List<FeedItem>>.withPreCachedImages(
    app: PrilatiaApplication,
    numberOfDownloadedItems: Int,
    imageWidth: Int = getFeedItemWidth(app)
): Flowable<List<FeedItem>> =
    flatMap { items -> FeedImageDownloader(app, imageWidth).loadImages(items, numberOfDownloadedItems) }

fun ImageView.setFeedBackground(context: Context, url: String?, imageWidth: Int = getFeedItemWidth(context)) {
    // The null check lets url be used as a non-null String in this branch.
    if (url.isHttpUrl() && url != null) {
        val imageUrl = url.setWidthToImageUrl(imageWidth)
        val imageHeight = getFeedItemHeight(imageWidth)
        loadCenterCrop(imageUrl, imageWidth, imageHeight)
    } else {
        // Resource 0 clears any earlier drawable, so only the empty-feed colour shows.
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

    // -1 passes through unchanged, so callers must handle an unknown width themselves.
    return if (screenWidth > -1)
        screenWidth - AppUtil.dpToPixel(32f)
    else -1
}

fun getFeedItemHeight(imageWidth: Int): Int {
    // Integer division runs before the multiply, so the height is about three quarters of the
    // width, rounded down: 1000 gives 750, and 1003 also gives 750. An unknown width of -1 gives
    // 0.
    return imageWidth / 4 * 3
}
