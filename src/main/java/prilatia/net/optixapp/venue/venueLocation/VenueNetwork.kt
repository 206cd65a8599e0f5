package prilatia.net.optixapp.venue.venueLocation

/** A network of venues whose members may use each other's locations. */
class VenueNetwork(val networkId: Int, val name: String, val venueInfos: MutableList<VenueInfo>)
