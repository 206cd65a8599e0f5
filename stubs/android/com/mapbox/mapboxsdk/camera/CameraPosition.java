// Stand-in for the Mapbox map SDK (native map rendering, which can't run here): where the map's
// camera looks.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class CameraPosition {
    public final LatLng target;
    /** Null keeps the map's zoom. */
    public final Double zoom;
    /** Left, top, right, bottom, in pixels; null keeps the map's padding. */
    public final float[] padding;

    CameraPosition(LatLng target, Double zoom, float[] padding) {
        this.target = target;
        this.zoom = zoom;
        this.padding = padding;
    }

    public static class Builder {
        private LatLng target;
        private Double zoom;
        private float[] padding;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(double zoom) {
            this.zoom = zoom;
            return this;
        }

        public Builder padding(float left, float top, float right, float bottom) {
            this.padding = new float[]{left, top, right, bottom};
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(target, zoom, padding);
        }
    }
}
