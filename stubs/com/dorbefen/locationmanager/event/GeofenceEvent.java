// Stand-in for the location library's GeofenceEvent: a geofence transition with its geofence and location.
package com.dorbefen.locationmanager.event;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.google.android.gms.location.GeofencingEvent;

public class GeofenceEvent {
    private final GeofencingEvent geofencingEvent;
    private final TSGeofence geofence;
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent geofencingEvent, TSGeofence geofence, TSLocation location) {
        this.geofencingEvent = geofencingEvent;
        this.geofence = geofence;
        this.location = location;
    }

    public TSLocation getLocation() { return location; }
    public TSGeofence getGeofence() { return geofence; }
}
