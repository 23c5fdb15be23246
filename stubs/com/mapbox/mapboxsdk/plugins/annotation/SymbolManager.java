// Stand-in for Mapbox's com.mapbox.mapboxsdk.plugins.annotation.SymbolManager: holds symbols; a tap on the map
// (MapboxMap.click(LatLng), the tests' entry point) clicks the symbol nearest the point within 24 dp at the current zoom.
package com.mapbox.mapboxsdk.plugins.annotation;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;
import java.util.List;

public class SymbolManager extends AnnotationManager<Symbol> {
    private static final float TAP_DP = 24;
    private final MapboxMap map;
    private final float density;
    private final List<OnSymbolClickListener> clickListeners = new ArrayList<>();
    private Boolean iconAllowOverlap = false, textAllowOverlap = false;

    public SymbolManager(MapView mapView, MapboxMap mapboxMap, Style style) {
        map = mapboxMap;
        density = mapView.getResources().getDisplayMetrics().density;
        mapboxMap.addOnMapClickListener(this::onMapClick);
    }

    public Symbol create(SymbolOptions options) { return add(new Symbol(nextId(), options)); }

    public void addClickListener(OnSymbolClickListener listener) { clickListeners.add(listener); }

    public Boolean getIconAllowOverlap() { return iconAllowOverlap; }
    public void setIconAllowOverlap(Boolean value) { iconAllowOverlap = value; }
    public Boolean getTextAllowOverlap() { return textAllowOverlap; }
    public void setTextAllowOverlap(Boolean value) { textAllowOverlap = value; }

    private boolean onMapClick(LatLng point) {
        if (clickListeners.isEmpty()) return false;
        double reach = TAP_DP * density * map.getProjection().getMetersPerPixelAtLatitude(point.getLatitude());
        Symbol hit = null;
        for (int i = 0; i < annotations.size(); i++) {
            Symbol s = annotations.valueAt(i);
            double d = s.getLatLng().distanceTo(point);
            // <= : of equally near symbols the one created last is drawn on top and takes the tap.
            if (d <= reach) { hit = s; reach = d; }
        }
        if (hit == null) return false;
        for (OnSymbolClickListener l : new ArrayList<>(clickListeners)) l.onAnnotationClick(hit);
        return true;
    }
}
