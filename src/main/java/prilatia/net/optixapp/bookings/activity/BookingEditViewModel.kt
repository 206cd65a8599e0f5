/*
 * Holds one booking taken from the intent and an editable copy of its title, notes, invitees,
 * recurrence and new start and end times, which the view changes through the setters. The update,
 * cancel, validate and edit-time actions each start a repository request, observe it on the main
 * thread, add it to one shared disposable and report progress, errors and results to the attached
 * view. The duration sent with update and validate requests comes from the new start and end
 * times. After a successful save or cancel, the action name is kept so the view can read why it
 * closed. Results reach the view only while it is attached, because detaching clears every pending
 * subscription.
 */
package prilatia.net.optixapp.bookings.activity

import android.content.Intent

import io.reactivex.disposables.CompositeDisposable

import java.util.ArrayList
import java.util.TimeZone
import java.util.concurrent.TimeUnit

import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.model.BookingRecurrence
import prilatia.net.optixapp.dataModels.BookingCost
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.dataModels.Participant
import prilatia.net.optixapp.dataModels.exceptions.ApiRequestException
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.TimeSource
import prilatia.net.optixapp.utilities.analytics.AmplitudeAnalytics
import prilatia.net.optixapp.utilities.emptyAsNull
import prilatia.net.optixapp.utilities.getParcelableOrThrow
import prilatia.net.optixapp.utilities.rx.logErrors
import prilatia.net.optixapp.utilities.rx.observeOnMain
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/**
 * A [BookingEditLifecycle.ViewModel] that provides access to resources necessary for
 * Booking modification (i.e. requests to cancel, update & validate bookings).
 *
 * @property[bookingInfo]: The constant booking info pertaining the current booking.
 * @property[changeMultipleBooking]: Whether the booking is changing recurring booking or all booking in a series.
 * @property[activityDismissionTriggeredBy]: The action that closed the activity.
 * @property[bookingTitle]: The title of the edited booking
 * @property[bookingNotes]: The notes of the edited booking
 * @property[currentParticipants]: The invitees of the edited booking
 * @property[bookingRecurrence]: A null instance indicates that Booking.Recurrence is not applicable.
 *
 */
