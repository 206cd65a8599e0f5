/*
 * Edits one booking through a BookingEditViewModel built from the starting intent. onCreate fills
 * the fields from the view model before attaching it, and Save copies the typed title and notes
 * back into it just before updating. Removing an invitee edits the view model's participant list
 * and rebuilds the adapter. A time change round-trips through BookingSchedulerActivity: the
 * returned spec id is looked up in the repository's planner, the new times are stored, and the
 * booking is revalidated. showRefreshing doubles as the exit, setting the result once refreshing
 * stops and the view model reports what dismissed the screen.
 */
package prilatia.net.optixapp.bookings.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import javax.inject.Inject
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.adapters.BookingInviteesAdapter
import prilatia.net.optixapp.bookings.BookingsRepository
import prilatia.net.optixapp.bookings.model.BookingRecurrence
import prilatia.net.optixapp.bookings.model.RecurrenceConflictItem
import prilatia.net.optixapp.dataModels.BookingInfo
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.TimeSource
import prilatia.net.optixapp.venue.VenueRepository
import prilatia.net.optixapp.widgets.WrapContentListView

/**
 * Changes a booking: title, notes, invitees (removal) and time (picked in the scheduler, then
 * re-validated); saves it or cancels it. The result carries how the screen was closed.
 */
class BookingEditActivity : GenericActivity(), BookingEditLifecycle.View {

    @Inject lateinit var timeSource: TimeSource
    @Inject lateinit var venueRepository: VenueRepository
    @Inject lateinit var bookingsRepository: BookingsRepository

    private lateinit var viewModel: BookingEditLifecycle.ViewModel
    private lateinit var titleEditText: EditText
    private lateinit var notesEditText: EditText
    private lateinit var inviteesListView: WrapContentListView
    private lateinit var progressBar: View

    companion object {
        private const val SCHEDULER_REQUEST_CODE = 31

        /**
         * The booking goes under "bookingInfo", which is not the "booking" key the detail screen
         * uses.
         */
        @JvmStatic
        fun getStartingIntent(context: Context, booking: BookingInfo, changeMultipleBooking: Boolean): Intent =
                Intent(context, BookingEditActivity::class.java).putExtra("bookingInfo", booking)
                        .putExtra("changeMultipleBooking", changeMultipleBooking)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requireVenueInfo = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_edit)
        PrilatiaApplication.appComponent(this).inject(this)
        setupDefaultToolbar(R.string.activityBookingEdit_title)
        progressBar = findViewById(R.id.progressBar)
        titleEditText = findViewById(R.id.booking_edit_title)
        notesEditText = findViewById(R.id.booking_edit_notes)
        inviteesListView = findViewById(R.id.booking_edit_invitees_list)
        viewModel = BookingEditViewModel(intent, application as PrilatiaApplication, timeSource, bookingsRepository, venueRepository)
        // Filled from the view model before it is attached, so the fields hold its values from the
        // start.
        titleEditText.setText(viewModel.getBookingTitle())
        notesEditText.setText(viewModel.getBookingNotes())
        showTime(viewModel.getBookingInfo().checkinTime, viewModel.getBookingInfo().checkoutTime)
        showInvitees()
        // The row starts enabled with no conflicts; it stays hidden when the booking has no
        // recurrence.
        setupRecurringBookingRow(true, viewModel.getBookingRecurrence(), null)
        findViewById<View>(R.id.booking_edit_time).setOnClickListener { viewModel.onEditBookingTimeClicked() }
        findViewById<View>(R.id.booking_edit_save).setOnClickListener {
            // Title and notes reach the view model only here, so text typed but not saved is never
            // sent.
            viewModel.setBookingTitle(titleEditText.text.toString())
            viewModel.setBookingNotes(notesEditText.text.toString())
            showRefreshing(true, true)
            // Both buttons stay disabled until the view model enables them again, so repeated taps
            // cannot send a second update.
            enableButtons(false)
            viewModel.updateRoomBooking()
        }
        // Cancelling shows no progress or confirmation here; the view model's callbacks handle
        // what follows.
        findViewById<View>(R.id.booking_edit_cancel_booking).setOnClickListener { viewModel.cancelRoomBooking() }
        viewModel.onViewAttached(this)
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    private fun showTime(start: Int, end: Int) {
        val timeZone = viewModel.getTimeZone()
        findViewById<TextView>(R.id.booking_edit_time).text = AppUtil.dateStringDDDMMMDD(this, start, timeZone) + ", " +
                AppUtil.timeStringWithTimezone(this, start, timeZone) + " - " + AppUtil.timeStringWithTimezone(this, end, timeZone)
    }

