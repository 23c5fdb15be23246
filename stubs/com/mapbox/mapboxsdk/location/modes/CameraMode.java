// Stand-in for Mapbox's com.mapbox.mapboxsdk.location.modes.CameraMode: camera-tracking mode constants.
package com.mapbox.mapboxsdk.location.modes;

public final class CameraMode {
    /** The location component does not move the camera. */
    public static final int NONE = 8;

    private CameraMode() { }
}
