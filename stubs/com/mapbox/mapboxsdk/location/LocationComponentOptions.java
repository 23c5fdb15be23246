// Stand-in for Mapbox's com.mapbox.mapboxsdk.location.LocationComponentOptions: how the user's position would be drawn.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

public final class LocationComponentOptions {
    private final int accuracyColor;

    private LocationComponentOptions(int accuracyColor) { this.accuracyColor = accuracyColor; }

    public int accuracyColor() { return accuracyColor; }

    /**
     * The context is ignored; Mapbox takes the defaults from the context's style attributes.
     */
    public static Builder builder(Context context) { return new Builder(); }

    public static final class Builder {
        private int accuracyColor = 0xff4a90e2;

        public Builder accuracyColor(int color) { accuracyColor = color; return this; }
        public LocationComponentOptions build() { return new LocationComponentOptions(accuracyColor); }
    }
}
