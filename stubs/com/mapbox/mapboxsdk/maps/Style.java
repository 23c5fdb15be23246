// Stand-in for Mapbox's com.mapbox.mapboxsdk.maps.Style (native style): the style URI and the images added to it.
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public class Style {
    public interface OnStyleLoaded { void onStyleLoaded(Style style); }

    private final String uri;
    private final Map<String, Bitmap> images = new HashMap<>();

    Style(String uri) { this.uri = uri; }

    public String getUri() { return uri; }

    public void addImage(String name, Bitmap image) { images.put(name, image); }

    /** The real one decodes off the main thread; here the bitmap is held at once. */
    public void addImageAsync(String name, Bitmap image) { addImage(name, image); }

    public Bitmap getImage(String name) { return images.get(name); }
}
