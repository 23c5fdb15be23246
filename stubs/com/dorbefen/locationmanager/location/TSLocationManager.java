// Stand-in for the location library's TSLocationManager: reports the state of Android's location providers.
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;
import org.json.JSONException;
import org.json.JSONObject;

public class TSLocationManager {
    private final LocationManager manager;

    private TSLocationManager(Context context) { manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE); }

    public static TSLocationManager getInstance(Context context) { return new TSLocationManager(context.getApplicationContext()); }

    /** {"gps":bool,"network":bool,"enabled":bool} */
    public JSONObject getCurrentLocationProvider() {
        boolean gps = enabled(LocationManager.GPS_PROVIDER), network = enabled(LocationManager.NETWORK_PROVIDER);
        try {
            return new JSONObject().put("gps", gps).put("network", network).put("enabled", gps || network);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean enabled(String provider) {
        try { return manager.isProviderEnabled(provider); } catch (RuntimeException e) { return false; }
    }
}
