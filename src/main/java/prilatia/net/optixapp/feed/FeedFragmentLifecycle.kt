/*
 * Sets the contract between the feed screen and its view model. The view model loads, refreshes,
 * pages, likes and deletes, and the View gets whole lists, appended pages, or row positions back.
 */
package prilatia.net.optixapp.feed

import prilatia.net.optixapp.feed.model.FeedItem
import prilatia.net.optixapp.feed.model.MessageFeedItem
import prilatia.net.optixapp.utilities.Lifecycle

interface FeedFragmentLifecycle {
    interface View : Lifecycle.View {
        fun getCurrentFeedPosition(): Int
        fun checkIfPostFeedIsVisible(): Boolean
        fun showLoadingFeedItems(items: List<FeedItem>)
        fun showFullScreenRefresh(show: Boolean)
        fun showFeedItems(items: List<FeedItem>, animate: Boolean)
        fun showError(error: Throwable)
        fun addFeedItems(items: List<FeedItem>)
        fun onPostDeleted(position: Int)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun showLoadingFeeds()
        /**
         * Callers that omit hideLoadingScreen pass true; Kotlin overrides inherit this default and
         * can't change it.
         */
        fun refreshFeed(delayTimeInSeconds: Long, hideLoadingScreen: Boolean = true)
        fun loadMoreFeedItems(lastShownItem: FeedItem?)
        fun likeFeed(position: Int, postId: Int)
        fun unlikeFeed(position: Int, postId: Int)
        fun deletePost(position: Int, item: MessageFeedItem)
        fun saveCachedFeed(feeds: List<FeedItem>)
    }
}
