// Stand-in for the location library's TSCurrentPositionRequest: a one-shot position request (samples, maximum age, callback).
package com.dorbefen.locationmanager.location;

import android.content.Context;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;

public class TSCurrentPositionRequest {
    public final int samples;
    public final long maximumAge;
    public final TSLocationCallback callback;

    private TSCurrentPositionRequest(Builder b) { samples = b.samples; maximumAge = b.maximumAge; callback = b.callback; }

    public static class Builder {
        private int samples = 1;
        private long maximumAge;
        private TSLocationCallback callback;

        public Builder(Context context) { }
        public Builder setSamples(int samples) { this.samples = Math.max(1, samples); return this; }
        /** A known fix at most this many milliseconds old answers at once. */
        public Builder setMaximumAge(long maximumAge) { this.maximumAge = maximumAge; return this; }
        public Builder setCallback(TSLocationCallback callback) { this.callback = callback; return this; }
        public TSCurrentPositionRequest build() { return new TSCurrentPositionRequest(this); }
    }
}
