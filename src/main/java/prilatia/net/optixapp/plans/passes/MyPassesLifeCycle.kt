/*
 * Declares the contract between the passes list fragment and its view model. The view model
 * receives getData and goToBuyPass, and it reports back through updateDisplay, showRefreshing and
 * showError.
 */
package prilatia.net.optixapp.plans.passes

import android.content.Context
import prilatia.net.optixapp.fragment.ProductPassesCollectionFragment
import prilatia.net.optixapp.products.model.ProductSale

interface MyPassesLifeCycle {

    interface View : prilatia.net.optixapp.utilities.Lifecycle.View {
        fun updateDisplay(myPasses: List<ProductSale>, passesCollection: ProductPassesCollectionFragment?)
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun showError(code: Int, message: String, detail: String)
    }

    interface ViewModel : prilatia.net.optixapp.utilities.Lifecycle.ViewModel {
        /**
         * activePasses chooses between active and expired passes.
         */
        fun getData(activePasses: Boolean, getPassesCollection: Boolean)
        fun goToBuyPass(context: Context)
    }

}
