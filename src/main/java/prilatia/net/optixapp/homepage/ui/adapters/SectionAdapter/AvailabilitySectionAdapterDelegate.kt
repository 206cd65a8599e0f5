/*
 * Draws the availability section: for each WorkspaceItem, a tile with the resource's title, a text
 * of its free times and its first image. A tap on the tile is passed to the listener with that
 * item. Payloads are ignored, so every bind redraws the tile in full.
 */
package prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.homepage.model.WorkspaceItem
import prilatia.net.optixapp.homepage.ui.GroupItemRecyclerView
import prilatia.net.optixapp.utilities.findImageView
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.utilities.loadUrlCenterCrop

/** Tiles of the spaces free today: image, name and when it is free. */
class AvailabilitySectionAdapterDelegate(
        private val items: List<WorkspaceItem>,
        private val clickListener: GroupItemRecyclerView.OnGroupItemClickListener<WorkspaceItem>?
) : GroupItemRecyclerView.GroupAdapterDelegate() {

    override fun itemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            WorkspaceViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_homepage_workspace, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int, payloads: List<Any>) {
        // The cast holds because onCreateViewHolder makes only WorkspaceViewHolders.
        val viewHolder = holder as WorkspaceViewHolder
        val item = items[position]
        val workspace = item.workspace
        viewHolder.titleTextView.text = workspace.title
        viewHolder.availabilityTextView.text = workspace.times.getAvailableString(viewHolder.itemView.context)
        // With null or empty images, null is passed to the loader.
        viewHolder.imageView.loadUrlCenterCrop(workspace.images?.firstOrNull()?.medium)
        // Set on every bind, so a recycled tile reports its current item; a null listener makes
        // taps do nothing.
        viewHolder.itemView.setOnClickListener { clickListener?.onItemClicked(item) }
    }

    class WorkspaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findImageView(R.id.imageView)
        val titleTextView: TextView = itemView.findTextView(R.id.titleTextView)
        val availabilityTextView: TextView = itemView.findTextView(R.id.descTextView)
    }
}
