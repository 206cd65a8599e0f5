/*
 * Contract between the presence filter screen and its view model: the view shows loading, members,
 * errors and location boxes, and the view model loads the locations and the members of given
 * location ids.
 */
package prilatia.net.optixapp.connect.directory

import prilatia.net.optixapp.feed.ui.LocationSelectionLifecycle
import prilatia.net.optixapp.utilities.Lifecycle

interface PresenceFilterLifeCycle {
    interface View : Lifecycle.View {
        fun showLoading()
        fun showListOfMembers(members: ArrayList<Member>)
        fun showErrorMessage(throwable: Throwable)
        fun showLocationItems(items: List<LocationSelectionLifecycle.VenueLocationItem>)
    }

    interface ViewModel : Lifecycle.ViewModel {
        fun getGivenChips(): ArrayList<String>
        fun loadMembers(locationIds: List<Int>)
        fun getVenueLocations()
    }
}
