// Stand-in for Mapbox's com.mapbox.mapboxsdk.maps.MapView (a native renderer): a plain FrameLayout holding its MapboxMap.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

public class MapView extends FrameLayout {
    private static final String STATE_TARGET = "mapbox_camera_target", STATE_ZOOM = "mapbox_camera_zoom";
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MapboxMap map;
    private boolean destroyed;

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        map = new MapboxMap(this, getResources().getDisplayMetrics().density);
    }

    /** Hands over the map on the main looper's next turn (as the real one does once the map is set up), so the caller's setup runs first. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(() -> { if (!destroyed) callback.onMapReady(map); });
    }

    boolean isDestroyed() { return destroyed; }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_TARGET)) {
            LatLng target = savedInstanceState.getParcelable(STATE_TARGET);
            map.setCamera(new CameraPosition(target, savedInstanceState.getDouble(STATE_ZOOM)));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(STATE_TARGET, map.getCameraPosition().target);
        outState.putDouble(STATE_ZOOM, map.getCameraPosition().zoom);
    }

    // Nothing is rendered, so there is no surface or tile work to start, stop or trim.
    public void onStart() { }
    public void onResume() { }
    public void onPause() { }
    public void onStop() { }
    public void onLowMemory() { }

    /** After this no map-ready or style-loaded callback fires. */
    public void onDestroy() { destroyed = true; }
}
