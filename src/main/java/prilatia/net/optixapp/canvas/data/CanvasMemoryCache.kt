/*
 * Keeps the canvas list in a shared MemoryCache under one fixed key, together with the time it was
 * stored. getCanvases reads that entry back and keeps it only if isValid passes for the current
 * time and a 30-day window, so a stale entry yields an empty Maybe.
 */
package prilatia.net.optixapp.canvas.data

import io.reactivex.Maybe
import java.util.concurrent.TimeUnit
import prilatia.net.optixapp.CanvasInfoQuery
import prilatia.net.optixapp.persistence.MemoryCache
import prilatia.net.optixapp.utilities.TimeSource

class CanvasMemoryCache(
        private val cache: MemoryCache,
        private val timeSource: TimeSource
) {
    fun getCanvases(): Maybe<List<CanvasInfoQuery.AppCanvase>> =
            cache.get<InMemoryCanvases>(CACHED_CANVASES_KEY)
                    .filter { it.isValid(now(), ONE_MONTH) }
                    .map { it.canvases }

    fun putCanvases(canvases: List<CanvasInfoQuery.AppCanvase>) {
        // Stamps the list with the time of the put, and getCanvases later checks that time.
        cache.put(CACHED_CANVASES_KEY, InMemoryCanvases(canvases, now()))
    }

    data class InMemoryCanvases(val canvases: List<CanvasInfoQuery.AppCanvase>, val timestamp: Long): MemoryCache.TimelyObject(timestamp)

    private fun now() = timeSource.currentTimeMillis()

    companion object {
        private const val CACHED_CANVASES_KEY = "canvases_list"
        /**
         * 30 days in milliseconds, which is 2,592,000,000.
         */
        private val ONE_MONTH = TimeUnit.DAYS.toMillis(30)
    }
}
