// Stand-in for Mapbox's com.mapbox.mapboxsdk.location.LocationComponentActivationOptions: the options to activate with.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.Style;

public final class LocationComponentActivationOptions {
    private final LocationComponentOptions options;

    private LocationComponentActivationOptions(LocationComponentOptions options) { this.options = options; }

    public LocationComponentOptions locationComponentOptions() { return options; }

    public static Builder builder(Context context, Style style) { return new Builder(context, style); }

    public static final class Builder {
        private LocationComponentOptions options;

        /**
         * Context and style are ignored; Mapbox's build throws for a style that has not finished
         * loading.
         */
        Builder(Context context, Style style) { options = LocationComponentOptions.builder(context).build(); }

        public Builder locationComponentOptions(LocationComponentOptions options) { this.options = options; return this; }
        public LocationComponentActivationOptions build() { return new LocationComponentActivationOptions(options); }
    }
}