class BookingEditViewModel(intent: Intent?,
                           private val app: PrilatiaApplication,
                           private val timeSource: TimeSource,
                           private val bookingsRepository: BookingsRepository,
                           private val venueRepository: VenueRepository
) : BookingEditLifecycle.ViewModel {

    /**
     * Collects every request subscription. Clearing it on detach stops pending callbacks, and the
     * same instance still accepts new requests later.
     */
    private val disposable = CompositeDisposable()

    // region: Constant booking
    private val bookingInfo: BookingInfo = intent.getParcelableOrThrow("bookingInfo")
    /**
     * A null intent or a missing extra both give false, which limits changes to this booking
     * alone.
     */
    private val changeMultipleBooking = intent?.getBooleanExtra("changeMultipleBooking", false)?:false
    // endregion

    // region: Edited booking
    private var bookingTitle: String? = bookingInfo.bookingTitle?.emptyAsNull()
    /**
     * A null note stays null here, and getBookingNotes turns it back into "".
     */
    private var bookingNotes: String? = bookingInfo.notes?.emptyAsNull()
    /**
     * A new list holding the same participants, so adding or removing invitees leaves the list in
     * bookingInfo unchanged.
     */
    private var currentParticipants: ArrayList<Participant>? = ArrayList<Participant>().apply {addAll(bookingInfo.participants)}
    private var bookingRecurrence: BookingRecurrence? = bookingInfo.recurrence

    /**
     * Start and end stay null until the view sets them, so update and validate requests can send a
     * null start and a null duration.
     */
    private var newSelectedStartTime: Int? = null
    private var newSelectedEndTime: Int? = null
    /**
     * Stays null until a validation succeeds, then holds the first cost from that response.
     */
    private var newValidatedCost: BookingCost? = null
    // endregion

    private var activityDismissionTriggeredBy: String? = null

    /**
     * Resolved once, at construction, from the booking's location. The edit-time action uses it to
     * build its calendar.
     */
    private val timeZone: TimeZone = AppUtil.getVenueLocationTimezone(app, VenueLocation.getVenueLocation(bookingInfo.locationId))


    /** The duration (in seconds) of the booking. Null if either new start or end time is null. */
    private fun getDurationInSeconds() = if (newSelectedStartTime != null && newSelectedEndTime != null)
        /**
         * Example: a start of 36000 and an end of 39600 give 3600 seconds. If either value is
         * null, the result is null.
         */
        newSelectedEndTime!! - newSelectedStartTime!!
    else
        null


    // / --- Life BookingEditLifecycle.ViewModel Life cycle ----------- / //
    // region: Life cycle

    private var view: BookingEditLifecycle.View? = null
    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws if the callback is not a BookingEditLifecycle.View.
        view = callback as BookingEditLifecycle.View
        view?.enableTitleEditing(true)
        // Invitees can be edited only when the booking allows them, while title and notes are
        // always editable.
        view?.enableParticipantsEditing(bookingInfo.allowInvitee)
        view?.enableNotesEditing(true)
    }

    override fun onViewDetached() {
        // Disposes in-flight requests first, so their callbacks cannot call a view that is being
        // released.
        disposable.clear()
        view = null
    }
    // endregion

    override fun getParticipantInParticipantArray(participantArrayList: ArrayList<Participant>, m_participant: Participant): Participant? {
        // Matches on userId only and returns the list's own element, not the argument. Returns
        // null when no entry matches.
        for (participant in participantArrayList)
            if (participant.userId == m_participant.userId)
                return participant
        return null
    }

    /**
     * Removes every entry with the same userId, not just the first one.
     */
    override fun removeParticipantIfExistsInArrayList(participantArrayList: ArrayList<Participant>, m_participant: Participant) {
        val iterator = participantArrayList.iterator()
        while (iterator.hasNext())
            // Removing through the iterator lets the list shrink during the loop without a
            // concurrent modification error.
            if (iterator.next().userId == m_participant.userId)
                iterator.remove()
    }

    /**
     * Extract email from a list participant.
     * @param participants list of participant from which emails will be extracted.
     * @return list of email.
     */
    private fun getEmailsFromParticipants(participants: ArrayList<Participant>): ArrayList<String> {
        // Keeps participant order and any duplicate emails.
        val emails = ArrayList<String>()
        for (participant in participants)
            emails.add(participant.email)
        return emails
    }

    override fun setBookingRecurrence(bookingRecurrence: BookingRecurrence?) {
        // Passing null marks recurrence as not applicable for later update and validate requests.
        this.bookingRecurrence = bookingRecurrence
    }

    override fun getBookingRecurrence(): BookingRecurrence? = bookingRecurrence

    override fun getChangeMultipleBooking() = changeMultipleBooking

    /**
     * Performs an update
     *
     * This method asks the repository to update the booking.
     * When done, the view will be triggered to show the result (or error).
     * Upon successful update, caller should access {@link #getNewSelectedStartTime()},
     * {@link #getNewSelectedEndTime()}, {@link #getBookingTitle()}, {@link #getBookingNotes()}
     * and {@link #getCurrentParticipants()} as it represents the new booking info.
     *
     */
    override fun updateRoomBooking() {
        AmplitudeAnalytics.trackEvent(app, "Booking Edit - Updating")
        // Invitees go to the server as emails. getCurrentParticipants never returns null, so an
        // empty list is sent when there are none.
        disposable.add(observeOnMain(bookingsRepository.updateBooking(
                bookingInfo.organizationId,
                newSelectedStartTime,
                bookingInfo.bookingId,
                getDurationInSeconds(),
                bookingTitle,
                bookingNotes,
                getEmailsFromParticipants(getCurrentParticipants()),
                bookingRecurrence,
                changeMultipleBooking))
                .subscribe(
                        { _ ->
                            AmplitudeAnalytics.trackEvent(app, "Booking Edit - Update success")
                            // Kept for getActivityDismissionTriggeredBy, so the screen can tell a
                            // save from a cancel.
                            activityDismissionTriggeredBy = "save"
                            // The second flag is true on success and false on failure, in every
                            // handler of this class.
                            view?.showRefreshing(false, true)
                            view?.enableButtons(true)
                        },
                        { error ->
                            view?.showRefreshing(false, false)
                            view?.enableButtons(true)
                            // For other error types, the handler only resets the refreshing state
                            // and the buttons. No message is shown.
                            if (error is ApiRequestException) {
                                AmplitudeAnalytics.trackError(app, "Booking Edit - Update failed",
                                        error.code,
                                        error.errorMessage,
                                        error.detail)
                                view?.showError(error.code, error.errorMessage, error.detail, error.extraInfo)
                            }
                        }
                ))
    }

    override fun cancelRoomBooking() {

        // check booking if it has already ended
        if(bookingInfo.checkoutTime <= timeSource.currentTimeSeconds()) {
            // The check runs before any request. A checkout time equal to the current second
            // already counts as ended, for example 1000 against 1000.
            view?.showBookingAlreadyEndedDialog()
            return
        }

        // Buttons stay disabled until either handler re-enables them, which blocks a second cancel
        // while one is in flight.
        view?.showRefreshing(true, true)
        view?.enableButtons(false)

        // When changeMultipleBooking is true, the repository receives the series flag along with
        // the whole booking.
        disposable.add(observeOnMain(bookingsRepository.cancelBooking(bookingInfo, changeMultipleBooking))
                .subscribe({ _ ->
                    activityDismissionTriggeredBy = "cancel"
                    view?.showRefreshing(false, true)
                    view?.enableButtons(true)
                }, { errorThrowable ->
                    view?.showRefreshing(false, false)
                    view?.enableButtons(true)
                    if (errorThrowable is ApiRequestException) {
                        view?.showError(errorThrowable.code, errorThrowable.errorMessage, errorThrowable.detail, errorThrowable.extraInfo)
                    }
                }))
    }


    /**
     * Sends only the new start, the duration, the recurrence and the series flag for this booking.
     * The other arguments are fixed as null or false.
     */
    override fun validateBooking() {
        view?.showRefreshing(true, false)
        disposable.add(observeOnMain(bookingsRepository.validateBooking(
                bookingInfo.organizationId,
                null,
                null,
                newSelectedStartTime,
                bookingInfo.bookingId,
                getDurationInSeconds(),
                null,
                bookingRecurrence,
                changeMultipleBooking,
                false))
                .logErrors()
                .subscribe(
                        { bookingCosts ->
                            view?.showRefreshing(false, false)
                            // keep the first cost from the response
                            newValidatedCost = bookingCosts.first()
                            // The response's recurrence data and recurrence error fill the
                            // recurring-booking row.
                            view?.setupRecurringBookingRow(true, bookingCosts.recurrence, bookingCosts.recurrenceError)
                        },
                        { error ->
                            view?.showRefreshing(false, false)
                            // Errors are logged before this point. Only API errors are tracked and
                            // shown, and every error hides the refreshing state.
                            if (error is ApiRequestException) {
                                AmplitudeAnalytics.trackError(app, "Booking Edit - Validate failed",
                                        error.code,
                                        error.errorMessage,
                                        error.detail)
                                view?.showError(error.code, error.errorMessage, error.detail, error.extraInfo)
                            }
                        }))

    }

    override fun onEditBookingTimeClicked() {
        val calendar = AppUtil.getCalendarInstance(app, bookingInfo.checkinTime, 1440, timeZone)
        val newSelectedStartTime = TimeUnit.MILLISECONDS.toSeconds(calendar.timeInMillis)

        view?.showRefreshing(true, false)
        // Loads the booking's resource from the server by its wsId, because the scheduler data
        // needs that resource.
        disposable.add(observeOnMain(venueRepository.getResourceFromServer(bookingInfo.wsId))
                .subscribe(
                        { resourceOptional ->
                            view?.showRefreshing(false, false)
                            val resource = resourceOptional.get()
                            // If the optional holds nothing, the refreshing state is hidden and no
                            // scheduler opens.
                            if (resource != null) {
                                // Scheduler data is built from the unchanged booking and the
                                // fetched resource.
                                val data = bookingsRepository.planner.bookingSpec(app, bookingInfo, resource)
                                view?.openBookingScheduler(data)
                            }
                        },
                        { error ->
                            view?.showRefreshing(false, false)

                            // Only API errors reach the view, so other failures end silently after
                            // the refreshing state is hidden.
                            if (error is ApiRequestException) {
                                view?.showError(error.code, error.errorMessage, error.detail, error.extraInfo)
                            }
                        }
                ))

    }


    // region: Getters

    override fun getBookingInfo() = bookingInfo

    /**
     * Always returns 0.
     */
    override fun getBookingSpecId() = 0

    /**
     * Null until a validation succeeds.
     */
    override fun getNewValidatedCost() = newValidatedCost

    override fun getTimeZone() = timeZone

    /**
     * Turns a null title into "", so callers never receive null.
     */
    override fun getBookingTitle() = bookingTitle ?:""

    override fun getBookingNotes() = bookingNotes ?:""

    /**
     * A fresh empty list is returned if the field is null, but nothing here assigns it null.
     */
    override fun getCurrentParticipants() = currentParticipants ?: ArrayList<Participant>()

    override fun getNewSelectedStartTime() = newSelectedStartTime

    override fun getNewSelectedEndTime() = newSelectedEndTime

    override fun getActivityDismissionTriggeredBy() = activityDismissionTriggeredBy


    // region: Setters

    override fun setBookingTitle(bookingTitle: String) {
        this.bookingTitle = bookingTitle
    }

    override fun setBookingNotes(bookingNotes: String) {
        this.bookingNotes = bookingNotes
    }

    override fun setCurrentParticipants(participants: ArrayList<Participant>) {
        // Copies into a new list, so later changes to the caller's list do not alter the edit.
        currentParticipants = ArrayList<Participant>()
        currentParticipants!!.addAll(participants)
    }

    /**
     * Start and end are stored separately with no ordering check. The duration is their difference
     * at request time.
     */
    override fun setNewSelectedStartTime(newSelectedStartTime: Int) {
        this.newSelectedStartTime = newSelectedStartTime
    }

    override fun setNewSelectedEndTime(newSelectedEndTime: Int) {
        this.newSelectedEndTime = newSelectedEndTime
    }

    // endregion
}
