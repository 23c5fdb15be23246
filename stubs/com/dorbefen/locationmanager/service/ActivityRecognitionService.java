// Stand-in for the location library's ActivityRecognitionService: the last motion activity, judged from the speed of the fixes.
package com.dorbefen.locationmanager.service;

import android.location.Location;

public class ActivityRecognitionService {
    private static volatile String lastActivity = "unknown";

    public static String getLastActivity() { return lastActivity; }

    public static void update(Location location) {
        float speed = location.getSpeed();
        lastActivity = speed < 0.5f ? "still" : speed < 3f ? "on_foot" : speed < 8f ? "on_bicycle" : "in_vehicle";
    }
}
