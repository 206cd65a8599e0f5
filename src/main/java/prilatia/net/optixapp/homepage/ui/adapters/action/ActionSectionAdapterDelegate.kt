/*
 * Binds the tiles of the homepage actions row for GroupItemRecyclerView. The number of tiles sets
 * the sizes: with exactly one item, onCreateViewHolder inflates the full-size layout and
 * onBindViewHolder picks the large drawables; with any other count both use the regular ones. Each
 * bind first clears the icon and title, then fills them by the tile's kind. Every kind but Blank
 * gets a click listener that hands the item to the optional listener.
 */
package prilatia.net.optixapp.homepage.ui.adapters.action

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

/**
 * The actions row of the homepage: the check-in toggle, booking and product actions, canvas
 * actions, and blank tiles while loading. A single action gets the full-size tile and large icons.
 */
class ActionSectionAdapterDelegate(
        private val items: List<ActionItemUIModel>,
        private val clickListener: GroupItemRecyclerView.OnGroupItemClickListener<ActionItemUIModel>?
) : GroupItemRecyclerView.GroupAdapterDelegate() {

    override fun itemCount(): Int = items.size

    /**
     * Read on every create and bind; e.g. a list holding only a CheckIn with no status gives the
     * full-size layout and ic_checked_out_large.
     */
    private fun isSingleItem() = itemCount() == 1

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val layout = if (isSingleItem()) R.layout.list_item_homepage_action_full_size else R.layout.list_item_homepage_action
        return ActionViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int, payloads: List<Any>) {
        val viewHolder = holder as ActionViewHolder
        val item = items[position]
        val context = viewHolder.itemView.context
        // Holders are recycled, and a Blank tile sets nothing. Clearing first keeps a view from
        // showing the text and icon of the tile last bound to it.
        viewHolder.iconImageView.setImageDrawable(null)
        viewHolder.titleTextView.text = ""
        when (item) {
            is ActionItemUIModel.CheckIn -> {
                // A status not known yet shows as checked out.
                val checkedIn = item.checkIn?.checkedIn == true
                viewHolder.titleTextView.text = context.getString(
                        if (checkedIn) R.string.action_group_item_adapter_checked_in else R.string.action_group_item_adapter_check_in)
                // The icon is chosen from two flags, checked in or not and single tile or not. For
                // example, a checked-in status in a row of three tiles gives ic_checked_in.
                viewHolder.iconImageView.setImageResource(when {
                    checkedIn && isSingleItem() -> R.drawable.ic_checked_in_large
                    checkedIn -> R.drawable.ic_checked_in
                    isSingleItem() -> R.drawable.ic_checked_out_large
                    else -> R.drawable.ic_checked_out
                })
            }
            is ActionItemUIModel.Action -> {
                viewHolder.titleTextView.text = item.title
                // The configured image, if any, takes the icon's place.
                if (item.image.isNotEmpty()) {
                    viewHolder.iconImageView.loadUrlCenterCrop(item.image)
                } else {
                    // The resource ids come from the model, so each Action brings both sizes of
                    // its icon.
                    viewHolder.iconImageView.setImageResource(if (isSingleItem()) item.largeIcon else item.icon)
                }
            }
            is ActionItemUIModel.CanvasAction -> {
                // A canvas whose title is null shows an empty title.
                viewHolder.titleTextView.text = item.appCanvas.title() ?: ""
                // A canvas without an image of its own shows the canvas icon.
                if (item.image.isNullOrEmpty()) viewHolder.iconImageView.setImageResource(R.drawable.ic_canvas)
                else viewHolder.iconImageView.loadUrlCenterCrop(item.image)
            }
            // Blank keeps the cleared title and icon.
            ActionItemUIModel.Blank -> Unit
        }
        // Blank tiles are placeholders and take no taps.
        viewHolder.itemView.setOnClickListener(if (item == ActionItemUIModel.Blank) null else View.OnClickListener {
            clickListener?.onItemClicked(item)
        })
    }

    class ActionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val titleTextView: TextView = itemView.findTextView(R.id.titleTextView)
        val iconImageView: ImageView = itemView.findImageView(R.id.iconImageView)
    }
}
