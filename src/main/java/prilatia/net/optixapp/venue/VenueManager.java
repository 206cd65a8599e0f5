package prilatia.net.optixapp.venue;

import android.net.Uri;

/** The organisation (venue) the app is showing, and what the app knows about it. */
public interface VenueManager {
    int getVenueId();

    void setVenueId(int venueId);

    /** True for an app that lists many organisations; false for this organisation's own app. */
    boolean isOptixContainer();

    boolean isNetwork();

    void setNetwork(boolean network);

    boolean isVenueSelected();

    Uri getVenueLogoImageDirectoryUri();

    void setVenueLogoImageDirectoryUri(Uri uri);
}
