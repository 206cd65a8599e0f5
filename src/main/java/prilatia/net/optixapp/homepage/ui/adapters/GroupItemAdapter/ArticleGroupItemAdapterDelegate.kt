/*
 * Shows a list of ArticleItem objects as cards with an image, a title and a description, and
 * passes the tapped article to the click listener. The layout is chosen at holder creation:
 * exactly one item uses the full-size card, and any other count uses the regular card. Binding
 * fills every view from scratch, so recycled holders keep no content from earlier articles.
 */
package prilatia.net.optixapp.homepage.ui.adapters.GroupItemAdapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import prilatia.net.optixapp.R
import prilatia.net.optixapp.homepage.model.ArticleItem
import prilatia.net.optixapp.homepage.ui.GroupItemRecyclerView
import prilatia.net.optixapp.utilities.findImageView
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.utilities.loadCenterCrop

class ArticleGroupItemAdapterDelegate(context: Context, private val items: List<ArticleItem>, val clickListener: GroupItemRecyclerView.GroupItemClickListener?) : GroupItemRecyclerView.GroupAdapterDelegate() {

    /**
     * Built once from the constructor context and reused for every holder, rather than taken from
     * each parent.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        return if (itemCount() == 1) {
            ArticleViewHolder(inflater.inflate(R.layout.list_item_homepage_card_full_size, parent, false))
        } else {
            ArticleViewHolder(inflater.inflate(R.layout.list_item_homepage_card, parent, false))
        }
    }

    override fun itemCount() = items.size

    /**
     * The cast is unchecked and payloads are ignored, so each bind is a full rebind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int, payloads: List<Any>) {
        val viewHolder = holder as ArticleViewHolder
        val item = items[position]
        viewHolder.titleTextView.text = item.title
        // The view named linkTextView shows the article's description.
        viewHolder.linkTextView.text = item.description
        val imageUrl = item.imageUrl
        // Only non-empty http or https URLs are loaded, and the literal text "null" is skipped.
        // Any other value clears the image view.
        if (!imageUrl.isNullOrEmpty() && "null" != imageUrl && (imageUrl.startsWith("http://") || imageUrl.startsWith("https://"))) {
            loadCenterCrop(viewHolder.imageView, imageUrl)
        } else {
            // Clearing the bitmap stops a recycled holder from showing the previous article's
            // image.
            viewHolder.imageView.setImageBitmap(null)
        }
        viewHolder.itemView.setOnClickListener { clickListener?.onGroupItemClicked(item) }
    }

    class ArticleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = findImageView(itemView, R.id.articleImageView)
        val titleTextView: TextView = findTextView(itemView, R.id.titleTextView)
        val linkTextView: TextView = findTextView(itemView, R.id.linkTextView)
    }
}
