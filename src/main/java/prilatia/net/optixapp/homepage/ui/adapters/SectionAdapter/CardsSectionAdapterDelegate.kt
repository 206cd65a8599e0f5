/*
 * Binds the article and product-collection cards of a homepage section into one group of
 * GroupItemRecyclerView. Every card is inflated from list_item_homepage_card into a
 * CardViewHolder. onBindViewHolder checks the item's runtime type to choose which fields become
 * the title, description and image. It then passes the same item, typed as T, to the optional
 * click listener, so the listener gets back exactly what the list holds.
 */
package prilatia.net.optixapp.homepage.ui.adapters.SectionAdapter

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

/** Image cards of the articles and the product collections sections. */
class CardsSectionAdapterDelegate<T>(
        private val items: List<T>,
        private val clickListener: GroupItemRecyclerView.OnGroupItemClickListener<T>?
) : GroupItemRecyclerView.GroupAdapterDelegate() {

    override fun itemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
            CardViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_homepage_card, parent, false))

    /**
     * The cast holds because onCreateViewHolder only ever makes CardViewHolder; holder must not be
     * null.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int, payloads: List<Any>) {
        val viewHolder = holder as CardViewHolder
        val item = items[position]
        // A product maps name to the title and imageUrl to the image, so both kinds share one
        // layout and one bind method.
        when (item) {
            is CardArticleItemUIModel -> viewHolder.bind(item.title, item.description, item.image)
            is CardProductItemUIModel -> viewHolder.bind(item.name, item.description, item.imageUrl)
        }
        // Set again on every bind, so a recycled view reports the item now at its position; with a
        // null listener a tap does nothing.
        viewHolder.itemView.setOnClickListener { clickListener?.onItemClicked(item) }
    }

    class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: ImageView = itemView.findImageView(R.id.articleImageView)
        private val titleTextView: TextView = itemView.findTextView(R.id.titleTextView)
        /**
         * The description is shown in the view with id linkTextView.
         */
        private val descTextView: TextView = itemView.findTextView(R.id.linkTextView)

        fun bind(title: String, description: String?, image: String?) {
            titleTextView.text = title
            descTextView.text = description
            imageView.loadUrlCenterCrop(image)
        }
    }
}
