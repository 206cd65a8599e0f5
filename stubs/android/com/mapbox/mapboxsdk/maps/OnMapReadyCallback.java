// Stand-in for the Mapbox map SDK (native map rendering, which can't run here).
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
