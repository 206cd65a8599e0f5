package prilatia.net.optixapp.products.ui

import prilatia.net.optixapp.products.adapter.ProductsPurchaseDetailAdapter
import prilatia.net.optixapp.utilities.Lifecycle

/** Contract between ProductsPurchaseDetailActivity and its view model. */
interface ProductsPurchaseDetailActivityLifecycle {

    interface View : Lifecycle.View {
        fun dataLoaded(items: ArrayList<ProductsPurchaseDetailAdapter.CellItem>)
    }

    interface ViewModel : Lifecycle.ViewModel {
        /** The index of the title row (after the image row, if any). */
        val titlePosition: Int
        val displayList: ArrayList<ProductsPurchaseDetailAdapter.CellItem>
        fun loadData()
    }
}
