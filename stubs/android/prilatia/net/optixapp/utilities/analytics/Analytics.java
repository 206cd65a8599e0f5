// Stand-in for the analytics service's client object, which can't run here: events go to the
// log through AmplitudeAnalytics.
package prilatia.net.optixapp.utilities.analytics;

import android.content.Context;

import java.util.HashMap;

public final class Analytics {
    private final Context context;

    private Analytics(Context context) {
        this.context = context;
    }

    public static Analytics getInstance(Context context) {
        return new Analytics(context);
    }

    public void trackEvent(String event, HashMap<String, String> properties) {
        AmplitudeAnalytics.trackEvent(context, event, properties);
    }
}
