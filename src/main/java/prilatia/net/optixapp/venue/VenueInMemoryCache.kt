/*
 * Implements VenueLocalDataStore in memory. Venue and locations are the static fields on
 * APIVenueService, so any other reader of those fields sees what is saved here. Each getter defers
 * its read to subscription and completes empty when the value is null. The selectedLocationId
 * helper at the end reads the stored selected id and drops values of zero or below.
 */
package prilatia.net.optixapp.venue

import io.reactivex.Flowable
import prilatia.net.optixapp.PrilatiaApplication
import prilatia.net.optixapp.api.APIVenueService
import prilatia.net.optixapp.bookings.model.FilterSettings
import prilatia.net.optixapp.dataModels.Venue
import prilatia.net.optixapp.utilities.PersistenceUtil
import prilatia.net.optixapp.venue.venueLocation.VenueLocation

/** Keeps the venue and its locations for the app's run, where APIVenueService shows them. */
class VenueInMemoryCache(private val app: PrilatiaApplication) : VenueLocalDataStore {
    /**
     * Lives only as long as this instance. Keys are used as given, and a second save under the
     * same key replaces the first.
     */
    private val filters = HashMap<String, FilterSettings>()

    override val venue: Flowable<Venue>
        get() = Flowable.defer { APIVenueService.venue?.let { Flowable.just(it) } ?: Flowable.empty() }

    override val venueLocations: Flowable<List<VenueLocation>>
        get() = Flowable.defer { APIVenueService.venueLocations?.let { Flowable.just(it) } ?: Flowable.empty() }

    override val selectedLocationId: Flowable<Int>
        get() = selectedLocationId(app)

    override fun saveVenue(venue: Venue) {
        APIVenueService.venue = venue
    }

    override fun saveVenueLocations(venueLocations: List<VenueLocation>) {
        APIVenueService.venueLocations = venueLocations
    }

    override fun getResourceFilters(key: String): Flowable<FilterSettings> =
        Flowable.defer { filters[key]?.let { Flowable.just(it) } ?: Flowable.empty() }

    override fun saveResourceFilters(filterSettings: FilterSettings, key: String) {
        filters[key] = filterSettings
    }
}

/** The location the user selected, if any. */
internal fun selectedLocationId(app: PrilatiaApplication): Flowable<Int> =
    Flowable.fromCallable { PersistenceUtil.getSelectedVenueLocationId(app) }.filter { it > 0 }
