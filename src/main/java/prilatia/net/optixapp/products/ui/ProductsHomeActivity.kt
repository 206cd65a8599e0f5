/*
 * Shows the products home and leaves loading to ProductsHomeActivityViewModel. The view model
 * receives the search text at startup and on every edit, and the chip's type on each chip tap. It
 * reports rows, loading, empty state and errors back through the View callbacks. A tapped
 * collection opens its collection screen through OptixNavUtils, and a tapped product opens the
 * purchase screen.
 */
package prilatia.net.optixapp.products.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import javax.inject.Inject
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.fragments.HorizontalChipsBar.HorizontalChipsBarFragment
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.products.adapter.ProductsHomeAdapter
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.type.ProductType
import prilatia.net.optixapp.utilities.OptixNavUtils
import prilatia.net.optixapp.venue.VenueRepository

/** Browses the product collections, filtered by type, or searches the products by name. */
class ProductsHomeActivity : GenericActivity(), ProductsHomeActivityLifecycle.View,
    HorizontalChipsBarFragment.HorizontalChipsBarFragmentListener, ProductsHomeAdapter.Listener {

    /**
     * These are filled by the inject call in onCreate, which runs before the view model is built
     * from them.
     */
    @Inject lateinit var productsRepository: ProductsRepository
    @Inject lateinit var venueRepository: VenueRepository

    private lateinit var viewModel: ProductsHomeActivityLifecycle.ViewModel
    private lateinit var adapter: ProductsHomeAdapter
    private lateinit var searchEditText: EditText
    private lateinit var chipsBar: HorizontalChipsBarFragment

    /** The chips and the type each one filters by (null: every type). */
    private val chipTypes = listOf("All" to null, "Products" to ProductType.REGULAR.rawValue(), "Passes" to ProductType.PASS.rawValue())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_products_home)
        getAppComponent().inject(this)
        setupDefaultToolbar(R.string.Products_title)
        viewModel = ProductsHomeActivityViewModel(this, productsRepository, venueRepository)
        viewModel.onViewAttached(this)

        adapter = ProductsHomeAdapter(this, this)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        chipsBar = supportFragmentManager.findFragmentById(R.id.horizontalChipsBarFragment) as HorizontalChipsBarFragment
        chipsBar.setListener(this)
        // Each chip uses its label as both id and text, and only index 0 ("All") starts selected.
        chipsBar.setData(ArrayList(chipTypes.mapIndexed { i, chip -> HorizontalChipsBarFragment.ChipItemData(chip.first, chip.first, i == 0) }))

        searchEditText = findViewById(R.id.searchEditText)
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Every edit triggers a load with the whole current text and no forced refresh.
                viewModel.loadData(s, false)
            }
        })
        // The first load uses whatever text the field holds and runs after the watcher is
        // attached.
        viewModel.loadData(searchEditText.text, false)
    }

    override fun onDestroy() {
        viewModel.onViewDetached()
        super.onDestroy()
    }

    override fun horizontalChipsBarValueChanged(position: Int, selected: Boolean) {
        // The selected flag is ignored; the tapped chip is marked selected.
        chipsBar.setSelected(true, position, true, true)
        // The position indexes chipTypes, so 0 passes null (every type) and 2 passes PASS's raw
        // value. The current search text goes along so the filter applies to the same query.
        viewModel.setSelectedType(chipTypes[position].second, searchEditText.text)
    }

    override fun dataLoaded(items: ArrayList<ProductsHomeAdapter.Item>) {
        adapter.items = items
    }

    override fun showRefreshing(refreshing: Boolean, animation: Boolean) {
        // The animation flag goes to whichever loading-screen call runs.
        if (refreshing) showLoadingScreen(animation) else hideLoadingScreen(animation)
    }

    override fun showEmptyState(show: Boolean) {
        // The empty view is hidden with GONE, so it takes no space in the layout.
        findViewById<View>(R.id.emptyTextView).visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun showError(error: Throwable) {
        showErrorMessage(error, getString(R.string.Products_load_failed))
    }

    override fun onCollectionClicked(collection: ProductsHomeAdapter.CollectionItem) {
        // Forwards every field of the row, so the collection screen can show its header without
        // loading it again.
        OptixNavUtils.Products.openProductsCollectionHome(this, collection.collectionId, collection.collectionType,
                collection.name, collection.description, collection.imageUrl)
    }

    override fun onProductClicked(product: ProductItem) {
        // With isOnBoarding false, the buy screen uses the product's own selected account.
        startActivity(ProductBuyActivity.getStartingIntent(this, product, null, null, isOnBoarding = false, isSinglePayment = false))
    }

    companion object {
        @JvmStatic
        fun getStartingIntent(context: Context): Intent = Intent(context, ProductsHomeActivity::class.java)
    }
}
