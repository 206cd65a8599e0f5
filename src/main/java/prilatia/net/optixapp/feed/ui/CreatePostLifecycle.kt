/*
 * Defines the contract between the create-post screen and its presenter. The view fills in
 * message, selectedLocationIds and photo, then calls submit. The presenter answers through View's
 * loading, error, empty-content and post-created callbacks, and supplies the profile picture and
 * location choices.
 */
package prilatia.net.optixapp.feed.ui

import prilatia.net.optixapp.utilities.Lifecycle
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

interface CreatePostLifecycle {
    interface Presenter : Lifecycle.ViewModel {
        var message: String?
        var selectedLocationIds: IntArray?
        var photo: String?
        fun submit()
    }

    interface View : Lifecycle.View {
        fun postContentEmpty()
        fun showLoading(show: Boolean, animate: Boolean)
        fun onPostCreated()
        fun showError(error: Throwable)
        fun showProfilePicture(url: String?)
        fun showVenueLocations(locations: LocationSelection)
    }

    /** The locations a post goes to; empty when the organisation has only one. */
    data class LocationSelection(val selection: List<VenueLocation> = emptyList(), val allSelected: Boolean = false)
}
