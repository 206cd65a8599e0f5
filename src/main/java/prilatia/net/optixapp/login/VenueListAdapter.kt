/*
 * Shows VenueListItem rows in a RecyclerView: items flagged isHeader use a header layout, and the
 * rest use a venue layout showing the name. The screen supplies the list through setVenues and a
 * single click listener, which only venue rows get. getItemFromPosition maps a row's position back
 * to its venue.
 */
package prilatia.net.optixapp.login

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.login.model.VenueListItem
import prilatia.net.optixapp.utilities.findTextView

/** The organisation list's rows: a venue each, and the header items (before the pending requests). */
class VenueListAdapter(private val context: Context, private val clickListener: View.OnClickListener) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var venues: List<VenueListItem> = emptyList()

    /**
     * Replaces the whole list and redraws every row. The adapter keeps the list it is passed, so
     * later changes to that list by the caller show only after another notify.
     */
    fun setVenues(venues: ArrayList<VenueListItem>) {
        this.venues = venues
        notifyDataSetChanged()
    }

    /** The venue in that row; null for a header or a position outside the list. */
    fun getItemFromPosition(position: Int): VenueListItem? = venues.getOrNull(position)?.takeUnless { it.isHeader }

    override fun getItemCount() = venues.size

    override fun getItemViewType(position: Int) = if (venues[position].isHeader) HEADER else VENUE

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = if (viewType == HEADER) R.layout.list_item_venue_header else R.layout.list_item_venue
        val view = LayoutInflater.from(context).inflate(layout, parent, false)
        // Header rows get no listener, so taps on them do nothing.
        if (viewType == VENUE) view.setOnClickListener(clickListener)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Header rows are left as inflated; only venue rows bind text.
        if (getItemViewType(position) == VENUE) holder.itemView.findTextView(R.id.nameTextView).text = venues[position].name
    }

    private companion object {
        const val HEADER = 0
        const val VENUE = 1
    }
}
