/*
 * Keeps feed lists in a MemoryCache, each stored with the time it was written, and returns them
 * only while InMemoryFeed.isValid accepts that stamp against the current time and a five-minute
 * window. Two key families are used: paged feeds keyed by location, last item timestamp and limit,
 * and one cached feed per location.
 */
package prilatia.net.optixapp.feed

import io.reactivex.Maybe

import java.util.concurrent.TimeUnit

import prilatia.net.optixapp.feed.model.FeedItem
import prilatia.net.optixapp.persistence.MemoryCache
import prilatia.net.optixapp.utilities.TimeSource

class FeedMemoryCache(
    private val cache: MemoryCache,
    private val timeSource: TimeSource
) : FeedLocalStorage {

    /**
     * Read again on every access, so reads check freshness when the filter runs and writes stamp
     * the time of the put.
     */
    private val now: Long
        get() = timeSource.currentTimeMillis()

    /**
     * Returns [Maybe.empty] when value or timestamp are not present in cache.
     */
    override fun getFeeds(locationId: Int, lastItemTimestamp: Long?, limit: Int): Maybe<List<FeedItem>> {
        // Must match the key built in putFeeds. Example: location 7, null timestamp, limit 20
        // gives "feed_7_null_20", which differs from any real page's key.
        val key = "feed_${locationId}_${lastItemTimestamp}_$limit"
        return cache.get<InMemoryFeed>(key)
            .filter { it.isValid(now, FIVE_MINUTES) }
            .map { it.items }
    }

    override fun putFeeds(locationId: Int, lastItemTimestamp: Long?, limit: Int, items: List<FeedItem>) {
        val key = "feed_${locationId}_${lastItemTimestamp}_$limit"
        val feed = InMemoryFeed(items, timestamp = now)
        cache.put(key, feed)
    }

    override fun getCachedFeeds(locationId: Int): Maybe<List<FeedItem>> {
        // The "cached_" prefix keeps these keys apart from the paged "feed_" keys of the same
        // location.
        val key = "cached_feed_$locationId"
        return cache.get<InMemoryFeed>(key)
            .filter { it.isValid(now, FIVE_MINUTES) }
            .map { it.items }
    }

    override fun putCachedFeeds(locationId: Int, items: List<FeedItem>) {
        val key = "cached_feed_$locationId"
        val feed = InMemoryFeed(items, timestamp = now)
        cache.put(key, feed)
    }

    override fun clearCache() {
        cache.invalidate()
    }

    /**
     * The timestamp is also handed to TimelyObject, which the validity check in the getters reads.
     */
    data class InMemoryFeed(val items: List<FeedItem>, val timestamp: Long) : MemoryCache.TimelyObject(timestamp)

    companion object {
        private val FIVE_MINUTES = TimeUnit.MINUTES.toMillis(5)
    }
}
