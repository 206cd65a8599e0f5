/*
 * Each save has a matching read under the same key: bookings by category, the active bookings, and
 * resource availability by the searched spec. Invalidate calls exist for the active bookings and
 * for memory.
 */
package prilatia.net.optixapp.bookings

import io.reactivex.Flowable
import prilatia.net.optixapp.api.APIBookingService
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.dataModels.BookingInfo

/** Bookings and availability kept on the device; a read emits nothing when there is no fresh entry. */
interface BookingLocalDataStore {
    fun getBookings(category: APIBookingService.MyBookingsCategory): Flowable<List<BookingInfo>>

    fun saveBookings(bookingInfos: List<BookingInfo>, category: APIBookingService.MyBookingsCategory)

    fun getActiveBookings(): Flowable<List<BookingInfo>>

    fun saveActiveBookings(bookingInfos: List<BookingInfo>)

    fun invalidateActiveBooking()

    /**
     * BookingSpec is a data class, so two specs with equal field values are equal and can stand
     * for the same search.
     */
    fun saveAvailableResources(spec: BookingPlanner.BookingSpec, availability: List<ResourceAvailability>)

    fun getResourceAvailability(spec: BookingPlanner.BookingSpec): Flowable<List<ResourceAvailability>>

    fun invalidateMemory()
}
