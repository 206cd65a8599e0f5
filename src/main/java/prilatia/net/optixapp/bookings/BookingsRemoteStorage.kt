/*
 * Declares the booking calls made to the server, each returning an Rx Single or Flowable.
 * Cancelling and the three invitation replies take only a booking id and emit a Boolean.
 */
package prilatia.net.optixapp.bookings

import io.reactivex.Flowable
import io.reactivex.Single
import java.util.TimeZone
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.dataModels.BookingInfoWithUserInfo
import prilatia.net.optixapp.dataModels.MemberPlan
import prilatia.net.optixapp.dataModels.Resource

/** The bookings calls of the REST API. */
interface BookingsRemoteStorage {
    /**
     * The optional arguments have the same nullable types as BookingSpec's search fields, so a
     * spec's duration, capacity, amenities, price range, title and favorite filter can be passed
     * as they are.
     */
    fun getWorkspacesAvailability(organizationId: Int, venueId: Int, bookingType: String, fromInSeconds: Int, toInSeconds: Int,
                                  durationInSeconds: Int?, capacity: Int?, groupId: Int?, wsId: Int?, amenities: ArrayList<Int>?,
                                  lowHourlyPrice: Int?, highHourlyPrice: Int?, searchTitle: String?,
                                  onlyFavorite: Boolean?): Single<List<ResourceAvailability>>

    fun cancelBooking(bookingId: Int): Single<Boolean>

    /**
     * The result is a Flowable, so a single call can emit several MemberPlan values.
     */
    fun getBestMemberPlans(resource: Resource, checkinTime: Int, checkoutTime: Int, plans: ArrayList<MemberPlan>, multiplier: Int): Flowable<MemberPlan>

    fun getBookingsForWorkspace(workspaceId: Int, timestampInSeconds: Int, timeZone: TimeZone): Single<List<BookingInfoWithUserInfo>>

    fun acceptBookingInvitation(bookingId: Int): Single<Boolean>

    fun declineBookingInvitation(bookingId: Int): Single<Boolean>

    fun maybeBookingInvitation(bookingId: Int): Single<Boolean>
}
