/*
 * Declares the two halves of the booking scheduler screen. The ViewModel side takes the user's
 * actions: loading a workspace's schedule from a start time, asking a non-specific resource's
 * availability by its number, and validating or creating a booking for a check-in and check-out
 * time. The View side takes what comes back: the scheduler's bounds and limits, the resource
 * pager, time slots, warnings, progress, and the outcome or error of validation and creation.
 */
package prilatia.net.optixapp.bookings.activity

import java.util.TimeZone
import prilatia.net.optixapp.bookings.model.BookingCosts
import prilatia.net.optixapp.bookings.model.BookingPaymentMethod
import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.SchedulerItemInfo
import prilatia.net.optixapp.type.TimeUnit
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.widgets.WarningMessageLayout

/** The booking scheduler: a resource's day, as a time line or as time slots, and booking a time of it. */
interface BookingSchedulerLifecycle {

    /**
     * Implemented by the screen; each call sets up or updates one part of it, or reports an
     * outcome or an error.
     */
    interface View : Lifecycle.View {
        /** Times in epoch seconds, booking lengths in minutes. */
        fun initiateScheduler(startTime: Int, endTime: Int, startTimeError: Boolean, minimumBooking: Int, maximumBooking: Int,
                              minAdvanceBooking: Int, maxAdvanceBooking: Int, minAdvanceBookingUnit: TimeUnit,
                              maxAdvanceBookingUnit: TimeUnit, availableAllDay: Boolean, showRoomBookingButton: Boolean)

        fun initiateResourceViewPager(resource: ResourceAvailability, resources: List<ResourceAvailability>?)

        fun showMultiBookingButton(resourceCount: Int)

        fun showRefreshing(refreshing: Boolean, fullScreen: Boolean)

        fun hideSchedulerWarning()

        fun initiateTimeSlot(timeSlots: List<ResourceAvailability.Times>, filteredStartTime: Int, filteredEndTime: Int)

        /** The day's blocks between two minutes of the day. */
        fun showAvailableTimeSlotsForBooking(startMinute: Int, endMinute: Int, timeZone: TimeZone, items: List<SchedulerItemInfo>)

        fun updateBookNowButton(quantity: Int)

        fun onRoomBookingValidated(bookingSpecId: Int)

        fun onBookingValidationError(throwable: Throwable, creating: Boolean)

        /**
         * Gets the same check-in and check-out pair the ViewModel's validate and create methods
         * take, with the costs and payment method to show; the payment method may be absent.
         */
        fun showCreateBookingDialog(checkInTimestamp: Int, checkOutTimestamp: Int, costs: BookingCosts, paymentMethod: BookingPaymentMethod?)

        fun onBookingCreated(booking: BookingInfo)

        fun showSchedulerWarning(type: WarningMessageLayout.MessageType, detail: String)

        fun onInitializationError(throwable: Throwable)

        fun showAvailabilityError(throwable: Throwable)
    }

    /**
     * Takes the user's actions; most of its methods return nothing, so their results reach the
     * screen through the View calls above.
     */
    interface ViewModel : Lifecycle.ViewModel {
        fun changeWorkspaceScheduleStartTime(selectedStartTime: Int)

        fun loadScheduleForWorkspace(selectedStartTime: Int)

        fun getNonSpecificResourceQuantity(): Int

        fun getNonSpecificResourceAvailability(selectedStartTime: Int, resourceNumber: Int)

        fun validateRoomBooking(checkInTimestamp: Int, checkOutTimeStamp: Int)

        fun createRoomBooking(checkInTimestamp: Int, checkOutTimeStamp: Int)

        fun createBooking(checkInTimestamp: Int, checkOutTimeStamp: Int, cost: BookingCosts)

        fun getTimeZone(): TimeZone
    }
}
