/*
 * Declares the confirmation contract. The view model keeps the editable parts of the booking as
 * properties that the screen reads and writes, and the screen learns of its layout, validation,
 * progress, errors and the created booking through View calls.
 */
package prilatia.net.optixapp.bookings.activity.comfirmation

import prilatia.net.optixapp.bookings.activity.comfirmation.contacts.ContactItem
import prilatia.net.optixapp.bookings.model.BookingPaymentMethod
import prilatia.net.optixapp.bookings.model.BookingRecurrence
import prilatia.net.optixapp.bookings.model.RecurrenceConflictItem
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.dataModels.Allowance
import prilatia.net.optixapp.dataModels.BookingCost
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.utilities.Lifecycle

/** The last step of a new booking: what it costs and how it is paid, its title, notes and invitees, then the booking. */
interface ResourceBookingConfirmationLifeCycle {

    interface View : Lifecycle.View {
        fun buildLayout(resource: ResourceAvailability, workspaces: List<ResourceAvailability>?)
        fun initiateResourceViewPager(workspace: ResourceAvailability, workspaces: List<ResourceAvailability>?)
        fun onBookingValidated()
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun showError(throwable: Throwable)
        fun onBookingCreated(info: BookingInfo)
    }

    interface ViewModel : Lifecycle.ViewModel {
        val bookingSpecId: Int
        val resource: ResourceAvailability?
        var bookingRecurrence: BookingRecurrence?
        var bookingRecurrenceConflicts: List<RecurrenceConflictItem>?
        var bookingTitle: String?
        var bookingNotes: String?
        val currentInvitees: List<ContactItem>
        /**
         * The payment method that the next validation and the booking use.
         */
        val selectedBookingPaymentMethod: BookingPaymentMethod
        val availableAllowances: List<Allowance>

        fun getBookingConfirmationInfo(): BookingCost
        /**
         * The number of allowances the booking can be paid with.
         */
        fun plansCount(): Int
        fun clearCurrentInvitees()
        fun addToCurrentInvitees(contact: ContactItem)
        fun setSelectedPaymentMethod(paymentMethod: BookingPaymentMethod)
        fun validateBooking()
        /**
         * Books with what the screen has set; the flag is stored in the booking as its meeting
         * option.
         */
        fun createRoomBooking(createSkypeMeeting: Boolean)
    }
}
