// Stand-in for Mapbox's com.mapbox.mapboxsdk.plugins.annotation.Annotation: an id and a position, held by its manager.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

public abstract class Annotation {
    private final long id;
    private LatLng latLng;

    Annotation(long id, LatLng latLng) {
        if (latLng == null) throw new IllegalArgumentException("The geometry (withLatLng) is required");
        this.id = id;
        this.latLng = latLng;
    }

    public long getId() { return id; }
    public LatLng getLatLng() { return latLng; }
    public void setLatLng(LatLng latLng) { this.latLng = latLng; }
}
