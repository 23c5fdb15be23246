// Stand-in for Mapbox's com.mapbox.mapboxsdk.plugins.annotation.CircleOptions: what CircleManager.create makes a Circle from.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Unset values here take the style-spec defaults; Mapbox's CircleOptions leaves unset values null.
 */
public class CircleOptions {
    LatLng latLng;
    String circleColor = "rgba(0, 0, 0, 1.000)", circleStrokeColor = "rgba(0, 0, 0, 1.000)";
    Float circleOpacity = 1f, circleStrokeWidth = 0f, circleRadius = 5f;

    public CircleOptions withLatLng(LatLng latLng) { this.latLng = latLng; return this; }
    public CircleOptions withCircleColor(String color) { circleColor = color; return this; }
    public CircleOptions withCircleOpacity(Float opacity) { circleOpacity = opacity; return this; }
    public CircleOptions withCircleStrokeColor(String color) { circleStrokeColor = color; return this; }
    public CircleOptions withCircleStrokeWidth(Float width) { circleStrokeWidth = width; return this; }
    public CircleOptions withCircleRadius(Float radius) { circleRadius = radius; return this; }
}
