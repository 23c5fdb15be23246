// Stand-in for Mapbox's com.mapbox.mapboxsdk.camera.CameraUpdateFactory: camera updates for MapboxMap.animateCamera.
package com.mapbox.mapboxsdk.camera;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() { }

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return map -> {
            CameraPosition current = map.getCameraPosition();
            return new CameraPosition(position.target != null ? position.target : current.target,
                    position.zoom >= 0 ? position.zoom : current.zoom);
        };
    }
}
