/*
 * Binds a list of booking participants to recycled rows of a BaseAdapter. getView reads isReadOnly
 * and organizerUserId at each bind, so a change to either shows once the rows are redrawn. The
 * adapter never changes the list itself; removing someone is left to the EditBookingEvent handler.
 */
package prilatia.net.optixapp.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import prilatia.net.optixapp.R
import prilatia.net.optixapp.dataModels.Participant
import prilatia.net.optixapp.utilities.findTextView

/**
 * The invitees of a booking: name, e-mail and answer, the organizer marked. Unless read-only, a
 * row's remove button hands the participant to the edit event.
 */
class BookingInviteesAdapter(
        private val context: Context,
        private val onEditBookingEvent: EditBookingEvent,
        private val participants: ArrayList<Participant>
) : BaseAdapter() {

    fun interface EditBookingEvent {
        fun onParticipantRemoved(participant: Participant)
    }

    var isReadOnly = false
    var organizerUserId = -1

    override fun getCount() = participants.size

    override fun getItem(position: Int) = participants[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_item_booking_invitee, parent, false)
        val participant = participants[position]
        // Joins whichever of first and last name are not null with a space; when the result is
        // blank the e-mail is used, or "". Example: firstname "Ana", lastname null gives "Ana";
        // both names and e-mail null give "".
        view.findTextView(R.id.titleTextView).text = listOfNotNull(participant.firstname, participant.lastname)
                .joinToString(" ").ifBlank { participant.email ?: "" }
        // A participant whose user id equals organizerUserId shows the organizer label; everyone
        // else shows the name of their invitation status.
        view.findTextView(R.id.subtitleTextView).text = if (participant.userId == organizerUserId)
            context.getString(R.string.booking_invitee_organizer) else participant.invitationStatus.name
        val remove = view.findViewById<View>(R.id.removeButton)
        // Set at every bind, because a recycled row may come from a list drawn in the other mode.
        remove.visibility = if (isReadOnly) View.GONE else View.VISIBLE
        // Replaced at each bind so that a recycled row reports the participant it shows now.
        remove.setOnClickListener { onEditBookingEvent.onParticipantRemoved(participant) }
        return view
    }
}
