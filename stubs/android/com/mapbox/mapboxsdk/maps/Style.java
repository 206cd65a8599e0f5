// Stand-in for the Mapbox map SDK (native map rendering, which can't run here): a loaded map style.
package com.mapbox.mapboxsdk.maps;

public class Style {
    final String uri;

    Style(String uri) {
        this.uri = uri;
    }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
