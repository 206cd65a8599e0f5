/*
 * Contract between the booking detail screen and its view model: the view model drives the screen
 * through View, and the screen forwards cancelling and invitation answers back.
 */
package prilatia.net.optixapp.bookings.activity

import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.type.InviteeStatus
import prilatia.net.optixapp.utilities.Lifecycle

interface BookingDetailLifecycle {
    interface View : Lifecycle.View {
        fun showParticipants(bookingInfo: BookingInfo)
        fun showSkypeMeetingLayout(bookingInfo: BookingInfo)
        fun showRefreshing(refreshing: Boolean, fullScreen: Boolean)
        fun onBookingCancelled(message: String)
        /**
         * BookingDetailActivity replaces the empty default detail with a generic message.
         */
        fun showError(t: Throwable, detail: String = "")
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun cancelBooking(changeMultipleBooking: Boolean)
        fun changeBookingInvitation(status: InviteeStatus)
    }
}
