// Stand-in for the location library's TSGeofence: a circular region known to the tracker by its identifier.
package com.dorbefen.locationmanager.geofence;

public class TSGeofence {
    private final String identifier;
    private final double latitude, longitude;
    private final float radius;

    public TSGeofence(String identifier, double latitude, double longitude, float radius) {
        this.identifier = identifier;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public String getIdentifier() { return identifier; }

    @Override public String toString() { return identifier + "@" + latitude + "," + longitude + " r=" + radius; }
}
