/*
 * Draws assignment rows and a trailing footer from a list of Item subclasses. Each item's enum
 * ordinal is its view type, and the view type picks between an inflated row layout and a bare
 * ProgressBar. Setting items copies the given list and redraws every row. A click on a row passes
 * only the assignment's id back to the caller's callback, so the caller must look the item up
 * again.
 */
package prilatia.net.optixapp.resourceAssignments.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.loadUrlCenterCrop

/** The assignment rows (resource, dates, recurrence, image) and a footer that spins while more can load. */
class ResourceAssignmentsAdapter(val context: Context, private val onAssignmentClicked: (String) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The ordinals are the view type numbers: ASSIGNMENT is 0 and SECTION_FOOTER is 1. They are
     * produced and read only inside this adapter, so they stay consistent if the entries are
     * reordered.
     */
    enum class ResourceAssignmentsAdapterItemType { ASSIGNMENT, SECTION_FOOTER }

    abstract class Item(val type: ResourceAssignmentsAdapterItemType)
    class AssignmentItem(val id: String, val title: String, val dates: String, val recurrence: String?, val imageUrl: String) :
        Item(ResourceAssignmentsAdapterItemType.ASSIGNMENT)
    class SectionFooterItem(val canLoadMore: Boolean) : Item(ResourceAssignmentsAdapterItemType.SECTION_FOOTER)

    var items: List<Item> = emptyList()
        set(value) {
            /**
             * Because the list is copied, later changes to the caller's list do not reach the
             * adapter until items is set again. notifyDataSetChanged then rebinds every row, with
             * no per-item animation.
             */
            field = ArrayList(value)
            notifyDataSetChanged()
        }

    private val inflater = LayoutInflater.from(context)

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].type.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = if (viewType == ResourceAssignmentsAdapterItemType.ASSIGNMENT.ordinal)
            // Any view type other than ASSIGNMENT gets a ProgressBar built in code. The holder is
            // an anonymous class that keeps no view references, so onBindViewHolder looks up the
            // child views on every bind.
            inflater.inflate(R.layout.list_item_resource_assignment, parent, false) else ProgressBar(context)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        // The footer is hidden with GONE rather than removed. It keeps its position as the last
        // item but takes no space when canLoadMore is false.
        when (val item = items[position]) {
            is SectionFooterItem -> view.visibility = if (item.canLoadMore) View.VISIBLE else View.GONE
            is AssignmentItem -> {
                view.findViewById<TextView>(R.id.titleTextView).text = item.title
                view.findViewById<TextView>(R.id.subtitleTextView).text = item.dates
                // A null recurrence is written as empty text, so a recycled row never keeps the
                // recurrence of the item it showed before.
                view.findViewById<TextView>(R.id.detailTextView).text = item.recurrence ?: ""
                view.findViewById<ImageView>(R.id.imageView).loadUrlCenterCrop(item.imageUrl)
                // The listener is replaced on every bind and captures this item's id. A recycled
                // row therefore always reports the item it currently shows.
                view.setOnClickListener { onAssignmentClicked(item.id) }
            }
        }
    }
}
