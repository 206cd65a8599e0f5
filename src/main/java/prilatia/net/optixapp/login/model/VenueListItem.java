package prilatia.net.optixapp.login.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import prilatia.net.optixapp.dataModels.Venue;
import prilatia.net.optixapp.venue.venueLocation.VenueLocation;

/** A venue in the organisation lists of the login: the user's memberships, or venues nearby. */
public class VenueListItem {
    @SerializedName("venue_id")
    public int venueId;
    @SerializedName("name")
    public String name;
    @SerializedName("status")
    public int status;
    @SerializedName("membership")
    public Venue.Membership membership;
    /** When the user asked for access, in seconds; 0 when not pending. */
    @SerializedName("requested_timestamp")
    public double requestedTimestamp;
    @SerializedName("custom_terms")
    public String customTerms;
    @SerializedName("locations")
    public List<VenueLocation> locations = new ArrayList<>();
    public transient boolean isHeader;

    public VenueListItem(boolean isHeader) {
        this.isHeader = isHeader;
    }

    public VenueListItem(Venue venue, List<VenueLocation> locations) {
        venueId = venue.venueId;
        name = venue.name;
        membership = venue.membership;
        this.locations = locations;
    }
}
