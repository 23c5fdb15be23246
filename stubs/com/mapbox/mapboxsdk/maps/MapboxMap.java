// Stand-in for Mapbox's com.mapbox.mapboxsdk.maps.MapboxMap (native renderer): holds style, camera, UI settings and location component.
// Test entry points: click(LatLng) is a tap on the map at that point (annotation managers turn it into a symbol click);
// animateCamera(...) moves the camera and fires the camera-move listeners, as a pan would.
package com.mapbox.mapboxsdk.maps;

import android.util.Log;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {
    public interface OnCameraMoveListener { void onCameraMove(); }
    public interface OnMapClickListener { boolean onMapClick(LatLng point); }

    private static final double MAX_ZOOM = 25.5, MAX_LATITUDE = 85.051128779806592;
    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private final LocationComponent locationComponent = new LocationComponent();
    private final List<OnCameraMoveListener> cameraMoveListeners = new ArrayList<>();
    private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    private Style loadingStyle;

    MapboxMap(MapView view, float density) {
        this.view = view;
        projection = new Projection(this, density);
    }

    /** Loads the style on the main looper's next turn, then calls back; a later setStyle replaces one still loading. mapbox:// styles need Mapbox.getInstance's token. */
    public void setStyle(String uri, final Style.OnStyleLoaded callback) {
        final Style style = new Style(uri);
        loadingStyle = style;
        view.mainHandler.post(() -> {
            if (view.isDestroyed() || loadingStyle != style) return;
            String token = Mapbox.getAccessToken();
            if (uri.startsWith("mapbox://") && (token == null || token.isEmpty())) {
                Log.e("Mbgl-MapboxMap", "Failed to load style " + uri + ": no access token (call Mapbox.getInstance first)");
                return;
            }
            callback.onStyleLoaded(style);
        });
    }

    public CameraPosition getCameraPosition() { return camera; }

    void setCamera(CameraPosition position) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, position.target.getLatitude()));
        camera = new CameraPosition(new LatLng(lat, position.target.getLongitude()), Math.max(0, Math.min(MAX_ZOOM, position.zoom)));
    }

    /** Moves the camera at once (no frames to animate) and tells the camera-move listeners. */
    public void animateCamera(CameraUpdate update) {
        setCamera(update.getCameraPosition(this));
        for (OnCameraMoveListener l : new ArrayList<>(cameraMoveListeners)) l.onCameraMove();
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) { cameraMoveListeners.add(listener); }

    public void addOnMapClickListener(OnMapClickListener listener) { mapClickListeners.add(listener); }

    /** A tap on the map at point: offered to the map-click listeners until one handles it. Returns whether one did. */
    public boolean click(LatLng point) {
        for (OnMapClickListener l : new ArrayList<>(mapClickListeners)) if (l.onMapClick(point)) return true;
        return false;
    }

    public UiSettings getUiSettings() { return uiSettings; }

    public Projection getProjection() { return projection; }

    public LocationComponent getLocationComponent() { return locationComponent; }
}
