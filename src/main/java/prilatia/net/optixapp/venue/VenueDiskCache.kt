/*
 * Implements VenueLocalDataStore over a DiskCache, with each value stored under a fixed string
 * key. Reads are wrapped so that a missing entry gives an empty Flowable rather than null. The
 * selected location id is not stored here. It comes from the shared selectedLocationId helper,
 * which reads preferences.
 */
package prilatia.net.optixapp.venue

import io.reactivex.Flowable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.bookings.model.FilterSettings
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.persistence.DiskCache
import prilatia.net.optixapp.venue.venueLocation.VenueLocation
import prilatia.net.optixapp.venue.venueLocation.VenueLocationsResponse

/** Keeps the venue, its locations and the resource filters on disk, across runs. */
class VenueDiskCache(private val app: PrilatiaApplication, private val diskCache: DiskCache) : VenueLocalDataStore {

    override val venue: Flowable<Venue>
        get() = read(VENUE, Venue::class.java)

    /**
     * Locations are stored wrapped in a VenueLocationsResponse and unwrapped here.
     */
    override val venueLocations: Flowable<List<VenueLocation>>
        get() = read(LOCATIONS, VenueLocationsResponse::class.java).map { it.venueLocations }

    override val selectedLocationId: Flowable<Int>
        get() = selectedLocationId(app)

    override fun saveVenue(venue: Venue) {
        diskCache.put(VENUE, venue)
    }

    override fun saveVenueLocations(venueLocations: List<VenueLocation>) {
        diskCache.put(LOCATIONS, VenueLocationsResponse(venueLocations))
    }

    /**
     * Key "desk" reads the entry "resource_filters_desk", and saveResourceFilters builds the same
     * name, so each key has its own entry.
     */
    override fun getResourceFilters(key: String): Flowable<FilterSettings> =
        read(FILTERS + key, FilterSettings::class.java)

    override fun saveResourceFilters(filterSettings: FilterSettings, key: String) {
        diskCache.put(FILTERS + key, filterSettings)
    }

    /**
     * defer postpones the disk read until subscription, so each subscriber reads the entry as it
     * is then. A null result completes empty, as the interface requires.
     */
    private fun <T> read(key: String, type: Class<T>): Flowable<T> =
        Flowable.defer { diskCache.get(key, type).get()?.let { Flowable.just(it) } ?: Flowable.empty() }

    companion object {
        private const val VENUE = "venue"
        private const val LOCATIONS = "venue_locations"
        private const val FILTERS = "resource_filters_"
    }
}
