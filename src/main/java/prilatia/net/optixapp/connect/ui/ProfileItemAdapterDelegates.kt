/*
 * Binds connect profile items into rows inflated from a layout that each subclass picks:
 * thumbnail, card or list. Each row shows the name parts that aren't null, an optional subtitle
 * and a square avatar, which is loaded with the user's id and name parts. Taps go to the click
 * listener.
 */
package prilatia.net.optixapp.connect.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.homepage.model.ProfileItem
import prilatia.net.optixapp.homepage.ui.GroupItemRecyclerView
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.utilities.loadSquareAvatar

/** The members' profiles of a connect group, each in the group's layout; a tap goes to the listener. */
open class ProfileItemAdapterDelegate(
    val context: Context,
    val items: List<ProfileItem>,
    val clickListener: GroupItemRecyclerView.GroupItemClickListener?,
    private val layout: Int
) : GroupItemRecyclerView.GroupAdapterDelegate() {

    override fun itemCount(): Int = items.size

    /**
     * An anonymous holder: binding looks up the views on itemView each time rather than keeping
     * them.
     */
    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int, payloads: List<Any>) {
        val item = items[position]
        // A null holder binds nothing.
        val view = (holder ?: return).itemView
        // Null parts are dropped: name "Ann" with a null surname shows "Ann", not "Ann null".
        view.findTextView(R.id.nameTextView).text = listOfNotNull(item.name, item.surname).joinToString(" ")
        // Thumbnails show no job title.
        view.findViewById<TextView>(R.id.subtitleTextView)?.text = item.title
        view.findViewById<ImageView>(R.id.avatarImageView).loadSquareAvatar(item.image, AppUtil.dpToPixel(64f), item.userId,
                item.name, item.surname)
        // With no listener, a tap does nothing.
        view.setOnClickListener { clickListener?.onGroupItemClicked(item) }
    }
}

/**
 * The three subclasses bind the same way and differ only in the layout passed up.
 */
class ProfileThumbnailsItemAdapterDelegate(context: Context, items: List<ProfileItem>, clickListener: GroupItemRecyclerView.GroupItemClickListener?) :
        ProfileItemAdapterDelegate(context, items, clickListener, R.layout.list_item_connect_profile_thumbnail)

class ProfileCardsItemAdapterDelegate(context: Context, items: List<ProfileItem>, clickListener: GroupItemRecyclerView.GroupItemClickListener?) :
        ProfileItemAdapterDelegate(context, items, clickListener, R.layout.list_item_connect_profile_card)

class ProfileListItemAdapterDelegate(context: Context, items: List<ProfileItem>, clickListener: GroupItemRecyclerView.GroupItemClickListener?) :
        ProfileItemAdapterDelegate(context, items, clickListener, R.layout.list_item_connect_profile_list)
