// Stand-in for Mapbox's com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions: what SymbolManager.create makes a Symbol from.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * The icon size defaults to 1 here, whereas Mapbox's SymbolOptions leaves unset values null.
 */
public class SymbolOptions {
    LatLng latLng;
    String iconImage, iconAnchor;
    Float iconSize = 1f;
    boolean draggable;

    public SymbolOptions withLatLng(LatLng latLng) { this.latLng = latLng; return this; }
    public SymbolOptions withIconImage(String iconImage) { this.iconImage = iconImage; return this; }
    public SymbolOptions withIconSize(Float iconSize) { this.iconSize = iconSize; return this; }
    public SymbolOptions withIconAnchor(String iconAnchor) { this.iconAnchor = iconAnchor; return this; }
    public SymbolOptions withDraggable(boolean draggable) { this.draggable = draggable; return this; }
}
