/*
 * The view model takes the search text and type filter and answers with adapter rows. The view
 * shows those rows along with the loading, empty and error states.
 */
package prilatia.net.optixapp.products.ui

import prilatia.net.optixapp.products.adapter.ProductsHomeAdapter
import prilatia.net.optixapp.utilities.Lifecycle

/** Contract between ProductsHomeActivity and its view model. */
interface ProductsHomeActivityLifecycle {

    interface View : Lifecycle.View {
        fun dataLoaded(items: ArrayList<ProductsHomeAdapter.Item>)
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun showEmptyState(show: Boolean)
        fun showError(error: Throwable)
    }

    interface ViewModel : Lifecycle.ViewModel {
        val displayList: ArrayList<ProductsHomeAdapter.Item>
        val displayListFor: String
        fun setSelectedType(type: String?, searchStr: CharSequence?)
        /**
         * forceRefresh is false from each call made by ProductsHomeActivity.
         */
        fun loadData(searchStr: CharSequence?, forceRefresh: Boolean)
    }
}
