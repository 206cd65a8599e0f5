/*
 * Keeps booking lists and resource availability in a shared MemoryCache, stamping each saved entry
 * with the current time from TimeSource. On each read, the stored entry is checked with
 * TimelyObject.isValid against a one-minute window. A missing or stale entry gives a stream that
 * emits nothing, so callers can turn to another source.
 */
package prilatia.net.optixapp.bookings

import io.reactivex.Flowable

import java.util.concurrent.TimeUnit

import prilatia.net.optixapp.api.APIBookingService
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.persistence.MemoryCache
import prilatia.net.optixapp.utilities.TimeSource

class BookingInMemoryCache(private val memory: MemoryCache, private val timeSource: TimeSource) : BookingLocalDataStore {
    companion object {
        /**
         * Freshness window in milliseconds, passed with the saved timestamp to isValid.
         */
        private val ONE_MINUTE = TimeUnit.MINUTES.toMillis(1)
    }

    private fun getNow(): Long = timeSource.currentTimeMillis()

    override fun getBookings(category: APIBookingService.MyBookingsCategory): Flowable<List<BookingInfo>> {
        // The category's string form is the key; active bookings use the fixed "active" key
        // instead.
        return memory.get<InMemoryBookings>("$category")
            .filter { x -> x.isValid(getNow(), ONE_MINUTE) }
            .map { x -> x.list }
            .toFlowable()
    }

    override fun saveBookings(bookingInfos: List<BookingInfo>, category: APIBookingService.MyBookingsCategory) {
        memory.put("$category", InMemoryBookings(bookingInfos, getNow()))
    }

    override fun getActiveBookings(): Flowable<List<BookingInfo>> {
        return memory.get<InMemoryBookings>("active")
            .filter { x -> x.isValid(getNow(), ONE_MINUTE) }
            .map { x -> x.list }
            .toFlowable()
    }

    override fun saveActiveBookings(bookingInfos: List<BookingInfo>) {
        memory.put("active", InMemoryBookings(bookingInfos, getNow()))
    }

    override fun invalidateActiveBooking() {
        // After removal, getActiveBookings emits nothing until saveActiveBookings stores a list
        // again.
        memory.remove("active")
    }

    override fun saveAvailableResources(spec: BookingPlanner.BookingSpec, availability: List<ResourceAvailability>) {
        // The key is the hash of the spec's string form, so specs with equal toString output share
        // one entry, and getResourceAvailability must build its key the same way.
        memory.put(spec.toString().hashCode().toString(), InMemoryResourceAvailability(availability, getNow()))
    }


    override fun getResourceAvailability(spec: BookingPlanner.BookingSpec): Flowable<List<ResourceAvailability>> {
        return memory.get<InMemoryResourceAvailability>(spec.toString().hashCode().toString())
            .filter { x -> x.isValid(getNow(), ONE_MINUTE) }
            .map { x -> x.list }
            .toFlowable()
    }

    override fun invalidateMemory() {
        memory.invalidate()
    }

    /**
     * Wrapper that hands the save time to TimelyObject for the validity check.
     */
    data class InMemoryResourceAvailability(
        val list: List<ResourceAvailability>,
        val timestamp: Long
    ) : MemoryCache.TimelyObject(timestamp)

    data class InMemoryBookings(
        val list: List<BookingInfo>,
        val timestamp: Long
    ) : MemoryCache.TimelyObject(timestamp)
}
