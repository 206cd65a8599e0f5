/*
 * Keeps the feature versions of the current venue in their own preferences file, under keys of the
 * form "features_version." plus the membership's key, so readers pass full keys such as
 * PLAN_VERSION. A membership replaces the whole set of versions.
 */
package prilatia.net.optixapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import prilatia.net.optixapp.dataModels.Venue;

/** Which version of a feature the current venue uses, e.g. plans version "1" or "2". */
public class FeaturesVersion {
    public static final String PLAN_VERSION = "features_version.plan_version";

    private final SharedPreferences prefs;

    private FeaturesVersion(Context context) {
        prefs = context.getSharedPreferences("venue_features_version", Context.MODE_PRIVATE);
    }

    public static FeaturesVersion with(Context context) {
        return new FeaturesVersion(context);
    }

    /** The version, or "" when the venue sets none. */
    public String getFeatureVersion(String feature) {
        return prefs.getString(feature, "");
    }

    public void writeFeaturesVersion(Venue.Membership membership) {
        // Clearing first drops versions that the previous venue had and this membership lacks.
        SharedPreferences.Editor editor = prefs.edit().clear();
        for (Map.Entry<String, String> version : membership.featuresVersion.entrySet()) {
            editor.putString("features_version." + version.getKey(), version.getValue());
        }
        editor.apply();
    }
}
