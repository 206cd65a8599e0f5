package prilatia.net.optixapp.bookings.activity

import android.os.Bundle

import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.adapters.BookingInviteesAdapter
import prilatia.net.optixapp.dataModels.Participant
import prilatia.net.optixapp.utilities.illegalState
import prilatia.net.optixapp.widgets.WrapContentListView

/**
 * Shows a list of invitees for booking.
 */
class BookingInviteesActivity :
    GenericActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_booking_invitees)

        val bundle = intent?.extras
        // illegalState never returns, so bundle is non-null from here on.
        bundle ?: illegalState("You must pass participants in starter intent. Use OptixNavUtils.Booking starter methods")

        setupDefaultToolbar(R.string.activityBookingDetailActivity_invitees)

        // Override close icon (specific for this activity).
        supportActionBar?.setHomeAsUpIndicator(R.drawable.ic_close_dark)

        val participants = bundle.getParcelableArrayList<Participant>(PARTICIPANTS)
        // -1 is used when the starter intent has no organizer id.
        val organizerUserId = bundle.getInt(ORGANIZER_USER_ID, -1)

        // A null or empty list closes the screen right away instead of showing an empty list.
        if (participants == null || participants.isEmpty()) {
            // We don't need an activity without participants.
            finish()
        } else {
            // Finally, present the goods.
            showInvitees(participants, organizerUserId)
        }
    }


    /**
     * Shows invitees in the list.
     * @param invitees A list of participants.
     * @param organizerUserId The userId of the participant that is the organizer.
     */
    private fun showInvitees(invitees: ArrayList<Participant>, organizerUserId: Int) {
        val listView = findViewById<WrapContentListView>(R.id.booking_invitees_list_view)

        // Adapter doesn't use onEditBookingEvent. (Read only).
        val adapter = BookingInviteesAdapter(this, BookingInviteesAdapter.EditBookingEvent {}, invitees)

        // Read-only mode keeps the adapter from raising edit events, so the empty callback is
        // never needed.
        adapter.isReadOnly = true
        adapter.organizerUserId = organizerUserId
        listView.adapter = adapter
    }

    companion object {
        /**
         * These keys must match the extras put in the starter intent.
         */
        const val ORGANIZER_USER_ID = "organizer_user_id"
        const val PARTICIPANTS = "participants"
    }
}
