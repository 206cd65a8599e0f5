/*
 * Shows one purchase as a list of cells. The sale arrives as a parcelable extra, which
 * getStartingIntent puts under PRODUCT_SALE. A view model is built from that sale and attached to
 * this activity. The view model then hands its rows back through dataLoaded, and each call
 * replaces the adapter's whole list. In onDestroy the view model is detached before the activity's
 * own teardown runs.
 */
package prilatia.net.optixapp.products.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.products.adapter.ProductsPurchaseDetailAdapter
import prilatia.net.optixapp.products.model.ProductSale

/** The details of one purchase of a product or pass. */
class ProductsPurchaseDetailActivity : GenericActivity(), ProductsPurchaseDetailActivityLifecycle.View {

    private lateinit var viewModel: ProductsPurchaseDetailActivityLifecycle.ViewModel
    private lateinit var adapter: ProductsPurchaseDetailAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_products_purchase_detail)
        setupDefaultToolbar(R.string.Products_sale_detail_title)
        // The adapter is created and wired to the list before the view model exists, so dataLoaded
        // always has an adapter to fill whenever the view model calls it.
        adapter = ProductsPurchaseDetailAdapter(this)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        // The extra must be present. An intent not built by getStartingIntent fails here on the
        // non-null assertion before anything is shown.
        viewModel = ProductsPurchaseDetailActivityViewModel(this, intent.getParcelableExtra(PRODUCT_SALE)!!)
        viewModel.onViewAttached(this)
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    override fun dataLoaded(items: ArrayList<ProductsPurchaseDetailAdapter.CellItem>) {
        adapter.items = items
    }

    companion object {
        private const val PRODUCT_SALE = "product_sale"

        @JvmStatic
        fun getStartingIntent(context: Context, productSale: ProductSale): Intent =
                Intent(context, ProductsPurchaseDetailActivity::class.java).putExtra(PRODUCT_SALE, productSale)
    }
}
