/*
 * Declares the server calls for venue data as RxJava types. Most lookups are one-shot Single
 * results. Issue reports, location lists and a user's venue list are Flowable streams.
 */
package prilatia.net.optixapp.venue;

import java.io.File;
import java.util.List;

import io.reactivex.Flowable;
import io.reactivex.Single;
import prilatia.net.optixapp.dataModels.Amenity;
import prilatia.net.optixapp.dataModels.Venue;
import prilatia.net.optixapp.login.model.VenueListItem;
import prilatia.net.optixapp.plans.model.PlanKotlin;
import prilatia.net.optixapp.venue.venueLocation.VenueLocation;
import prilatia.net.optixapp.venue.venueLocation.VenueNetwork;

/** The venue data that the server holds. */
public interface VenueRemoteDataStore {
    /**
     * locationId and workspaceId say where the issue is; the note and image file travel with the
     * report.
     */
    Flowable<Boolean> reportIssue(String category, String subcategory, int locationId, int workspaceId, String note, File imageFile);

    Flowable<List<VenueLocation>> getVenueLocations();

    Flowable<VenueLocation> getVenueLocation(int locationId);

    Single<List<PlanKotlin>> getAllPlans();

    Flowable<List<VenueListItem>> getUserVenueList(String email);

    /**
     * Longitude comes before latitude in the parameters.
     */
    Single<List<VenueListItem>> getVenueList(double longitude, double latitude);

    Single<List<Amenity>> getWorkspaceAmenities();

    Single<Venue> getVenue(int venueId);

    Single<Boolean> getIsNetwork();

    Single<VenueNetwork> getVenueNetwork(int venueId);
}
