// Stand-in for the Mapbox map SDK (native map rendering, which can't run here): the map keeps its
// style, camera, gesture settings and markers (with the selected one); it draws nothing.
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;

import java.util.ArrayList;
import java.util.List;

public class MapboxMap {
    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<OnCameraIdleListener> cameraIdleListeners = new ArrayList<>();
    private CameraPosition cameraPosition;
    private OnMarkerClickListener markerClickListener;
    private Marker selectedMarker;

    MapboxMap(MapView view) {
        this.view = view;
    }

    /** The style loads at once. */
    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        callback.onStyleLoaded(new Style(uri));
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public float getWidth() {
        return view.getWidth();
    }

    public float getHeight() {
        return view.getHeight();
    }

    /** The camera is where it was sent at once; then the map is idle. */
    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition);
        for (OnCameraIdleListener listener : new ArrayList<>(cameraIdleListeners)) {
            listener.onCameraIdle();
        }
    }

    public void easeCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.add(listener);
    }

    public void removeOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.remove(listener);
    }

    public Marker addMarker(MarkerOptions options) {
        markers.add(options.getMarker());
        return options.getMarker();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** The marker keeps its new icon itself: there is nothing to redraw. */
    public void updateMarker(Marker marker) {
    }

    public void selectMarker(Marker marker) {
        selectedMarker = marker;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }
}
