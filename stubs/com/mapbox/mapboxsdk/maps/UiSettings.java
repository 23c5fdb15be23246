// Stand-in for Mapbox's com.mapbox.mapboxsdk.maps.UiSettings: the compass and gesture switches as state.
package com.mapbox.mapboxsdk.maps;

/**
 * Only stores the switches; in Mapbox the setters also show or hide the compass and turn the
 * gestures on or off.
 */
public final class UiSettings {
    private boolean compass = true, rotate = true, tilt = true, zoom = true;

    public boolean isCompassEnabled() { return compass; }
    public void setCompassEnabled(boolean enabled) { compass = enabled; }
    public boolean isRotateGesturesEnabled() { return rotate; }
    public void setRotateGesturesEnabled(boolean enabled) { rotate = enabled; }
    public boolean isTiltGesturesEnabled() { return tilt; }
    public void setTiltGesturesEnabled(boolean enabled) { tilt = enabled; }
    public boolean isZoomGesturesEnabled() { return zoom; }
    public void setZoomGesturesEnabled(boolean enabled) { zoom = enabled; }
}
