/*
 * Sets out the contract between ProductBuyActivity and its view model, building on the shared
 * Lifecycle interfaces. The view model exposes purchase state as properties that the screen reads
 * and writes directly, such as quantity, notes, the selected contract and the usage user. The
 * screen implements callbacks that receive rows, price text, busy state, errors and the finished
 * purchase. loadData starts the flow and buyProduct commits it.
 */
package prilatia.net.optixapp.products.ui

import prilatia.net.optixapp.ProductSaleDraftQuery
import prilatia.net.optixapp.dataModels.AccountContract
import prilatia.net.optixapp.dataModels.Allowance
import prilatia.net.optixapp.fragment.PaymentFragment
import prilatia.net.optixapp.products.adapter.ProductBuyAdapter
import prilatia.net.optixapp.type.ProductType
import prilatia.net.optixapp.utilities.Lifecycle

interface ProductBuyActivityLifecycle {

    interface View : Lifecycle.View {
        /**
         * The screen shows priceStatusWording in front of priceStatus, and shows nothing when
         * priceStatus is null.
         */
        fun dataLoaded(displayList: ArrayList<ProductBuyAdapter.CellItem>, updateMode: Boolean, priceStatusWording: String?, priceStatus: String?)
        fun showRefreshing(refreshing: Boolean, instant: Boolean)
        fun showError(error: Throwable)
        fun showLoadingSpinner()
        fun stopLoadingSpinner()
        fun purchaseCompleted()
    }

    interface ViewModel : Lifecycle.ViewModel {
        val displayList: ArrayList<ProductBuyAdapter.CellItem>
        val accountContracts: ArrayList<AccountContract>
        var selectedPayment: PaymentFragment?
        var quantity: Int
        val productType: ProductType
        var notes: String
        var selectedContract: AccountContract?
        var accessUsageUserId: String?
        val quantityPosition: Int
        val titlePosition: Int
        var userSelectedAllowance: Allowance?
        var draft: ProductSaleDraftQuery.ProductSaleDraft?
        fun loadData()
        fun buyProduct()
    }
}
