// Stand-in for the Mapbox map SDK (native map rendering, which can't run here): the map's gestures.
package com.mapbox.mapboxsdk.maps;

public class UiSettings {
    private boolean gesturesEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }
}
