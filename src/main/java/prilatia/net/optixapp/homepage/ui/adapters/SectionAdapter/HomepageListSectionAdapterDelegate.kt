/*
 * Shows the rows of a homepage list section inside GroupItemRecyclerView. onCreateViewHolder
 * inflates list_item_homepage_list with the context given to the constructor rather than the
 * parent's. onBindViewHolder fills title, description and image from the HomepageListItemUIModel
 * at that position and wires taps to the optional listener. The holder exposes its three views, so
 * the delegate sets them directly.
 */
package prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.homepage.ui.GroupItemRecyclerView
import prilatia.net.optixapp.utilities.findImageView
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.utilities.loadUrlCenterCrop

/** The rows of a homepage list section: title, description and an optional image. */
class HomepageListSectionAdapterDelegate(
        private val items: List<HomepageListItemUIModel>,
        private val context: Context,
        private val clickListener: GroupItemRecyclerView.OnGroupItemClickListener<HomepageListItemUIModel>?
) : GroupItemRecyclerView.GroupAdapterDelegate() {

    override fun itemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            ListItemViewHolder(LayoutInflater.from(context).inflate(R.layout.list_item_homepage_list, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int, payloads: List<Any>) {
        val viewHolder = holder as ListItemViewHolder
        // position indexes items directly, so it must be below itemCount().
        val item = items[position]
        viewHolder.titleTextView.text = item.title
        viewHolder.descTextView.text = item.description
        // Rows without an image give its space to the text.
        viewHolder.imageView.visibility = if (item.image.isNullOrEmpty()) View.GONE else View.VISIBLE
        // This runs even when the view was just hidden, so a null or empty url is also passed to
        // loadUrlCenterCrop.
        viewHolder.imageView.loadUrlCenterCrop(item.image)
        // Rebound on each bind so a recycled row reports its current item; a null listener leaves
        // taps with no effect.
        viewHolder.itemView.setOnClickListener { clickListener?.onItemClicked(item) }
    }

    class ListItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The image view may be hidden per row, so the layout must let the text take its place.
         */
        val imageView: ImageView = itemView.findImageView(R.id.imageView)
        val titleTextView: TextView = itemView.findTextView(R.id.titleTextView)
        val descTextView: TextView = itemView.findTextView(R.id.descTextView)
    }
}
