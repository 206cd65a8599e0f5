/*
 * Pairs a view that shows a contact list or an error with a view model that searches by a filter
 * string; both extend the shared Lifecycle contracts.
 */
package prilatia.net.optixapp.bookings.activity.comfirmation

import prilatia.net.optixapp.bookings.activity.comfirmation.contacts.ContactItem
import prilatia.net.optixapp.utilities.Lifecycle

interface SearchInviteesLifecycle {
    interface View : Lifecycle.View {
        fun showContactList(contactItems: ArrayList<ContactItem>)
        fun showError(code: Int, message: String, detail: String)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun searchVenues(filter: String)
    }
}
