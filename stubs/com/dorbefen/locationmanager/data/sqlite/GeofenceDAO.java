// Stand-in for the location library's GeofenceDAO: the geofences known to the tracker, in memory, by identifier.
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import java.util.HashMap;
import java.util.Map;

public class GeofenceDAO {
    private static GeofenceDAO instance;
    private final Context app;
    private final Map<String, TSGeofence> geofences = new HashMap<>();

    private GeofenceDAO(Context app) { this.app = app; }

    public static synchronized GeofenceDAO getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.app != app) instance = new GeofenceDAO(app);
        return instance;
    }

    public synchronized void add(TSGeofence geofence) { geofences.put(geofence.getIdentifier(), geofence); }
    public synchronized TSGeofence find(String identifier) { return geofences.get(identifier); }
    public synchronized void clear() { geofences.clear(); }
}
