// Stand-in for Mapbox's com.mapbox.mapboxsdk.plugins.annotation.Symbol: a marker's position, icon and size as state.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;

/**
 * Only the icon size can be changed here; Mapbox's Symbol also has setters for image, anchor and
 * dragging.
 */
public class Symbol extends Annotation {
    private final String iconImage, iconAnchor;
    private final boolean draggable;
    private Float iconSize;

    Symbol(long id, SymbolOptions o) {
        super(id, o.latLng);
        iconImage = o.iconImage;
        iconAnchor = o.iconAnchor;
        draggable = o.draggable;
        iconSize = o.iconSize;
    }

    public String getIconImage() { return iconImage; }
    public String getIconAnchor() { return iconAnchor; }
    public boolean isDraggable() { return draggable; }
    public Float getIconSize() { return iconSize; }
    public void setIconSize(Float iconSize) { this.iconSize = iconSize; }
}
