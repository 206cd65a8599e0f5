/*
 * Use-case helpers that combine repository calls into single streams.
 */
package prilatia.net.optixapp.bookings

import io.reactivex.Flowable

import prilatia.net.optixapp.bookings.model.ResourceAvailability
import prilatia.net.optixapp.teams.TeamRepository
import prilatia.net.optixapp.venue.VenueRepository

/**
 * Blocks the calling thread until the selected location id emits, then asks the booking repository
 * for that location's availability.
 */
fun getResourceAvailability(
    bookingRepo: BookingsRepository,
    venueRepo: VenueRepository,
    bookingSpecId: Int,
    invalidCache: Boolean
): Flowable<List<ResourceAvailability>> = venueRepo.selectedLocationId
    .blockingFirst()
    .let { bookingRepo.getResourceAvailability(it, bookingSpecId, invalidCache) }


/**
 * Any failure loading organizations reports a count of zero instead of an error.
 */
fun getTeamMembershipCount(teamsRepo: TeamRepository, invalidateCache: Boolean = false): Flowable<Int> = teamsRepo
    .getUserOrganizations(onlyAdmin = false, invalidateCache = invalidateCache)
    .map { it.size }
    .onErrorReturn { 0 }
