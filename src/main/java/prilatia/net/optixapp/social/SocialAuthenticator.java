package prilatia.net.optixapp.social;

import android.app.Activity;

/** A social sign-in (e.g. Facebook) started from a screen, which its callback tells of the result. */
public abstract class SocialAuthenticator {
    protected final Activity activity;
    protected final SocialCallback socialCallback;

    public SocialAuthenticator(Activity activity, SocialCallback socialCallback) {
        this.activity = activity;
        this.socialCallback = socialCallback;
    }
}
