// Stand-in for the Mapbox map SDK (native map rendering, which can't run here): the SDK's set-up
// only remembers the access token; no map is drawn.
package com.mapbox.mapboxsdk;

import android.content.Context;

public class Mapbox {
    private static Mapbox instance;
    private final String accessToken;

    private Mapbox(String accessToken) {
        this.accessToken = accessToken;
    }

    public static synchronized Mapbox getInstance(Context context, String accessToken) {
        if (instance == null) instance = new Mapbox(accessToken);
        return instance;
    }
}
