/*
 * Caches the current venue's tracking level, payment methods and time zone, plus one time-zone key
 * per location, in the "venue_settings" preferences. getLocationTimezone reads them back with
 * fallbacks. Neither write clears the file, so zones of locations missing from a later list stay
 * until they are overwritten.
 */
package prilatia.net.optixapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

import prilatia.net.optixapp.dataModels.Venue;
import prilatia.net.optixapp.venue.venueLocation.VenueLocation;

/** The current venue's settings and its locations' time zones. */
public class VenueSettings {
    private static final String MEMBER_TRACKING_LEVEL = "member_tracking_level";
    private static final String PAYMENT_METHODS = "payment_methods";
    private static final String VENUE_TIMEZONE = "venue_timezone";
    /**
     * Prefix followed by the location id, for example "location_timezone_7" for location 7.
     */
    private static final String LOCATION_TIMEZONE = "location_timezone_";

    private final SharedPreferences prefs;

    private VenueSettings(Context context) {
        prefs = context.getSharedPreferences("venue_settings", Context.MODE_PRIVATE);
    }

    public static VenueSettings with(Context context) {
        return new VenueSettings(context);
    }

    public void writeSettings(Venue venue) {
        prefs.edit()
                .putInt(MEMBER_TRACKING_LEVEL, venue.settings.memberTrackingLevel)
                .putStringSet(PAYMENT_METHODS, new HashSet<>(venue.settings.paymentMethods))
                .putString(VENUE_TIMEZONE, venue.timezone)
                .apply();
    }

    public void writeLocationTimezones(List<VenueLocation> locations) {
        SharedPreferences.Editor editor = prefs.edit();
        for (VenueLocation location : locations) {
            // On SharedPreferences, putString with a null zone removes the key, so that location
            // falls back to the venue's zone.
            editor.putString(LOCATION_TIMEZONE + location.locationId, location.timezone);
        }
        editor.apply();
    }

    /** The level at which the venue tracks its members' presence. */
    public int getMemberTrackingLevel() {
        // Reads 0 when writeSettings has never run.
        return prefs.getInt(MEMBER_TRACKING_LEVEL, 0);
    }

    public boolean hasAnyPaymentMethods() {
        // True only when writeSettings stored a non-empty set.
        return !prefs.getStringSet(PAYMENT_METHODS, new HashSet<>()).isEmpty();
    }

    /** The location's time zone, else the venue's, else the device's. */
    public TimeZone getLocationTimezone(int locationId) {
        // Location 7 with no key and a venue zone of "Europe/Paris" gives "Europe/Paris"; with
        // neither key the id is null and the device default is used.
        String id = prefs.getString(LOCATION_TIMEZONE + locationId, prefs.getString(VENUE_TIMEZONE, null));
        // TimeZone.getTimeZone returns GMT for an id it does not recognise, not the device
        // default.
        return id == null ? TimeZone.getDefault() : TimeZone.getTimeZone(id);
    }
}
