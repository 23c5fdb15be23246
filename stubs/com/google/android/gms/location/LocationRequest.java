// Stand-in for play-services-location's LocationRequest: the accuracy and interval asked for.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    private int priority = 102; // PRIORITY_BALANCED_POWER_ACCURACY, the real default
    private long interval = 3_600_000L; // one hour, the real default

    private LocationRequest() {}

    public static LocationRequest create() { return new LocationRequest(); }

    public int getPriority() { return priority; }

    public void setPriority(int priority) { this.priority = priority; }

    public long getInterval() { return interval; }

    public void setInterval(long millis) { interval = millis; }
}
