/*
 * Contract between the booking edit screen and its view model. The view model holds the edited
 * title, notes, participants, recurrence and new times, and the screen reads and writes them
 * through its getters and setters. The view lets the view model switch editing on or off, report
 * errors, and open the scheduler.
 */
package prilatia.net.optixapp.bookings.activity

import java.util.TimeZone
import prilatia.net.optixapp.bookings.model.BookingRecurrence
import prilatia.net.optixapp.bookings.model.RecurrenceConflictItem
import prilatia.net.optixapp.dataModels.BookingCost
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.Participant
import prilatia.net.optixapp.utilities.Lifecycle

interface BookingEditLifecycle {
    interface View : Lifecycle.View {
        fun enableTitleEditing(enabled: Boolean)
        fun enableParticipantsEditing(enabled: Boolean)
        fun enableNotesEditing(enabled: Boolean)
        fun showRefreshing(refreshing: Boolean, finished: Boolean)
        fun enableButtons(enabled: Boolean)
        fun showError(code: Int, message: String, detail: String, extraInfo: HashMap<String, String>)
        fun showBookingAlreadyEndedDialog()
        fun setupRecurringBookingRow(enabled: Boolean, recurrence: BookingRecurrence?, conflicts: List<RecurrenceConflictItem>?)
        fun openBookingScheduler(bookingSpecId: Int)
    }

    interface ViewModel : Lifecycle.ViewModel {
        /**
         * Returns the matching entry, or null when the list has none.
         */
        fun getParticipantInParticipantArray(participantArrayList: ArrayList<Participant>, m_participant: Participant): Participant?
        fun removeParticipantIfExistsInArrayList(participantArrayList: ArrayList<Participant>, m_participant: Participant)
        fun setBookingRecurrence(bookingRecurrence: BookingRecurrence?)
        fun getBookingRecurrence(): BookingRecurrence?
        fun getChangeMultipleBooking(): Boolean
        fun updateRoomBooking()
        fun cancelRoomBooking()
        fun validateBooking()
        /**
         * Called when the time row is tapped; the view opens the scheduler through
         * openBookingScheduler with a spec id.
         */
        fun onEditBookingTimeClicked()
        fun getBookingInfo(): BookingInfo
        fun getBookingSpecId(): Int
        fun getNewValidatedCost(): BookingCost?
        fun getTimeZone(): TimeZone
        fun getBookingTitle(): String
        fun getBookingNotes(): String
        fun getCurrentParticipants(): ArrayList<Participant>
        /**
         * The edit screen sets both new times after the scheduler returns, start before end, then
         * calls validateBooking.
         */
        fun getNewSelectedStartTime(): Int?
        fun getNewSelectedEndTime(): Int?
        fun getActivityDismissionTriggeredBy(): String?
        fun setBookingTitle(bookingTitle: String)
        fun setBookingNotes(bookingNotes: String)
        fun setCurrentParticipants(participants: ArrayList<Participant>)
        fun setNewSelectedStartTime(newSelectedStartTime: Int)
        fun setNewSelectedEndTime(newSelectedEndTime: Int)
    }
}
