/*
 * Builds a location from a JSON object and keeps the raw JSON text. Simple fields are read with
 * defaults, and nested objects and arrays go to a shared Gson. Gson, through Adapter, and
 * Parcelable, through CREATOR, both rebuild from that text with the same constructor, so each path
 * gives the same fields. The static lookups search the location list held on APIVenueService.
 */
package prilatia.net.optixapp.venue.venueLocation;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import prilatia.net.optixapp.api.APIVenueService;
import prilatia.net.optixapp.dataModels.AmenityResponse;
import prilatia.net.optixapp.dataModels.OperationHour;
import prilatia.net.optixapp.utilities.PersistenceUtil;

/**
 * One location of a venue, as locations/ returns it (scopes hours, map, wifi_ip, gallery,
 * amenities, host). Gson reads it through the same JSON constructor.
 */
@JsonAdapter(VenueLocation.Adapter.class)
public class VenueLocation implements Parcelable {
    private static final Gson GSON = new Gson();

    public final int locationId;
    public final int venueId;
    public final String name;
    public final String description;
    public final String fullAddress;
    public final String directions;
    public final String timezone;
    public final double latitude;
    public final double longitude;
    /** How far from the location, in metres, the user still counts as there. */
    public final double radius;
    public final int coordinatesOverridden;
    /** Distance from the point a venue search was made at, as the server gives it. */
    public final float distance;
    /**
     * Not part of the JSON: it is -1 until a caller sets it. It is kept across parcelling but
     * dropped by Gson serialization.
     */
    public float distanceFromCurrentLocation = -1f;
    public final String website;
    public final String phoneNumber;
    public final String email;
    public final List<Gallery> gallery;
    public final AmenityResponse amenities;
    /** Opening hours by weekday (1 = Sunday ... 7 = Saturday); a missing day is closed. */
    public final Map<Integer, OperationHour> operationHours = new LinkedHashMap<>();
    public final WifiPresence wifiPresence;
    public final Host host;
    public final Marketplace marketplace;
    /**
     * The source JSON text, which Adapter and writeToParcel emit and which the constructor reads
     * back.
     */
    private final String json;

    public VenueLocation(JSONObject json) {
        this.json = json.toString();
        // A missing id becomes -1, so such a location matches no lookup by a positive id.
        locationId = json.optInt("location_id", -1);
        venueId = json.optInt("venue_id", -1);
        name = json.optString("name", "");
        // description, directions, website and phone become null when absent or JSON null, while
        // name, full_address and email default to empty text.
        description = text(json, "description");
        fullAddress = json.optString("full_address", "");
        directions = text(json, "directions");
        timezone = json.optString("timezone", "UTC");
        latitude = json.optDouble("latitude", 0);
        longitude = json.optDouble("longitude", 0);
        radius = json.optDouble("radius", 0);
        coordinatesOverridden = json.optInt("coordinates_overridden", 0);
        // A missing distance reads as -1, and the double is narrowed to float.
        distance = (float) json.optDouble("distance", -1);
        website = text(json, "website");
        phoneNumber = text(json, "phone");
        email = json.optString("email", "");
        // has() is also true for a JSON null; optJSONArray then returns null and list() gives an
        // empty list.
        gallery = json.has("gallery") ? list(json.optJSONArray("gallery"), Gallery.class) : Collections.emptyList();
        AmenityResponse amenityResponse = part(json, "amenities", AmenityResponse.class);
        // A missing amenities object becomes an AmenityResponse built from null, not null itself.
        amenities = amenityResponse == null ? new AmenityResponse(null) : amenityResponse;
        // Each hour is keyed by its weekday. Two entries for one weekday leave the later value in
        // the first one's position.
        for (OperationHour hour : list(json.optJSONArray("hours"), OperationHour.class)) {
            operationHours.put(hour.getWeekday(), hour);
        }
        // wifiPresence and host stay null when their objects are absent, unlike amenities and
        // marketplace, which get defaults.
        wifiPresence = part(json, "wifi_ip", WifiPresence.class);
        host = part(json, "host", Host.class);
        Marketplace market = part(json, "marketplace", Marketplace.class);
        marketplace = market == null ? new Marketplace() : market;
    }

    /** The venue's locations as last loaded; empty before they are. */
    public static List<VenueLocation> getVenueLocations() {
        List<VenueLocation> locations = APIVenueService.venueLocations;
        // Returns the stored list itself; it is null until the locations are loaded.
        return locations == null ? Collections.emptyList() : locations;
    }

    /** The location with that id among the venue's loaded locations, or null. */
    public static VenueLocation getVenueLocation(int locationId) {
        for (VenueLocation location : getVenueLocations()) {
            if (location.locationId == locationId) return location;
        }
        return null;
    }

    public static VenueLocation getSelectedVenueLocation(Context context) {
        // Null when the stored selected id matches no loaded location.
        return getVenueLocation(PersistenceUtil.getSelectedVenueLocationId(context));
    }

    private static String text(JSONObject json, String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    private static <T> T part(JSONObject json, String key, Class<T> type) {
        JSONObject part = json.optJSONObject(key);
        // A value under the key that is not an object, such as a string, also gives null.
        return part == null ? null : GSON.fromJson(part.toString(), type);
    }

    private static <T> List<T> list(JSONArray array, Class<T> type) {
        List<T> items = new ArrayList<>();
        // The null check in the loop condition makes a missing array yield an empty list.
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(GSON.fromJson(array.optJSONObject(i).toString(), type));
        }
        return items;
    }

    /** The Wi-Fi networks that tell the user is at the location. */
    public static class WifiPresence {
        @SerializedName("ssids")
        private List<String> ssids = new ArrayList<>();

        public List<String> getWifiList() {
            return ssids;
        }
    }

    /** The location's host, whom members can contact. */
    public static class Host {
        @SerializedName("user_id")
        public int userId;
        @SerializedName("name")
        public String name;
        @SerializedName("surname")
        public String surname;
        @SerializedName("email")
        public String email;
        @SerializedName("phone")
        public String phone;
        @SerializedName("round_image")
        public String roundImage;
    }

    /** What the location sells in the app: its number of product collections. */
    public static class Marketplace {
        @SerializedName("collection_count")
        public int collection_count;
    }

    static final class Adapter implements JsonDeserializer<VenueLocation>, JsonSerializer<VenueLocation> {
        @Override
        public JsonElement serialize(VenueLocation src, Type typeOfSrc, JsonSerializationContext context) {
            // Writes back the JSON the location was built from, so a saved location round-trips
            // through the constructor.
            return JsonParser.parseString(src.json);
        }

        @Override
        public VenueLocation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            try {
                // Goes through org.json so the one constructor does all parsing; malformed input
                // surfaces as Gson's JsonParseException.
                return new VenueLocation(new JSONObject(json.toString()));
            } catch (JSONException e) {
                throw new com.google.gson.JsonParseException(e);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads the string and then the float, in this same order.
        dest.writeString(json);
        dest.writeFloat(distanceFromCurrentLocation);
    }

    public static final Creator<VenueLocation> CREATOR = new Creator<VenueLocation>() {
        @Override
        public VenueLocation createFromParcel(Parcel in) {
            try {
                VenueLocation location = new VenueLocation(new JSONObject(in.readString()));
                location.distanceFromCurrentLocation = in.readFloat();
                return location;
            } catch (JSONException e) {
                // A parcelled string that is not a JSON object fails loudly instead of giving
                // null.
                throw new IllegalStateException(e);
            }
        }

        @Override
        public VenueLocation[] newArray(int size) {
            return new VenueLocation[size];
        }
    };
}
