/*
 * Feeds a RecyclerView a flat list of typed rows and passes taps back to a Listener. Callers
 * replace items as a whole. Each row's enum ordinal becomes its view type, and that view type
 * picks one of two layouts. Binding then fills the title and subtitle according to the row's
 * concrete Item class. Product and allowance rows bind the same way, showing the name and a price
 * in the current venue's currency.
 */
package prilatia.net.optixapp.products.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.type.ProductType
import prilatia.net.optixapp.utilities.AppUtil

/** The rows of the products home: collections when browsing; a count, then products and passes when searching. */
class ProductsHomeAdapter(val context: Context, private val listener: Listener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The ordinals serve as view-type numbers, so the header check in onCreateViewHolder depends
     * on CELL_SEARCH_HEADER's ordinal.
     */
    enum class ProductsHomeAdapterItemType { CELL_COLLECTION, CELL_SEARCH_HEADER, CELL_PRODUCT, CELL_ALLOWANCE }

    /**
     * Each subclass fixes its own type, and the type decides the row's layout.
     */
    abstract class Item(val type: ProductsHomeAdapterItemType)
    class CollectionItem(val collectionId: String, val collectionType: ProductType, val name: String, val description: String?,
                         val imageUrl: String?) : Item(ProductsHomeAdapterItemType.CELL_COLLECTION)
    class SearchHeaderItem(val title: String) : Item(ProductsHomeAdapterItemType.CELL_SEARCH_HEADER)
    /**
     * The model class is written out in full because this nested class has the same simple name.
     */
    class ProductItem(val product: prilatia.net.optixapp.products.model.ProductItem) : Item(ProductsHomeAdapterItemType.CELL_PRODUCT)
    class AllowanceItem(val product: prilatia.net.optixapp.products.model.ProductItem) : Item(ProductsHomeAdapterItemType.CELL_ALLOWANCE)

    interface Listener {
        fun onCollectionClicked(collection: CollectionItem)
        fun onProductClicked(product: prilatia.net.optixapp.products.model.ProductItem)
    }

    /**
     * Setting the list replaces all rows and redraws every one; nothing is diffed.
     */
    var items: List<Item> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    private val inflater = LayoutInflater.from(context)

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int = items[position].type.ordinal

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only headers use include_header_title; collection, product and allowance rows all share
        // list_item_allowance_plan.
        val layout = if (viewType == ProductsHomeAdapterItemType.CELL_SEARCH_HEADER.ordinal) R.layout.include_header_title else R.layout.list_item_allowance_plan
        // The holder keeps no view references, so views are looked up again on each bind.
        return object : RecyclerView.ViewHolder(inflater.inflate(layout, parent, false)) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        val title = view.findViewById<TextView>(R.id.titleTextView)
        // The subtitle is nullable because a layout may lack subtitleTextView; the title view is
        // expected in both layouts.
        val subtitle: TextView? = view.findViewById(R.id.subtitleTextView)
        when (val item = items[position]) {
            is SearchHeaderItem -> title.text = item.title
            is CollectionItem -> {
                title.text = item.name
                // A null description is shown as empty text, so a reused row does not keep an
                // older subtitle.
                subtitle?.text = item.description ?: ""
                view.setOnClickListener { listener.onCollectionClicked(item) }
            }
            is ProductItem -> bindProduct(view, title, subtitle, item.product)
            is AllowanceItem -> bindProduct(view, title, subtitle, item.product)
        }
    }

    private fun bindProduct(view: View, title: TextView, subtitle: TextView?, product: prilatia.net.optixapp.products.model.ProductItem) {
        title.text = product.name
        // The currency symbol comes from APIVenueService.venue and is empty when no venue is held;
        // the double cost is narrowed to Float for formatting.
        subtitle?.text = AppUtil.formatCurrency(APIVenueService.venue?.currencySymbol ?: "", product.cost.toFloat())
        view.setOnClickListener { listener.onProductClicked(product) }
    }
}
