/*
 * Renders a purchase's details as a vertical list of four row kinds. Each CellItem carries an
 * integer kind from the companion constants, used directly as its view type. onCreateViewHolder
 * builds a 200dp ImageView for images, inflates layouts for title and detail rows, and makes a
 * blank 24dp view for anything else. Binding fills only the image and text rows; footers have
 * nothing to bind.
 */
package prilatia.net.optixapp.products.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.loadUrlCenterCrop

/** The rows of a purchase: image, title, title-and-detail rows and a closing footer. */
class ProductsPurchaseDetailAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The kind must be one of the companion constants; any other value falls through to the spacer
     * view.
     */
    abstract class CellItem(val kind: Int)
    class CellProductImageItem(val imageUrl: String) : CellItem(IMAGE)
    class CellProductTitleItem(val title: String) : CellItem(TITLE)
    class CellTitleDetailItem(val title: String, val detail: String) : CellItem(DETAIL)
    class SectionFooterItem : CellItem(FOOTER)

    /**
     * Assigning the list replaces every row and redraws them all.
     */
    var items: List<CellItem> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    private val inflater = LayoutInflater.from(context)

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].kind

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = when (viewType) {
            // The image view is created in code with full width and a fixed 200dp height; the
            // ImageView cast in onBindViewHolder relies on this branch.
            IMAGE -> ImageView(context).apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dpToPixel(200f)) }
            TITLE -> inflater.inflate(R.layout.include_header_title, parent, false)
            DETAIL -> inflater.inflate(R.layout.plan_v2_list_item_usage, parent, false)
            else -> View(context).apply { layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AppUtil.dpToPixel(24f)) }
        }
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        when (val item = items[position]) {
            is CellProductImageItem -> (view as ImageView).loadUrlCenterCrop(item.imageUrl)
            is CellProductTitleItem -> view.findViewById<TextView>(R.id.titleTextView).text = item.title
            is CellTitleDetailItem -> {
                view.findViewById<TextView>(R.id.titleTextView).text = item.title
                view.findViewById<TextView>(R.id.subtitleTextView).text = item.detail
            }
        }
    }

    /**
     * The constants are private, so only the item classes above can produce row kinds.
     */
    companion object {
        private const val IMAGE = 1
        private const val TITLE = 2
        private const val DETAIL = 3
        private const val FOOTER = 4
    }
}
