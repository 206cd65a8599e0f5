package prilatia.net.optixapp.venue.venueLocation

import com.google.gson.annotations.SerializedName

/** locations/: the venue's locations. */
class VenueLocationsResponse(@SerializedName("data") val venueLocations: List<VenueLocation>)
