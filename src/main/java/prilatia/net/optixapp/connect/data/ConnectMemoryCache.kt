/*
 * Keeps the connect home groups in the shared MemoryCache, one entry per location, under a key
 * built from the location id.
 */
package prilatia.net.optixapp.connect.data

import io.reactivex.Maybe
import prilatia.net.optixapp.homepage.model.Group
import prilatia.net.optixapp.persistence.MemoryCache

/** The connect home groups last fetched for each location. */
class ConnectMemoryCache(private val cache: MemoryCache) {

    fun getConnectGroups(locationId: Int): Maybe<List<Group>> = cache.get(key(locationId))

    fun insertConnectGroups(locationId: Int, groups: List<Group>) {
        cache.put(key(locationId), groups)
    }

    /**
     * Location 12 gives the key "connect_groups_12", so different ids never share an entry.
     */
    private fun key(locationId: Int) = "connect_groups_$locationId"
}
