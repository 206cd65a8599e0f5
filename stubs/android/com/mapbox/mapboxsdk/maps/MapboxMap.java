// Stand-in for the Mapbox map SDK (native map rendering, which can't run here): the map keeps its
// style, camera and gesture settings; it draws nothing.
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;

public class MapboxMap {
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition;

    /** The style loads at once. */
    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        callback.onStyleLoaded(new Style(uri));
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.getPosition();
    }
}
