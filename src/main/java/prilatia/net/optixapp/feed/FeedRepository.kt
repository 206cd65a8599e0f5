/*
 * Fronts feed posts, likes and comments. Remote calls go through a FeedAPI built here from
 * Retrofit and AuthManager, while the per-location cached list lives in FeedMemoryCache. getFeeds
 * never reads that cache, so a caller must store a list with saveCachedFeeds before getCachedFeeds
 * can return it. Some calls apply withDefaultThreading or onNewThread. The post-creation, deletion
 * and comment calls return their Singles without added scheduling, so the subscriber picks the
 * threads.
 */
package prilatia.net.optixapp.feed

import io.reactivex.Flowable
import io.reactivex.Single

import retrofit2.Retrofit

import prilatia.net.optixapp.feed.model.FeedComment
import prilatia.net.optixapp.feed.model.FeedItem
import prilatia.net.optixapp.feed.model.FooterFeedItem
import prilatia.net.optixapp.feed.model.LikedResponse
import prilatia.net.optixapp.feed.model.LikedUser
import prilatia.net.optixapp.feed.model.MessageFeedItem
import prilatia.net.optixapp.user.AuthManager
import prilatia.net.optixapp.utilities.rx.onNewThread
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueManager

/**
 * Repository that handles feed posts, likes and comments.
 */

class FeedRepository(
    retrofit: Retrofit,
    authManager: AuthManager,
    private val venueManager: VenueManager,
    private val memoryCache: FeedMemoryCache
) {
    /**
     * Built internally rather than injected, and held only as its FeedRemoteStorage type.
     */
    private val feedAPI: FeedRemoteStorage = FeedAPI(authManager, retrofit)

    fun getFeed(postId: Int): Single<FeedItem> {
        return feedAPI.getFeed(postId)
            .withDefaultThreading()
    }

    /**
     * An empty server page becomes a one-element list holding a FooterFeedItem, so subscribers
     * never receive an empty list from this call.
     */
    fun getFeeds(locationId: Int, lastItemTimestamp: Int? = null, limit: Int = 20): Flowable<List<FeedItem>> {
        return feedAPI.getFeeds(locationId, lastItemTimestamp, limit)
            .map { if (it.isEmpty()) arrayListOf(FooterFeedItem()) else it }
            .toFlowable()
            .onNewThread()
    }

    /**
     * The cache write happens at call time, before anyone subscribes. The Flowable just re-emits
     * the same list.
     */
    fun saveCachedFeeds(locationId: Int, items: List<FeedItem>): Flowable<List<FeedItem>> {
        memoryCache.putCachedFeeds(locationId, items)
        return Flowable.just(items)
    }

    /**
     * When nothing valid is cached, the empty Maybe turns into a Flowable that completes without
     * emitting.
     */
    fun getCachedFeeds(locationId: Int): Flowable<List<FeedItem>> =
        memoryCache.getCachedFeeds(locationId).toFlowable()

    fun clearFeedCache() {
        memoryCache.clearCache()
    }

    fun getLikes(postId: Int): Single<List<LikedUser>> {
        // The venue id is read when this method is called, not when the Single is subscribed.
        return feedAPI.getLikes(venueManager.venueId, postId).onNewThread()
    }

    fun likeFeed(postId: Int): Single<LikedResponse> {
        return feedAPI.likeFeed(postId).withDefaultThreading()
    }

    fun unlikeFeed(postId: Int): Single<LikedResponse> {
        return feedAPI.unlikeFeed(postId).withDefaultThreading()
    }

    fun createPost(message: String, locationIds: IntArray?, photo: String?): Single<FeedItem> {
        return feedAPI.createPost(venueManager.venueId, message, locationIds, photo)
    }

    fun deletePost(item: MessageFeedItem): Single<Boolean> {
        return feedAPI.deletePost(item.postId)
    }

    fun listComments(
        postId: Int,
        timeStamp: Int,
        limit: Int,
        fetchLatest: Boolean = false
    ): Single<List<FeedComment>> {
        // fetchLatest defaults to false and is passed through unchanged.
        return feedAPI.listComments(postId, timeStamp, limit, fetchLatest)
    }

    fun createComment(postId: Int, message: String): Single<FeedComment> {
        return feedAPI.createComment(postId, message)
    }

    fun deleteComment(commentId: Int): Single<Boolean> {
        return feedAPI.deleteComment(commentId)
    }
}
