// Stand-in for Mapbox's com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener (annotation-v8: void return).
package com.mapbox.mapboxsdk.plugins.annotation;

public interface OnSymbolClickListener {
    void onAnnotationClick(Symbol symbol);
}
