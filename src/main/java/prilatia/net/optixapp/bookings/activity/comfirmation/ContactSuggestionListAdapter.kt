/*
 * Holds two lists: the current search results, which are the rows, and the contacts chosen so far,
 * which only decide the mark on each row. Results come in through showContactList, and choices
 * through the add and remove calls.
 */
package prilatia.net.optixapp.bookings.activity.comfirmation

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import prilatia.net.optixapp.R
import prilatia.net.optixapp.bookings.activity.comfirmation.contacts.ContactItem
import prilatia.net.optixapp.utilities.findTextView

/** The search results for invitees; contacts already chosen are marked. */
class ContactSuggestionListAdapter(private val context: Context) : BaseAdapter() {
    private val contacts = ArrayList<ContactItem>()
    private val selected = ArrayList<ContactItem>()

    /** The top suggestion, picked by the keyboard's next key. */
    val firstContactItem: ContactItem? get() = contacts.firstOrNull()

    /** Results may come on any thread: the list changes on the screen's, which then reloads (reloadData). */
    fun showContactList(contactItems: ArrayList<ContactItem>) {
        // The adapter must be built with a SearchInviteesActivity as its context, or this cast
        // throws.
        val screen = context as SearchInviteesActivity
        screen.runOnUiThread {
            contacts.clear()
            contacts.addAll(contactItems)
            screen.reloadData()
        }
    }

    fun addSelectedSuggestion(contactItem: ContactItem) {
        // Duplicates are kept; remove drops only the first equal entry.
        selected.add(contactItem)
        notifyDataSetChanged()
    }

    fun removeSelectedSuggestion(contactItem: ContactItem) {
        selected.remove(contactItem)
        notifyDataSetChanged()
    }

    override fun getCount() = contacts.size

    override fun getItem(position: Int) = contacts[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.list_item_contact_suggestion, parent, false)
        val contact = contacts[position]
        // A row counts as chosen when a chosen contact has the same positive userId or the same
        // non-null email; a contact with userId 0 can match only by email.
        val chosen = selected.any { it.userId > 0 && it.userId == contact.userId || it.emailAddress != null && it.emailAddress == contact.emailAddress }
        // Missing names are skipped; when the joined name is blank the email becomes the title, or
        // nothing if there is none.
        view.findTextView(R.id.titleTextView).text = listOfNotNull(contact.firstname, contact.lastname).joinToString(" ")
                .ifBlank { contact.emailAddress ?: "" }
        view.findTextView(R.id.subtitleTextView).text = contact.emailAddress
        view.findViewById<View>(R.id.extra_icon).visibility = if (chosen) View.VISIBLE else View.GONE
        return view
    }
}
