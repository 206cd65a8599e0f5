/*
 * Shows one collection's products. It reads the collection's id, name, description and image from
 * the intent, then fetches its detail for the selected venue location. The result is flattened
 * into header and product rows for a ProductsHomeAdapter, and tapping a product starts
 * ProductBuyActivity. The request's subscription is kept in a CompositeDisposable that is cleared
 * in onDestroy.
 */
package prilatia.net.optixapp.products.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Inject
import prilatia.net.optixapp.R
import prilatia.net.optixapp.activities.GenericActivity
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.products.adapter.ProductsHomeAdapter
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.type.ProductType
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.utilities.loadUrlCenterCrop
import prilatia.net.optixapp.utilities.rx.withDefaultThreading

/**
 * One product collection at the selected location: its image and description, then its products
 * group by group; a product opens its purchase.
 */
class ProductsCollectionActivity : GenericActivity(), ProductsHomeAdapter.Listener {

    @Inject lateinit var productsRepository: ProductsRepository

    /**
     * Clearing this in onDestroy disposes the pending request, so its callbacks do not touch a
     * destroyed screen.
     */
    private val disposable = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_products_collection)
        // Injection must come before productsRepository is used for the request below.
        getAppComponent().inject(this)
        setupDefaultToolbar(intent.getStringExtra(NAME) ?: "")
        // A missing image URL is passed on as null to the loader.
        findViewById<ImageView>(R.id.imageView).loadUrlCenterCrop(intent.getStringExtra(IMAGE_URL))
        findViewById<TextView>(R.id.descriptionTextView).text = intent.getStringExtra(DESCRIPTION)
        val adapter = ProductsHomeAdapter(this, this)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        // The loading screen stays up until the request succeeds or fails; both callbacks hide it.
        showLoadingScreen(false)
        // The collection id extra is required and throws when absent.
        disposable.add(productsRepository.getProductCollectionDetail(intent.getStringExtra(COLLECTION_ID)!!,
                PersistenceUtil.getSelectedVenueLocationId(this)).withDefaultThreading().subscribe({ collection ->
            hideLoadingScreen(false)
            // Groups "Day" with two products and "Month" with one give five rows: header, product,
            // product, header, product. An empty group still adds its header.
            adapter.items = collection.product_groups().flatMap { group ->
                listOf(ProductsHomeAdapter.SearchHeaderItem(group.name())) + group.products().map {
                    ProductsHomeAdapter.ProductItem(ProductItem.fromQueryProductFragment(it.fragments().productFragment()))
                }
            }
        }, {
            hideLoadingScreen(false)
            // Failure leaves the list empty and shows the load-failed message.
            showErrorMessage(it, getString(R.string.Products_load_failed))
        }))
    }

    override fun onDestroy() {
        disposable.clear()
        super.onDestroy()
    }

    /**
     * Only product rows are built on this screen, so collection taps need no handling.
     */
    override fun onCollectionClicked(collection: ProductsHomeAdapter.CollectionItem) {
    }

    override fun onProductClicked(product: ProductItem) {
        // With isOnBoarding false, the purchase is billed to the product's selected account, which
        // is empty here, so the member's own account pays.
        startActivity(ProductBuyActivity.getStartingIntent(this, product, null, null, isOnBoarding = false, isSinglePayment = false))
    }

    companion object {
        private const val COLLECTION_ID = "collection_id"
        private const val NAME = "collection_name"
        private const val DESCRIPTION = "collection_description"
        private const val IMAGE_URL = "collection_image_url"

        /** The type (regular products or passes) is not read: each product carries its own. */
        @JvmStatic
        fun getStartingIntent(context: Context, collectionId: String, type: ProductType, name: String, description: String?,
                              imageUrl: String?): Intent =
                Intent(context, ProductsCollectionActivity::class.java)
                        .putExtra(COLLECTION_ID, collectionId)
                        .putExtra(NAME, name)
                        .putExtra(DESCRIPTION, description)
                        .putExtra(IMAGE_URL, imageUrl)
    }
}
