/*
 * Declares the resource detail contract: the screen only asks to set or clear the favourite, and
 * the view model answers with the resource, the favourite's outcome or an error.
 */
package prilatia.net.optixapp.bookings.activity

import prilatia.net.optixapp.dataModels.Resource
import prilatia.net.optixapp.utilities.Lifecycle

interface ResourceDetailsLifecycle {
    interface View : Lifecycle.View {
        fun showResourceDetail(resource: Resource)
        fun favoriteSuccess(resourceId: Int)
        fun favoriteFailed()
        fun showError(t: Throwable, fallbackMessage: String?)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun favoriteResource(favorite: Boolean)
    }
}
