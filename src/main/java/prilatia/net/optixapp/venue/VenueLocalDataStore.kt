package prilatia.net.optixapp.venue

import io.reactivex.Flowable
import prilatia.net.optixapp.bookings.model.FilterSettings
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/** Venue data kept on the device; each stream completes empty when nothing is kept. */
interface VenueLocalDataStore {
    val venue: Flowable<Venue>
    val venueLocations: Flowable<List<VenueLocation>>
    val selectedLocationId: Flowable<Int>

    fun saveVenue(venue: Venue)
    fun saveVenueLocations(venueLocations: List<VenueLocation>)
    fun getResourceFilters(key: String): Flowable<FilterSettings>
    fun saveResourceFilters(filterSettings: FilterSettings, key: String)
}
