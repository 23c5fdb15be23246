// Stand-in for Mapbox's com.mapbox.mapboxsdk.plugins.annotation.Circle: a circle's position, radius and colours as state.
package com.mapbox.mapboxsdk.plugins.annotation;

/**
 * Only the radius can be changed here; Mapbox's Circle also has setters for colour, opacity and
 * stroke.
 */
public class Circle extends Annotation {
    private final String circleColor, circleStrokeColor;
    private final Float circleOpacity, circleStrokeWidth;
    private Float circleRadius;

    Circle(long id, CircleOptions o) {
        super(id, o.latLng);
        circleColor = o.circleColor;
        circleStrokeColor = o.circleStrokeColor;
        circleOpacity = o.circleOpacity;
        circleStrokeWidth = o.circleStrokeWidth;
        circleRadius = o.circleRadius;
    }

    public String getCircleColor() { return circleColor; }
    public String getCircleStrokeColor() { return circleStrokeColor; }
    public Float getCircleOpacity() { return circleOpacity; }
    public Float getCircleStrokeWidth() { return circleStrokeWidth; }
    public Float getCircleRadius() { return circleRadius; }
    public void setCircleRadius(Float circleRadius) { this.circleRadius = circleRadius; }
}
