/*
 * Keeps the homepage section list for each location in a shared memory cache under a per-location
 * key, and serves it back only while the entry's isValid check passes for a one-minute window.
 */
package prilatia.net.optixapp.homepage.data

import io.reactivex.Maybe
import java.util.concurrent.TimeUnit
import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.persistence.MemoryCache
import prilatia.net.optixapp.utilities.TimeSource

class HomepageMemoryCache(
        private val cache: MemoryCache,
        private val timeSource: TimeSource
): HomepageLocalStorage {



    /**
     * A stale entry and a missing one both come back as an empty Maybe, since filter drops a
     * failing entry, so callers cannot tell them apart.
     */
    override fun getGroups(locationId: Int): Maybe<List<Group>> {
        return cache.get<InMemoryHomepageGroups>("homepage_groups_$locationId")
                .filter { it.isValid(now, ONE_MINUTES) }
                .map { it.groups }
    }

    override fun putGroups(locationId: Int, groups: List<Group>) {
        // Each put replaces the entry for that location and stamps it with the current time,
        // restarting its one-minute window.
        val cache = InMemoryHomepageGroups(groups, now)
        this.cache.put("homepage_groups_$locationId", cache)
    }

    companion object {
        private val FIVE_MINUTES = TimeUnit.MINUTES.toMillis(5)
        private val ONE_MINUTES = TimeUnit.MINUTES.toMillis(1L)
    }

    /**
     * The timestamp is passed to TimelyObject, whose isValid receives the current time at read.
     */
    data class InMemoryHomepageGroups(val groups: List<Group>, val timestamp: Long): MemoryCache.TimelyObject(timestamp)

    /**
     * Read from the time source on every access, not fixed at construction.
     */
    private val now: Long get() = timeSource.currentTimeMillis()
}
