// Stand-in for the location library's LocationModel: one stored location record awaiting upload.
package com.dorbefen.locationmanager.data;

import com.dorbefen.locationmanager.location.TSLocation;
import org.json.JSONObject;

public class LocationModel {
    public final JSONObject json;
    public final long recordedAt = System.currentTimeMillis();

    public LocationModel(TSLocation location) { json = location.toJson(); }

    @Override public String toString() { return json.toString(); }
}
