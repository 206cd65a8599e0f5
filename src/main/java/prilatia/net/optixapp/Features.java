package prilatia.net.optixapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import prilatia.net.optixapp.dataModels.Venue;

/** The features the current venue has switched on for its members, e.g. "feature.report_issues". */
public class Features {
    private final SharedPreferences prefs;

    private Features(Context context) {
        prefs = context.getSharedPreferences("venue_features", Context.MODE_PRIVATE);
    }

    public static Features with(Context context) {
        return new Features(context);
    }

    public boolean hasFeature(String feature) {
        return prefs.getBoolean(feature, false);
    }

    /** Replaces the stored features by the membership's. */
    public void writeFeatures(Venue.Membership membership) {
        SharedPreferences.Editor editor = prefs.edit().clear();
        for (Map.Entry<String, Boolean> feature : membership.features.entrySet()) {
            editor.putBoolean("feature." + feature.getKey(), Boolean.TRUE.equals(feature.getValue()));
        }
        editor.apply();
    }
}
