/*
 * Sets the contract between the location profile screen and its view model. The view model drives
 * loading, layout, host details and errors through View, and the screen starts loading through
 * getVenueLocation.
 */
package prilatia.net.optixapp.venue.venueLocation

import prilatia.net.optixapp.dataModels.UserDetail
import prilatia.net.optixapp.utilities.Lifecycle

interface VenueLocationProfileLifecycle {

    interface View : Lifecycle.View {
        fun buildInitialLayout(venueLocation: VenueLocation)
        fun buildHostDetailLayout(venueLocation: VenueLocation, hostDetail: UserDetail?)
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun showError(code: Int, message: String, detail: String)
    }

    interface ViewModel : Lifecycle.ViewModel {
        /** Loads the location named by the screen's intent, then its host. */
        fun getVenueLocation()
    }
}
