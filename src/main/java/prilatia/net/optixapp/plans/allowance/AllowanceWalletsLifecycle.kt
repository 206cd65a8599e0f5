/*
 * Defines the contract for the allowance wallets screen: the view model's getData loads the data,
 * and the view receives the wallets, an optional passes collection and a plan-template flag, the
 * refreshing state, or an error.
 */
package prilatia.net.optixapp.plans.allowance

import prilatia.net.optixapp.AccountWalletsQuery
import prilatia.net.optixapp.fragment.ProductPassesCollectionFragment
import prilatia.net.optixapp.utilities.Lifecycle

interface AllowanceWalletsLifecycle {
    interface View: Lifecycle.View {
        fun updateDisplay(allowanceWallets: List<AccountWalletsQuery.AccountWallet>, passesCollection:  ProductPassesCollectionFragment?, havePlanTemplates: Boolean)
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun showError(code: Int, message: String, detail: String)
    }

    interface ViewModel: Lifecycle.ViewModel {
        fun getData()
    }
}
