package prilatia.net.optixapp.venue.venueLocation

import prilatia.net.optixapp.utilities.Lifecycle

interface VenueLocationSelectionLifecycle {

    interface View : Lifecycle.View {
        fun showRefreshing(refreshing: Boolean, animation: Boolean)
        fun showVenueLocationsList(items: ArrayList<VenueLocationSelectionViewModel.NetworkItem>)
        fun locationSelected(venueId: Int, locationId: Int)
        fun showError(code: Int, message: String, detail: String)
    }

    interface ViewModel : Lifecycle.ViewModel {
        /** Loads the locations to pick from: the network's venues, or the venue's own. */
        fun getVenueInfo()

        /** Moves the app to the picked location, switching the venue first when it is another. */
        fun selectedVenueLocation(venueId: Int, locationId: Int)
    }
}