    private fun showInvitees() {
        // The removal callback takes the current list, drops the participant if present, stores
        // the list back, and rebuilds the adapter so the list redraws.
        inviteesListView.adapter = BookingInviteesAdapter(this, { participant ->
            val participants = viewModel.getCurrentParticipants()
            viewModel.removeParticipantIfExistsInArrayList(participants, participant)
            viewModel.setCurrentParticipants(participants)
            showInvitees()
        }, viewModel.getCurrentParticipants()).apply {
            // Read-only follows the list view's enabled state, so enableParticipantsEditing must
            // set it before calling showInvitees.
            isReadOnly = !inviteesListView.isEnabled
            organizerUserId = viewModel.getBookingInfo().userId
        }
    }

    /** The scheduler hands back the spec of the new time. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == SCHEDULER_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            // A missing extra yields id -1.
            val spec = bookingsRepository.planner.getSpec(data.getIntExtra("booking_spec_id", -1))
            // Its end is still the booking's old one: the new time is the start and length picked.
            val end = spec.startTimeInSeconds + (spec.durationInSeconds ?: 0)
            viewModel.setNewSelectedStartTime(spec.startTimeInSeconds)
            viewModel.setNewSelectedEndTime(end)
            showTime(spec.startTimeInSeconds, end)
            // Validation runs after both new times are stored, so it sees them.
            viewModel.validateBooking()
        }
    }

    override fun enableTitleEditing(enabled: Boolean) {
        titleEditText.isEnabled = enabled
    }

    override fun enableParticipantsEditing(enabled: Boolean) {
        inviteesListView.isEnabled = enabled
        // The adapter is rebuilt so its read-only flag picks up the new state.
        showInvitees()
    }

    override fun enableNotesEditing(enabled: Boolean) {
        notesEditText.isEnabled = enabled
    }

    /** Once saved or cancelled, the screen closes with how it was closed. */
    override fun showRefreshing(refreshing: Boolean, fullScreen: Boolean) {
        progressBar.visibility = if (refreshing) View.VISIBLE else View.GONE
        // While refreshing nothing closes. Once a save or cancel has set a dismissal reason, the
        // first showRefreshing(false) returns it as "dismissedBy", and "cancel" also closes the
        // detail screen.
        val dismissedBy = viewModel.getActivityDismissionTriggeredBy()
        if (!refreshing && dismissedBy != null) {
            setResult(Activity.RESULT_OK, Intent().putExtra("dismissedBy", dismissedBy))
            finish()
        }
    }

    /**
     * Save and cancel are switched together.
     */
    override fun enableButtons(enabled: Boolean) {
        findViewById<View>(R.id.booking_edit_save).isEnabled = enabled
        findViewById<View>(R.id.booking_edit_cancel_booking).isEnabled = enabled
    }

    override fun showError(code: Int, message: String, detail: String, extraInfo: HashMap<String, String>) {
        // Only the message is shown, with a generic text when it is empty.
        Toast.makeText(this, message.ifEmpty { getString(R.string.activityBookingEdit_error) }, Toast.LENGTH_LONG).show()
    }

    override fun showBookingAlreadyEndedDialog() {
        AlertDialog.Builder(this).setMessage(R.string.activityBookingEdit_already_ended)
                .setPositiveButton(android.R.string.ok, null).show()
    }

    override fun setupRecurringBookingRow(enabled: Boolean, recurrence: BookingRecurrence?, conflicts: List<RecurrenceConflictItem>?) {
        val row = findViewById<TextView>(R.id.booking_edit_recurrence)
        // Shown only when enabled and a recurrence exists.
        row.visibility = if (enabled && recurrence != null) View.VISIBLE else View.GONE
        // With conflicts, their count follows the description; two conflicts format as the
        // description and 2.
        row.text = if (conflicts.isNullOrEmpty()) recurrence?.description
        else getString(R.string.activityBookingEdit_recurrence_conflicts, recurrence?.description, conflicts.size)
    }

    override fun openBookingScheduler(bookingSpecId: Int) {
        // The picked time returns in onActivityResult under SCHEDULER_REQUEST_CODE.
        startActivityForResult(BookingSchedulerActivity.getStartingIntent(this, bookingSpecId), SCHEDULER_REQUEST_CODE)
    }
}
