package prilatia.net.optixapp.login;

import android.net.Uri;
import android.widget.ImageView;

import androidx.annotation.IdRes;

import prilatia.net.optixapp.activities.GenericActivity;

/** The base of the start and log-in screens: a GenericActivity that shows the venue's logo. */
public class LoginBaseActivity extends GenericActivity {

    /** Shows the venue's logo, as VenueLogoDownloader stored it, in the image view with that id. */
    public void loadVenueLogo(@IdRes int imageViewId) {
        ImageView logo = findViewById(imageViewId);
        Uri logoUri = getAppComponent().venueManager().getVenueLogoImageDirectoryUri();
        if (logo != null && !Uri.EMPTY.equals(logoUri)) {
            logo.setImageURI(logoUri);
        }
    }
}
