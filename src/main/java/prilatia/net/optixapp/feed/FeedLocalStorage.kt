/*
 * Stores the feed on the device by location: pages keyed by timestamp and limit, plus one cached
 * list per location. Reads return a Maybe, so a read can end without a list.
 */
package prilatia.net.optixapp.feed

import io.reactivex.Maybe
import prilatia.net.optixapp.feed.model.FeedItem

interface FeedLocalStorage {
    fun getFeeds(locationId: Int, lastItemTimestamp: Long?, limit: Int): Maybe<List<FeedItem>>
    fun putFeeds(locationId: Int, lastItemTimestamp: Long?, limit: Int, items: List<FeedItem>)
    fun getCachedFeeds(locationId: Int): Maybe<List<FeedItem>>
    fun putCachedFeeds(locationId: Int, items: List<FeedItem>)
    fun clearCache()
}
