/*
 * Shows BookingItem rows in one layout with the workspace name, booking title, time text and a row
 * of user avatars. Each bind picks one of two looks. If the booking reports isNotPendingOwner and
 * its userId differs from the signed-in user's id, a respond button appears, the image and
 * backdrop are hidden and the text is dark. Otherwise the workspace image loads behind a backdrop
 * and the text is white. Each branch sets every view it changes, so a recycled holder never keeps
 * the other look.
 */
package prilatia.net.optixapp.homepage.ui.adapters.GroupItemAdapter

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIAuthService
import prilatia.net.optixapp.homepage.model.BookingItem
import prilatia.net.optixapp.homepage.ui.GroupItemRecyclerView
import prilatia.net.optixapp.utilities.InitialAvatarImage
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.utilities.loadCenterCrop

/**
 * The Activity is kept so that the respond button can start navigation to the booking.
 */
class BookingGroupItemAdapterDelegate(val activity: Activity, private val items: List<BookingItem>, val clickListener: GroupItemRecyclerView.OnGroupItemClickListener<BookingItem>?) : GroupItemRecyclerView.GroupAdapterDelegate() {

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return BookingViewHolder(inflater.inflate(R.layout.list_item_homepage_booking, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int, payloads: List<Any>) {
        val viewHolder = holder as BookingViewHolder
        val item = items[position]

        val context = viewHolder.itemView.context

        val booking = item.booking
        viewHolder.nameText.text = booking.wsName
        viewHolder.descText.text = booking.bookingTitle
        viewHolder.labelText.text = booking.getBookingTimeString(context)
        // All earlier avatar layouts are removed first, because each bind adds a newly built one
        // and recycled holders would otherwise pile them up.
        viewHolder.userListLayout.removeAllViews()
        viewHolder.userListLayout.addView(InitialAvatarImage.getUserAvatarListLayout(context, booking, 0f, 40f, 8f, 0f))
        // The signed-in user's id, read from APIAuthService with this context, is compared against
        // the booking owner's id below.
        val userId = APIAuthService.getUserId(context)
        if (item.booking.isNotPendingOwner && item.booking.userId != userId) {
            viewHolder.respondButton.visibility = View.VISIBLE
            // The respond button opens the booking through OptixNavUtils using the stored
            // activity. It is separate from the row click, which goes to clickListener.
            viewHolder.respondButton.setOnClickListener { OptixNavUtils.Bookings.showBooking(activity, item.booking, false) }
            // The image is cleared and the backdrop hidden, so a recycled holder shows no
            // workspace photo in this mode.
            viewHolder.mainImage.setImageBitmap(null)
            viewHolder.backDrop.visibility = View.GONE
            viewHolder.nameText.setTextColor(ContextCompat.getColor(context, R.color.black))
            viewHolder.descText.setTextColor(ContextCompat.getColor(context, R.color.black))
            viewHolder.labelText.setTextColor(ContextCompat.getColor(context, R.color.black_secondary))
        } else {
            viewHolder.respondButton.visibility = View.GONE
            // The listener is removed along with hiding the button, so a hidden button keeps no
            // reference to an earlier booking.
            viewHolder.respondButton.setOnClickListener(null)
            val wsImageUrl = booking.wsImageUrl
            if (!wsImageUrl.isNullOrEmpty() && "null" != wsImageUrl && (wsImageUrl.startsWith("http://") || wsImageUrl.startsWith("https://"))) {
                loadCenterCrop(viewHolder.mainImage, wsImageUrl)
            } else {
                viewHolder.mainImage.setImageBitmap(null)
            }
            viewHolder.backDrop.visibility = View.VISIBLE
            // White text is used over the visible backdrop and image, while the respond branch
            // uses black and black_secondary.
            viewHolder.nameText.setTextColor(ContextCompat.getColor(context, R.color.white))
            viewHolder.descText.setTextColor(ContextCompat.getColor(context, R.color.white))
            viewHolder.labelText.setTextColor(ContextCompat.getColor(context, R.color.white))
        }
        // The listener is replaced on each bind, and a tap does nothing when clickListener is
        // null.
        viewHolder.itemView.setOnClickListener { clickListener?.onItemClicked(item) }
    }

    override fun itemCount(): Int {
        return items.size
    }

    class BookingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameText: TextView = itemView.findTextView(R.id.titleTextView)
        val descText: TextView = itemView.findTextView(R.id.descTextView)
        val labelText: TextView = itemView.findTextView(R.id.labelTextView)
        val mainImage = itemView.findViewById<ImageView>(R.id.backdropImageView)
        val backDrop = itemView.findViewById<View>(R.id.backDrop)
        val userListLayout = itemView.findViewById<RelativeLayout>(R.id.userListLayout)
        val respondButton = itemView.findViewById<View>(R.id.respondButton)
    }
}
