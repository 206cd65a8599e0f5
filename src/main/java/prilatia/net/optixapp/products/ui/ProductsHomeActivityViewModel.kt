/*
 * Drives the products home screen, which shows either the venue's product collections or search
 * results for a query. Requests from setSelectedType and loadData pass through loadCollections or
 * loadSearch. Those serve a cached result at once or record the wanted key in needFetch.
 * nextFetchInQueueIfNeeded then starts one network load at a time, waiting until 400 ms have
 * passed since the last action. The load methods page through the repository 100 rows at a time
 * and build adapter items for dataFetched, which caches them, publishes displayList when nothing
 * newer is queued, and returns to the queue; fetchingFor marks the key in flight so responses for
 * an older key are ignored.
 */
package prilatia.net.optixapp.products.ui

import android.content.Context

import io.reactivex.disposables.CompositeDisposable

import java.util.Date
import java.util.Timer
import java.util.TimerTask

import prilatia.net.optixapp.GetProductCollectionsQuery
import prilatia.net.optixapp.GetProductsQuery
import prilatia.net.optixapp.R
import prilatia.net.optixapp.products.ProductsRepository
import prilatia.net.optixapp.products.adapter.ProductsHomeAdapter
import prilatia.net.optixapp.products.model.ProductItem
import prilatia.net.optixapp.type.ProductType
import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.utilities.rx.runOnUIWithSecDelay
import prilatia.net.optixapp.utilities.rx.withDefaultThreading
import prilatia.net.optixapp.venue.VenueRepository

/**
 * Keeps one cache for collections and one for the most recent search string; detaching the view
 * drops subscriptions and the pending timer, not the caches.
 */
