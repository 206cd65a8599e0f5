/*
 * Defines the contract for the location picker. The presenter sends rows, each with an id, name
 * and selected flag, or an error to its view.
 */
package prilatia.net.optixapp.feed.ui

import prilatia.net.optixapp.utilities.Lifecycle

interface LocationSelectionLifecycle {
    interface Presenter : Lifecycle.ViewModel

    interface View : Lifecycle.View {
        fun showLocationItems(items: List<VenueLocationItem>)
        fun showError(error: Throwable)
    }

    data class VenueLocationItem(val locationId: Int, val name: String, val selected: Boolean)
}
