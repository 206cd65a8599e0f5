/*
 * Fills call-to-action rows in a grouped recycler view with an item's title, description and
 * optional image, and passes a click on a row to the listener with that row's item.
 */
package prilatia.net.optixapp.connect.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.homepage.model.ActionItem
import prilatia.net.optixapp.homepage.ui.GroupItemRecyclerView
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.utilities.loadCenterCrop

class CallToActionItemAdapterDelegate(
    val context: Context,
    val items: List<ActionItem>,
    val clickListener: GroupItemRecyclerView.GroupItemClickListener?
) : GroupItemRecyclerView.GroupAdapterDelegate() {

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val actionTitle: TextView = itemView.findTextView(R.id.actionTitle)
        val imageView: ImageView = itemView.findViewById(R.id.actionImage)
        val actionDescription: TextView = itemView.findTextView(R.id.actionDescription)

        /**
         * While a row is being laid out or removed, adapterPosition can be NO_POSITION. Those
         * clicks are ignored instead of reading items at -1.
         */
        init { itemView.setOnClickListener {  if (adapterPosition != RecyclerView.NO_POSITION) clickListener?.onGroupItemClicked(items.get(adapterPosition))  } }
    }

    private val inflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder = ViewHolder(inflater.inflate(R.layout.list_item_connect_call_to_action, parent, false))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int, payloads: List<Any>) {

        val item = items[position]
        // The cast only works for holders made by this delegate's onCreateViewHolder.
        val itemHolder = holder as ViewHolder

        itemHolder.actionTitle.text = item.title
        itemHolder.actionDescription.text = item.description

        // Holders are reused between items. Clearing the image first stops the previous item's
        // picture from showing when this item has no usable URL.
        itemHolder.imageView.setImageDrawable(null)
        item.image?.also {
            // Only http or https URLs are loaded, and the literal text "null" is skipped. Any
            // other value leaves the image view empty.
            if (!it.isNullOrEmpty() && it != "null" && (it.startsWith("http://") || it.startsWith("https://"))) {
                itemHolder.imageView.loadCenterCrop(it)
            }
        }
    }

    override fun itemCount(): Int = items.size

}