class ProductsHomeActivityViewModel (
    private val context: Context,
    private val productsRepository: ProductsRepository,
    private val venueRepository: VenueRepository
): ProductsHomeActivityLifecycle.ViewModel {
    /**
     * Raw ProductType value used as a filter, where null means all types; changing it drops the
     * collections cache in setSelectedType.
     */
    private var selectedType: String? = null
    private var view: ProductsHomeActivityLifecycle.View? = null
    private val disposable = CompositeDisposable()
    
    /**
     * Collections cache, built under the selectedType in force when it was fetched; null means the
     * next collections request must fetch.
     */
    private var collections: ArrayList<ProductsHomeAdapter.Item>? = null
    
    /**
     * Cached search items, valid only while searchResultsFor equals the requested query, so one
     * query is kept at a time.
     */
    private var searchResults: ArrayList<ProductsHomeAdapter.Item>? = null
    private var searchResultsFor: String? = null
    
    private var needFetch: String? = null // null - no fetch needed, blank - collections, any string - search
    private var fetchingFor: String? = null // null - not fetching, blank - collections, any string - search
    
    /**
     * What the view was last given; displayListFor is blank for collections or holds the query
     * string for search results.
     */
    override var displayList: ArrayList<ProductsHomeAdapter.Item> = arrayListOf()
        private set
    override var displayListFor: String = ""
        private set
    
    /**
     * Time of the latest load request, the base for the 400 ms debounce in
     * nextFetchInQueueIfNeeded.
     */
    private var lastActionTimestamp: Long = 0
    private var timer: Timer? = null
    
    override fun onViewAttached(callback: Lifecycle.View) {
        // The cast throws ClassCastException if a view of another lifecycle type is attached.
        this.view = callback as ProductsHomeActivityLifecycle.View
    }
    
    override fun onViewDetached() {
        // Clearing the CompositeDisposable stops callbacks from in-flight pages, and cancelling
        // the timer stops a debounced fetch from starting.
        disposable.clear()
        this.timer?.cancel()
        this.view = null
    }
    
    /**
     * A blank search, or the literal text "null", falls back to collections without forcing a
     * refresh, so the cache is reused if the type did not change; a real query is always forced,
     * discarding the cached search match.
     */
    override fun setSelectedType(type: String?, searchStr: CharSequence?) {
        if (this.selectedType != type) {
            this.collections = null
        }
        this.selectedType = type
        if (searchStr == null || searchStr.isBlank() || searchStr == "null") {
            this.loadCollections(false)
        } else {
            this.loadData(searchStr, true)
        }
    }
    
    /**
     * Blank text goes to collections with the caller's forceRefresh; otherwise forceRefresh clears
     * searchResultsFor so loadSearch misses its cache.
     */
    override fun loadData(searchStr: CharSequence?, forceRefresh: Boolean) {
        if (searchStr == null || searchStr.isBlank()) {
            this.loadCollections(forceRefresh)
        } else {
            if (forceRefresh) {
                this.searchResultsFor = null
            }
            this.loadSearch(searchStr.toString())
        }
    }
    
    /**
     * A cache hit is delivered at once; otherwise the refresh spinner is shown and the request is
     * either merged with a running collections load, queued behind another load, or queued and
     * started right away.
     */
    private fun loadCollections(forceRefresh: Boolean) {
        this.lastActionTimestamp = Date().time
        this.timer?.cancel()
        
        if (!forceRefresh && this.collections != null) {
            // Setting fetchingFor to blank makes dataFetched accept the cached list; it then
            // clears fetchingFor, so any in-flight response for another key fails its check and is
            // dropped.
            this.fetchingFor = ""
            this.needFetch = null
            this.dataFetched(this.collections!!, "")
            return
        }
        
        this.view?.showRefreshing(true, false)
        
        // The same key is already loading, so clearing needFetch drops whatever was queued behind
        // it and the running load will publish.
        if (this.fetchingFor == "") {
            this.needFetch = null
            return
        }
        
        // Another key is loading; this one waits in needFetch until that load's dataFetched runs
        // the queue.
        if (this.fetchingFor != null) {
            this.needFetch = ""
            return
        }
        
        this.needFetch = ""
        this.nextFetchInQueueIfNeeded()
    }
    
    
    /**
     * Works like loadCollections with the query string as the key.
     */
    private fun loadSearch(searchStr: String) {
        this.lastActionTimestamp = Date().time
        this.timer?.cancel()
    
        if (this.searchResultsFor == searchStr && this.searchResults != null) {
            this.fetchingFor = searchStr
            this.needFetch = null
            this.dataFetched(this.searchResults!!, searchStr)
            return
        }
    
        this.view?.showRefreshing(true, false)
        
        if (this.fetchingFor == searchStr) {
            this.needFetch = null
            return
        }
    
        if (this.fetchingFor != null) {
            this.needFetch = searchStr
            return
        }
    
        this.needFetch = searchStr
        this.nextFetchInQueueIfNeeded()
    }
    
    private var fetchingCollectionsData: ArrayList<GetProductCollectionsQuery.Data1> = arrayListOf()
    /**
     * Loads one page; fetchingCollectionsData gathers rows across pages and is reset before page 1
     * and again in dataFetched. blockingFirst waits for the selected location id on the calling
     * thread.
     */
    private fun loadCollectionsNow(page: Int) {
        this.fetchingFor = ""
        val resultList: ArrayList<ProductsHomeAdapter.Item> = arrayListOf()
        
        this.lastActionTimestamp = Date().time
        this.timer?.cancel()
        
        disposable.addAll(productsRepository.getProductCollections(
            venueRepository.selectedLocationId.blockingFirst(), 100, page, ProductType.`$UNKNOWN`)
            .withDefaultThreading()
            .subscribe(
                { collections ->
                    if (this.fetchingFor == "") {
                        // Results are used only while collections are still the key in flight, so
                        // a superseded response is ignored.
                        this.fetchingCollectionsData.addAll(collections.data())
                        
                        // Paging example: total 250 gives pages of 100, 100 and 50; after page 2
                        // the buffer holds 200, which is below 250, so page 3 is requested, and
                        // after it 250 stops. An empty page also stops the loop.
                        if (collections.total() > this.fetchingCollectionsData.size && collections.data().size > 0) {
                            this.loadCollectionsNow(page + 1)
                            return@subscribe
                        }
                        
                        if (this.fetchingCollectionsData.size > 0) {
                            for (item in this.fetchingCollectionsData) {
                                val type = item.fragments().productCollectionFragment().type()
                                // Only REGULAR and PASS collections are kept, and with a selected
                                // type only those whose raw value matches it.
                                if (type != ProductType.REGULAR && type != ProductType.PASS) {
                                    continue
                                }
    
                                val i = item.fragments().productCollectionFragment()
                                if (this.selectedType != null && this.selectedType != type.rawValue()) {
                                    continue
                                }
    
                                // The image URL is null when any step of the image fragment chain
                                // is null.
                                val collectionItem = ProductsHomeAdapter.CollectionItem(
                                    i.product_collection_id(), i.type(), i.name(),
                                    i.description(), i.image()?.fragments()?.imageFragment()?.url()
                                )
                                resultList.add(collectionItem)
                            }
                        }
    
                        this.dataFetched(resultList, "")
                    }
                },
                { error ->
                    if (this.fetchingFor == "") {
                        // Both markers are reset on error, so nothing stays queued and the next
                        // request starts fresh.
                        this.fetchingFor = null
                        this.needFetch = null
                        this.view?.showError(error)
                        this.view?.showRefreshing(false, false)
                    }
                }
            ))
    }
    
    private var fetchingSearchResultsData: ArrayList<GetProductsQuery.Data1> = arrayListOf()
    /**
     * selectedType arrives as an argument taken when the fetch was dequeued, so every page of one
     * search uses the same filter.
     */
    private fun loadSearchNow(searchStr: String, selectedType: String?, page: Int) {
        this.fetchingFor = searchStr
        val resultList: ArrayList<ProductsHomeAdapter.Item> = arrayListOf()
        
        this.lastActionTimestamp = Date().time
        this.timer?.cancel()
        
        disposable.addAll(productsRepository.getProducts(
            venueRepository.selectedLocationId.blockingFirst(), searchStr, selectedType,
            100, page, true)
            .withDefaultThreading()
            .subscribe(
                { products ->
                    if (this.fetchingFor == null || this.fetchingFor != searchStr) { return@subscribe }
    
                    // Reached only while this query is still the key in flight; older responses
                    // return early above.
                    this.fetchingSearchResultsData.addAll(products.data())
                    
                    if (products.total() > this.fetchingSearchResultsData.size && products.data().size > 0) {
                        this.loadSearchNow(searchStr, selectedType, page + 1)
                        return@subscribe
                    }
    
                    // The header count is the number of fetched rows, taken before the loop below
                    // skips rows that are neither REGULAR nor PASS.
                    if(this.fetchingSearchResultsData.size == 0) {
                        resultList.add(ProductsHomeAdapter.SearchHeaderItem(context.getString(R.string.Products_No_Results)))
                    } else if (this.fetchingSearchResultsData.size == 1) {
                        resultList.add(ProductsHomeAdapter.SearchHeaderItem(context.getString(R.string.Products_1_Result)))
                    } else {
                        resultList.add(ProductsHomeAdapter.SearchHeaderItem(String.format(
                            context.getString(R.string.Products_n_results), this.fetchingSearchResultsData.size
                        )))
                    }
                    
                    if (this.fetchingSearchResultsData.size > 0) {
                        this.fetchingSearchResultsData.forEach { item ->
                            val product = ProductItem.fromQueryProductFragment(item.fragments().productFragment())
                            // REGULAR products become product cells and PASS products become
                            // allowance cells; other types get no cell.
                            if (product.type == ProductType.REGULAR) {
                                resultList.add(ProductsHomeAdapter.ProductItem(product))
                            } else if (product.type == ProductType.PASS) {
                                resultList.add(ProductsHomeAdapter.AllowanceItem(product))
                            }
                        }
                    }
                    
                    this.dataFetched(resultList, searchStr)
                },
                {
                    // Errors are reported only for the query still in flight; an error from a
                    // superseded query is ignored.
                    if (this.fetchingFor != null && this.fetchingFor == searchStr) {
                        this.fetchingFor = null
                        this.needFetch = null
                        this.view?.showError(it)
                        this.view?.showRefreshing(false, false)
                    }
                }
            ))
    }
    
    /**
     * Accepts items only for the key in fetchingFor; on a mismatch it only runs the queue.
     * Collections refill their cache and, with a selected type, keep only collection cells whose
     * raw type matches, so "PASS" keeps only PASS collections. Search results replace the single
     * cached query.
     */
    private fun dataFetched(items: ArrayList<ProductsHomeAdapter.Item>, resultsFor: String) {
        if (resultsFor == this.fetchingFor) {
            var result = items
            
            if (resultsFor.isBlank()) {
                this.fetchingCollectionsData = arrayListOf()
                this.collections = items
                
                if (selectedType != null) {
                    val filteredCollections: ArrayList<ProductsHomeAdapter.Item> = arrayListOf()
                    items.forEach {
                        if (it.type == ProductsHomeAdapter.ProductsHomeAdapterItemType.CELL_COLLECTION
                            && (it as ProductsHomeAdapter.CollectionItem).collectionType.rawValue() == selectedType
                        ) {
                            filteredCollections.add(it)
                        }
                    }
                    
                    result = filteredCollections
                }
            } else {
                this.fetchingSearchResultsData = arrayListOf()
                this.searchResults = items
                this.searchResultsFor = resultsFor
            }
            
            // Publishes only when no newer request is queued, so results for a key the user has
            // already left never reach the screen; they stay cached for later.
            if (this.needFetch == null) {
                this.displayList = result
                this.displayListFor = resultsFor
            }
    
            // Clearing fetchingFor lets the queue call below start the next request.
            this.fetchingFor = null
        }

        this.nextFetchInQueueIfNeeded()
    }

    /**
     * With nothing queued it stops the spinner and hands displayList to the view; otherwise it
     * starts the queued fetch once the debounce has passed.
     */
    private fun nextFetchInQueueIfNeeded() {
        if (this.needFetch == null) {
            this.view?.showRefreshing(false, false)
            // The empty state is shown only for an empty collections list, since a search list
            // always begins with a header item.
            if (this.displayList.size == 0 && this.displayListFor == "") {
                this.view?.showEmptyState(true)
            } else {
                this.view?.showEmptyState(false)
            }
            this.view?.dataLoaded(this.displayList)
        } else {
            this.timer?.cancel()

            // Debounce example: if the last action was 150 ms ago, the timer fires after 250 ms
            // and the check repeats, so rapid typing leads to one fetch for the final key.
            var diff = Date().time - this.lastActionTimestamp
            if (diff < 400) {
                this.timer = Timer()
                // Timer runs its task on its own thread, so the retry goes back through
                // runOnUIWithSecDelay.
                this.timer!!.schedule(object : TimerTask() {
                    override fun run() {
                        runOnUIWithSecDelay {
                            this@ProductsHomeActivityViewModel.nextFetchInQueueIfNeeded()
                        }
                    }
                }, 400 - diff)
                return
            }

            // A blank key means collections; the page buffer is emptied and needFetch cleared
            // before loading, so a new request can queue behind this one.
            if (this.needFetch!!.isBlank()) {
                this.fetchingCollectionsData = arrayListOf()
                this.needFetch = null
			    this.loadCollectionsNow(1)
            } else {
                this.fetchingSearchResultsData = arrayListOf()
                val searchStr = this.needFetch
                this.needFetch = null
                this.loadSearchNow(searchStr!!, this.selectedType, 1)
            }
        }
    }
}
