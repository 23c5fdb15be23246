// Stand-in for the location library's TSLocation: an android.location.Location with the tracker's state at the fix.
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;
import com.dorbefen.locationmanager.adapter.TSConfig;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import org.json.JSONException;
import org.json.JSONObject;

public class TSLocation {
    private final Location location;
    private final String uuid = UUID.randomUUID().toString();
    private final String activity;
    private final JSONObject provider;
    private final boolean moving;
    private final float odometer;

    public TSLocation(Context context, Location location, String activity, JSONObject provider) {
        TSConfig config = TSConfig.getInstance(context);
        this.location = location;
        this.activity = activity;
        this.provider = provider;
        this.moving = config.getIsMoving();
        this.odometer = config.getOdometer();
    }

    public TSLocation(Context context, Location location, String activity) { this(context, location, activity, null); }

    public Location getLocation() { return location; }

    public JSONObject toJson() {
        try {
            SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            iso.setTimeZone(TimeZone.getTimeZone("UTC"));
            JSONObject coords = new JSONObject()
                    .put("latitude", location.getLatitude()).put("longitude", location.getLongitude())
                    .put("accuracy", d(location.getAccuracy())).put("speed", d(location.getSpeed()))
                    .put("heading", d(location.getBearing())).put("altitude", location.getAltitude());
            return new JSONObject().put("uuid", uuid).put("timestamp", iso.format(new Date(location.getTime())))
                    .put("is_moving", moving).put("odometer", odometer).put("coords", coords)
                    .put("activity", new JSONObject().put("type", activity)).putOpt("provider", provider);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static double d(float f) { return Double.parseDouble(Float.toString(f)); } // 1.2f as 1.2, not 1.2000000476837158

    @Override public String toString() { return toJson().toString(); }
}
