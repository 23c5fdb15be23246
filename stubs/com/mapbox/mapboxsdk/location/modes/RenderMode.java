// Stand-in for Mapbox's com.mapbox.mapboxsdk.location.modes.RenderMode: location-puck render mode constants.
package com.mapbox.mapboxsdk.location.modes;

public final class RenderMode {
    /** A plain position puck, without compass or GPS arrow. */
    public static final int NORMAL = 18;

    private RenderMode() { }
}
