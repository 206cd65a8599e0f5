// Stand-in for Google Play services' SafetyNet (reCAPTCHA), which can't run here: the client asks
// the stand-in server for a reCAPTCHA token, which the server then checks when sign-up or an access
// request spends it.
package com.google.android.gms.safetynet;

import android.app.Activity;

public final class SafetyNet {
    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Activity activity) {
        return new SafetyNetClient();
    }
}
