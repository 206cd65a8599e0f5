// Stand-in for the Mapbox map SDK (native map rendering, which can't run here).
package com.mapbox.mapboxsdk.camera;

public class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }

    public static CameraUpdate zoomTo(double zoom) {
        return new CameraUpdate(new CameraPosition(null, zoom, null));
    }
}
