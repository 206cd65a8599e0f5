// Stand-in for the Mapbox map SDK (native map rendering, which can't run here): a move of the
// map's camera.
package com.mapbox.mapboxsdk.camera;

public class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }

    public CameraPosition getPosition() {
        return position;
    }
}
