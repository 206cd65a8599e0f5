package prilatia.net.optixapp.bookings.activity.comfirmation.contacts

import android.content.Context

/** Makes the chips of invitees. */
class ContactViewFactory(private val context: Context) {
    fun createView(contact: ContactItem) = ContactView(context, contact)
}
