package prilatia.net.optixapp.api;

import java.util.List;

import prilatia.net.optixapp.dataModels.Venue;
import prilatia.net.optixapp.venue.venueLocation.VenueLocation;

/** The current venue and its locations, as last loaded, for code that has no repository at hand. */
public final class APIVenueService {
    public static Venue venue;
    public static List<VenueLocation> venueLocations;

    private APIVenueService() {
    }
}
