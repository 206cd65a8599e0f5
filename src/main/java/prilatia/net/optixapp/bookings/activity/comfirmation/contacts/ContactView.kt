package prilatia.net.optixapp.bookings.activity.comfirmation.contacts

import android.content.Context
import androidx.appcompat.widget.AppCompatTextView

/** An invitee as a chip: the name, else the e-mail address. */
class ContactView(context: Context, contact: ContactItem) : AppCompatTextView(context) {
    init {
        text = listOfNotNull(contact.firstname, contact.lastname).joinToString(" ").ifBlank { contact.emailAddress }
        tag = contact
        val padding = (8 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding / 2, padding, padding / 2)
    }
}
