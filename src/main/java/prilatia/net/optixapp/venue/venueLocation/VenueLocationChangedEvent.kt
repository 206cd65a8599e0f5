package prilatia.net.optixapp.venue.venueLocation

/** Sent on the RxBus when the user selects another location. */
class VenueLocationChangedEvent(val locationId: Int)
