/*
 * Starts Facebook sign-in by opening LoginSsoV2Activity on a web auth URL. loginClickListener
 * returns a listener that reads the VenueRepository on every click and picks one of three URLs. It
 * passes that URL in the "url" extra and launches the activity with the Activity given to the
 * superclass.
 */
package prilatia.net.optixapp.social;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import prilatia.net.optixapp.login.LoginSsoV2Activity;
import prilatia.net.optixapp.venue.VenueRepository;

public class FacebookAuthenticator extends SocialAuthenticator {
    public FacebookAuthenticator(Activity activity, SocialCallback socialCallback) {
        super(activity, socialCallback);
    }

    public View.OnClickListener loginClickListener(final VenueRepository venueRepository) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oauthUrl;
                // The container check comes first, so a venue that is both a container and a
                // network gets the anonymous social endpoint.
                if (venueRepository.isOptixContainer()) {
                    oauthUrl = "https://coworking.example/api/auth/web/anonsocial?state=15316:facebookV2";

                } else if (venueRepository.isNetwork()) {
                    oauthUrl = "https://coworking.example/api/auth/web/social?state=15316:facebookV2";
                } else {
                    // Only this branch puts the current venue id into the state; for example,
                    // venue 42 gives a state ending in "42:facebookV2".
                    oauthUrl = "https://coworking.example/api/auth/web/social?state=" +
                            venueRepository.getVenueId() + ":facebookV2";
                }

                Intent intent = new Intent(activity, LoginSsoV2Activity.class);
                intent.putExtra("url", oauthUrl);
                activity.startActivity(intent);
            }
        };
    }
}
