// Stand-in for the Mapbox map SDK (native map rendering, which can't run here): the pin that
// these options describe, which the map shows once it is added.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerOptions {
    private final Marker marker = new Marker();

    public MarkerOptions position(LatLng position) {
        marker.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        marker.title = title;
        return this;
    }

    public MarkerOptions setIcon(Icon icon) {
        marker.icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return marker.position;
    }

    public String getTitle() {
        return marker.title;
    }

    public Marker getMarker() {
        return marker;
    }
}
