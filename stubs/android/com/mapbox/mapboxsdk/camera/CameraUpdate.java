// Stand-in for the Mapbox map SDK (native map rendering, which can't run here): a move of the
// map's camera.
package com.mapbox.mapboxsdk.camera;

public class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }

    /** The camera after this move: what the move leaves unset stays as it was. */
    public CameraPosition applyTo(CameraPosition current) {
        if (current == null) return position;
        return new CameraPosition(position.target != null ? position.target : current.target,
                position.zoom != null ? position.zoom : current.zoom,
                position.padding != null ? position.padding : current.padding);
    }
}
