// Stand-in for Mapbox's com.mapbox.mapboxsdk.plugins.annotation.CircleManager: holds circles by id.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

public class CircleManager extends AnnotationManager<Circle> {
    /**
     * The arguments are ignored; Mapbox's manager adds a circle layer to the style.
     */
    public CircleManager(MapView mapView, MapboxMap mapboxMap, Style style) { }

    public Circle create(CircleOptions options) { return add(new Circle(nextId(), options)); }
}
