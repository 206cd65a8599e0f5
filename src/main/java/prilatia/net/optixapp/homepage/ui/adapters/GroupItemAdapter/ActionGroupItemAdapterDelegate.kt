/*
 * Shows a list of ActionItem objects as clickable action cards. The layout is chosen when a view
 * holder is created: exactly one item gets the full-size layout, and any other count gets the
 * regular one. On bind, ActionItemViewHolder sets the title, an icon chosen by the item's type
 * string and size mode, the click handler and the card colour. When there are exactly two items,
 * the delegate also narrows each card so the pair shares the screen width.
 */
package prilatia.net.optixapp.homepage.ui.adapters.GroupItemAdapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import prilatia.net.optixapp.R
import prilatia.net.optixapp.homepage.model.ActionItem
import prilatia.net.optixapp.homepage.ui.GroupItemRecyclerView
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.findImageView
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.utilities.getColorCompat

/**
 * Handles Action cards.
 *
 * The layout file depends on whether there's one action card, or more than one on the page.
 *
 * Models [ActionItem]
 * Views [R.layout.list_item_homepage_action_full_size] and [R.layout.list_item_homepage_action].
 * The latter can either be single or double cell width.
 */
@Deprecated("Use ActionSectionAdapterDelegate")
class ActionGroupItemAdapterDelegate(val context: Context, private var items: List<ActionItem>, val clickListener: GroupItemRecyclerView.GroupItemClickListener?) : GroupItemRecyclerView.GroupAdapterDelegate() {

    /**
     * The layout comes from getLayout, which reads the item count at creation time, so each holder
     * keeps that layout for every position it is later bound to.
     */
    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Passes the delegate's constructor context rather than parent.context, and bind uses it
        // for the check-in string lookups.
        return ActionItemViewHolder(context, inflater.inflate(getLayout(), parent, false))
    }

    /**
     * The cast is unchecked, so a null holder or one of another type throws. Payloads are ignored,
     * so every bind redraws the whole card.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int, payloads: List<Any>) {
        (holder as ActionItemViewHolder).bind(items[position], isSingleItem(), clickListener)
        // Two items share the screen width
        if (items.size == 2) {
            val context = holder.itemView.context
            // layoutParams can be null before the view is attached, and then run skips the width
            // change.
            val layoutParams = holder.itemView.layoutParams
            layoutParams?.run {
                // Example: on a 1080-pixel-wide screen where dpToPixel(20f) gives 60, the width is
                // 1080 / 2 − 60 = 480 pixels.
                this.width = AppUtil.getScreenWidth(context).div(2).minus(AppUtil.dpToPixel(20f))
            }
        }
    }

    /**
     * A single action item uses the full size layout, more than one use the regular layout.
     */
    private fun getLayout() =
            if (isSingleItem()) {
                R.layout.list_item_homepage_action_full_size
            } else {
                R.layout.list_item_homepage_action
            }

    private fun isSingleItem(): Boolean {
        // Zero items and two or more items both count as not single, so those cases use the
        // regular layout and small icons.
        return itemCount() == 1
    }

    override fun itemCount(): Int {
        return items.size
    }

    class CheckInChangedPayload(val adapterPosition: Int)
    class CheckInLoadingPayload

    /**
     * Holds the title and icon views, found once per inflated layout, and refills them on every
     * bind.
     */
    class ActionItemViewHolder(val context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {

        val titleTextView : TextView = findTextView(itemView, R.id.titleTextView)
        val iconImageView: ImageView = findImageView(itemView, R.id.iconImageView)

        /**
         * The title is first set from item.title, and the check-in branch then replaces it with a
         * string resource. Type matching is exact and case-sensitive, so any unmatched type falls
         * into else.
         */
        fun bind(item: ActionItem, isSingleItem: Boolean, clickListener: GroupItemRecyclerView.GroupItemClickListener?) {
            titleTextView.text = item.title
            when (item.type) {
                "products" -> if (isSingleItem) {
                    iconImageView.setBackgroundResource(R.drawable.ic_products_large)
                } else {
                    iconImageView.setBackgroundResource(R.drawable.ic_products)
                }
                "check-in" -> {
                    // A null checkIn is treated the same as not checked in, so the card shows the
                    // checked-out icon and the check-in text.
                    if (item.checkIn?.checkedIn == true) {
                        if (isSingleItem) {
                            iconImageView.setBackgroundResource(R.drawable.ic_checked_in_large)
                        } else {
                            iconImageView.setBackgroundResource(R.drawable.ic_checked_in)
                        }
                        titleTextView.text = context.getString(R.string.action_group_item_adapter_checked_in)
                    } else {
                        if (isSingleItem) {
                            iconImageView.setBackgroundResource(R.drawable.ic_checked_out_large)
                        } else {
                            iconImageView.setBackgroundResource(R.drawable.ic_checked_out)
                        }
                        titleTextView.text = context.getString(R.string.action_group_item_adapter_check_in)
                    }
                }
                "book-desk" -> if (isSingleItem) {
                    iconImageView.setBackgroundResource(R.drawable.ic_desks_large)
                } else {
                    iconImageView.setBackgroundResource(R.drawable.ic_desks)
                }
                "book-room" -> if (isSingleItem) {
                    iconImageView.setBackgroundResource(R.drawable.ic_rooms_large)
                } else {
                    iconImageView.setBackgroundResource(R.drawable.ic_rooms)
                }
                else -> iconImageView.setBackgroundResource(0)
            }
            // The listener is replaced on each bind, and a click does nothing when clickListener
            // is null.
            itemView.setOnClickListener { clickListener?.onGroupItemClicked(item) }

            // Just in case there's a blank action card to make
            if (itemView is CardView) {
                // The colour is set on every bind, so a recycled card switches back from the blank
                // colour. Only a CardView root gets a colour at all.
                val color = if (item.type == "blank") {
                    R.color.isabelline // background grey color for blank CardView
                } else {
                    R.color.grey_filler // background grey color for CardView
                }
                (itemView as CardView).setCardBackgroundColor(getColorCompat(itemView.context, color))
            }
        }
    }
}
