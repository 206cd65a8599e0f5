/*
 * The adapter turns a list of CellItem subclasses into three kinds of row: a 180dp centre-cropped
 * image, a 1dp line, and a shared title/subtitle/amount row for every other item. Setting items
 * replaces the whole list and redraws everything. Binding resets all three texts, the background
 * and the click listener on each text row, because recycled rows are reused across item kinds.
 * Only CellTitleDetailItem rows report clicks.
 */
package prilatia.net.optixapp.products.adapter

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.utilities.AppUtil
import prilatia.net.optixapp.utilities.dpToPx
import prilatia.net.optixapp.utilities.findTextView
import prilatia.net.optixapp.utilities.loadUrlCenterCrop

/** The rows of a product or pass purchase; tapping a title/detail row reports its type. */
class ProductBuyAdapter(
        private val context: Context,
        private val onRowClicked: (ProductBuyAdapterItemType) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These are the values passed to onRowClicked; only CellTitleDetailItem carries one.
     */
    enum class ProductBuyAdapterItemType {
        CELL_ACCOUNT, CELL_NOTES, CELL_QUANTITY, CELL_SUB_TOTAL, CELL_TAX, CELL_TERMS, CELL_USABLE_USER, CELL_WALLET
    }

    /**
     * CellItem is an open base class so that items of different kinds can share one list.
     */
    open class CellItem
    class CellProductImageItem(val imageUrl: String?) : CellItem()
    class CellProductTitleItem(val title: String) : CellItem()
    class CellProductDescriptionItem(val description: String) : CellItem()
    class CellAllowanceImageItem(val imageUrl: String?, val backgroundColor: String?, val name: String, val cost: Double) : CellItem()
    class CellAllowanceDetailItem(val description: String, val accesses: ArrayList<String>, val expiresIn: String) : CellItem()
    class CellGridLineItem : CellItem()
    class CellTitleDetailItem(val type: ProductBuyAdapterItemType, val title: String, val detail: String) : CellItem()

    var items: List<CellItem> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = items.size

    /**
     * Every item other than the product image and the grid line uses the text row, including
     * CellAllowanceImageItem.
     */
    override fun getItemViewType(position: Int) = when (items[position]) {
        is CellProductImageItem -> IMAGE
        is CellGridLineItem -> LINE
        else -> TEXT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = when (viewType) {
            IMAGE -> ImageView(context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dpToPx(180f).toInt())
                scaleType = ImageView.ScaleType.CENTER_CROP
            }
            LINE -> View(context).apply {
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.dpToPx(1f).toInt())
                setBackgroundColor(0x1F000000)
            }
            else -> LayoutInflater.from(context).inflate(R.layout.list_item_w_title_subtitle_amount, parent, false).apply {
                // The bottom border is hidden on every text row.
                findViewById<View>(R.id.sectionBottomBorder).visibility = View.GONE
            }
        }
        // The view holder is an anonymous class with no cached views, so binding looks the text
        // views up each time.
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val view = holder.itemView
        if (item is CellProductImageItem) (view as ImageView).loadUrlCenterCrop(item.imageUrl)
        // Image and line rows stop here. The image row has already loaded its URL, and the line
        // row needs no binding.
        if (getItemViewType(position) != TEXT) return

        // These empty defaults stop a recycled row from showing the previous item's text or
        // colour. For example, a description row shows no title or amount.
        var title = ""
        var subtitle = ""
        var amount = ""
        var background = Color.TRANSPARENT
        when (item) {
            is CellProductTitleItem -> title = item.title
            is CellProductDescriptionItem -> subtitle = item.description
            is CellAllowanceImageItem -> {
                title = item.name
                // The venue's currency symbol is used, or "$" when no venue is loaded, and the
                // cost is converted from Double to Float.
                amount = AppUtil.formatCurrency(APIVenueService.venue?.currencySymbol ?: "$", item.cost.toFloat())
                // If parseColor throws on an unreadable colour string, runCatching swallows the
                // error and the background stays transparent.
                item.backgroundColor?.let { color -> runCatching { background = Color.parseColor(color) } }
            }
            is CellAllowanceDetailItem -> {
                title = item.description
                // The accesses and the expiry are put one per line. For example, two accesses plus
                // an expiry give three lines.
                subtitle = (item.accesses + item.expiresIn).joinToString("\n")
            }
            is CellTitleDetailItem -> {
                title = item.title
                amount = item.detail
            }
        }
        view.findTextView(R.id.titleTextView).text = title
        view.findTextView(R.id.subtitleTextView).text = subtitle
        view.findTextView(R.id.amountTextView).text = amount
        view.setBackgroundColor(background)
        // Other items clear the listener, so a recycled row does not keep an earlier item's click.
        if (item is CellTitleDetailItem) view.setOnClickListener { onRowClicked(item.type) } else view.setOnClickListener(null)
    }

    private companion object {
        /**
         * TEXT, IMAGE and LINE are the view types returned by getItemViewType and used in
         * onCreateViewHolder.
         */
        const val TEXT = 0
        const val IMAGE = 1
        const val LINE = 2
    }
}
