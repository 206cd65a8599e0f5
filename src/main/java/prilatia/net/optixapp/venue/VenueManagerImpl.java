/*
 * Stores the venue id, the network flag and the logo directory URI in the given SharedPreferences,
 * each under its own key. Writes use apply, so they return at once and reach disk later. With
 * nothing stored, the venue id reads as OWN_VENUE_ID, the network flag as false and the logo URI
 * as Uri.EMPTY.
 */
package prilatia.net.optixapp.venue;

import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Keeps the venue state in the app's preferences. The app is the own app of organisation 15316,
 * so that venue is the one shown until another is chosen.
 */
public class VenueManagerImpl implements VenueManager {
    static final int OWN_VENUE_ID = 15316;
    private static final String VENUE_ID = "optix_organization_id";
    private static final String IS_NETWORK = "optix_is_network";
    private static final String LOGO_URI = "optix_venue_logo_uri";

    private final SharedPreferences prefs;

    public VenueManagerImpl(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public int getVenueId() {
        return prefs.getInt(VENUE_ID, OWN_VENUE_ID);
    }

    @Override
    public void setVenueId(int venueId) {
        prefs.edit().putInt(VENUE_ID, venueId).apply();
    }

    @Override
    public boolean isOptixContainer() {
        // Fixed here: this build never acts as a multi-organisation container.
        return false;
    }

    @Override
    public boolean isNetwork() {
        return prefs.getBoolean(IS_NETWORK, false);
    }

    @Override
    public void setNetwork(boolean network) {
        prefs.edit().putBoolean(IS_NETWORK, network).apply();
    }

    @Override
    public boolean isVenueSelected() {
        // True until an id of zero or below is saved, because the default id is positive.
        return getVenueId() > 0;
    }

    @Override
    public Uri getVenueLogoImageDirectoryUri() {
        String uri = prefs.getString(LOGO_URI, null);
        // A stored string is parsed back into the Uri that setVenueLogoImageDirectoryUri saved as
        // text.
        return uri == null ? Uri.EMPTY : Uri.parse(uri);
    }

    @Override
    public void setVenueLogoImageDirectoryUri(Uri uri) {
        prefs.edit().putString(LOGO_URI, uri.toString()).apply();
    }
}
