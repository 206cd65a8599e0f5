package prilatia.net.optixapp.venue.venueLocation

import prilatia.net.optixapp.dataModels.Venue

/** A venue of a network with its locations. */
class VenueInfo(val venue: Venue?, val locations: List<VenueLocation>)
