/*
 * Binds a list of available resources to RecyclerView rows, one inflated row layout per item.
 * onCreateViewHolder inflates a row, wraps it in a holder that caches its three child views, and
 * attaches the one shared click listener. onBindViewHolder then fills in the title, an
 * available-count label and an image from the item at that position. The adapter reads data by
 * index only and never modifies it.
 */
package prilatia.net.optixapp.bookings.resource

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.bookings.model.AvailableResourceListItem
import prilatia.net.optixapp.utilities.loadUrlCenterCrop
import prilatia.net.optixapp.utilities.setText

class ListViewListAdapter(private val context: Context,
                          private val data: List<AvailableResourceListItem>,
                          private val listener: View.OnClickListener)
    : RecyclerView.Adapter<ListViewListAdapter.ListViewListHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListViewListHolder {
        val itemView = inflater.inflate(R.layout.resource_listview_list_item, parent, false)
        val resourceViewHolder = ListViewListHolder(itemView)
        // Every row gets the same listener, which receives the clicked row view rather than a
        // position, so the handler must work out which item was tapped on its own.
        itemView.setOnClickListener(listener)
        return resourceViewHolder
    }

    override fun onBindViewHolder(holder: ListViewListHolder, position: Int) {
        val availability = data[position]
        val resource = availability.availability

        holder.titleTextView.setText(resource.title,
                context.getString(R.string.desk_list_adapter_no_title))

        // A null count is treated as 1, so the label only shows for real multiples: a count of 3
        // shows "3", while a count of 1 or null hides the row's label.
        val availableWorkspacesCount = resource.availableWorkspacesCount ?: 1
        if (availableWorkspacesCount > 1) {
            holder.numTextView.text = context.getString(R.string.desksListing_available_count_label,
                    availableWorkspacesCount)
            holder.numTextView.visibility = View.VISIBLE
        } else {
            holder.numTextView.visibility = View.GONE
        }

        val typeGroupImage = resource.typeGroup?.fragments()
                ?.resourceTypeGroupFragment()?.main_image()?.fragments()?.imageFragment()?.url()
        // Rows are recycled, so the previous item's image is cleared first; otherwise a row with
        // no usable URL would keep showing another resource's picture.
        holder.workspaceImageView.setImageDrawable(null)
        if (resource.isGroup && typeGroupImage != null) {
            val url = typeGroupImage
            // A URL is loaded only if it is non-empty, is not the literal text "null", and starts
            // with an http or https scheme.
            if (url.isNotEmpty() && "null" != url && (url.startsWith("http://") || url.startsWith("https://"))) {
                holder.workspaceImageView.loadUrlCenterCrop(url)
            }
        } else if (resource.image?.medium != null) {
            val url = resource.image?.medium.orEmpty()
            if (url.isNotEmpty() && "null" != url && (url.startsWith("http://") || url.startsWith("https://"))) {
                holder.workspaceImageView.loadUrlCenterCrop(url)
            }
        }
    }

    /**
     * Indexes data directly, so an out-of-range position throws IndexOutOfBoundsException rather
     * than returning null.
     */
    fun getItem(position: Int): AvailableResourceListItem? {
        return data[position]
    }

    /**
     * Looks up the child views once, when the holder is created, so that each bind reuses them.
     */
    class ListViewListHolder internal constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // Fields
        val titleTextView: TextView
        val numTextView: TextView
        val workspaceImageView: ImageView

        init {
            titleTextView = itemView.findViewById(R.id.workspaceTitleView)
            numTextView = itemView.findViewById(R.id.numTextView)
            workspaceImageView = itemView.findViewById(R.id.resourceImageViewPager)
        }
    }
}
