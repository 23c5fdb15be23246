// Stand-in for Mapbox's com.mapbox.mapboxsdk.plugins.traffic.TrafficPlugin (traffic layers on the style): visibility as state.
package com.mapbox.mapboxsdk.plugins.traffic;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

public final class TrafficPlugin {
    private boolean visible;

    public TrafficPlugin(MapView mapView, MapboxMap mapboxMap, Style style) { }

    public boolean isVisible() { return visible; }

    public void setVisibility(boolean visible) { this.visible = visible; }
}
