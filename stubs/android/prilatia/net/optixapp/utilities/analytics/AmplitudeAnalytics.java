// Stand-in for the analytics service (Amplitude), which can't run here: it writes the events and
// errors that the app tracks to the log, and sends nothing.
package prilatia.net.optixapp.utilities.analytics;

import android.content.Context;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import timber.log.Timber;

public final class AmplitudeAnalytics {
    private AmplitudeAnalytics() {
    }

    public static void trackEvent(Context context, String event) {
        trackEvent(context, event, Collections.emptyMap());
    }

    public static void trackEvent(Context context, String event, Map<String, String> properties) {
        record(event + " " + new LinkedHashMap<>(properties));
    }

    public static void trackError(Context context, String event, int code, String message, String detail) {
        trackError(context, event, Collections.emptyMap(), code, message, detail);
    }

    public static void trackError(Context context, String event, Map<String, String> properties, int code,
                                  String message, String detail) {
        record(event + " " + new LinkedHashMap<>(properties) + " error " + code + ": " + message + " / " + detail);
    }

    private static void record(String entry) {
        Timber.d("analytics: %s", entry);
    }
}
