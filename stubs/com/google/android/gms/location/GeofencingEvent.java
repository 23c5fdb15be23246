// Stand-in for play-services-location's GeofencingEvent: a geofence transition read from an intent carrying the extras below.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import java.util.ArrayList;
import java.util.List;

/**
 * Intent extras: EXTRA_TRANSITION (int, a Geofence.GEOFENCE_TRANSITION_*), EXTRA_GEOFENCE_IDS (String[],
 * the triggering geofences' request ids), EXTRA_TRIGGERING_LOCATION (Location), and for an error event
 * EXTRA_ERROR_CODE (int) instead. An intent with neither EXTRA_TRANSITION nor EXTRA_ERROR_CODE is no event.
 */
public final class GeofencingEvent {
    public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    public static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_ids";
    public static final String EXTRA_TRIGGERING_LOCATION = "com.google.android.location.intent.extra.triggering_location";
    public static final String EXTRA_ERROR_CODE = "gms_error_code";

    private final int errorCode, transition;
    private final List<Geofence> geofences = new ArrayList<>();
    private final Location location;

    @SuppressWarnings("deprecation")
    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
        if (ids != null) for (String id : ids) geofences.add(() -> id);
        location = intent.getParcelableExtra(EXTRA_TRIGGERING_LOCATION);
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null || !(intent.hasExtra(EXTRA_TRANSITION) || intent.hasExtra(EXTRA_ERROR_CODE)) ? null : new GeofencingEvent(intent);
    }

    public boolean hasError() { return errorCode != -1; }

    public int getErrorCode() { return errorCode; }

    public int getGeofenceTransition() { return transition; }

    public List<Geofence> getTriggeringGeofences() { return geofences; }

    public Location getTriggeringLocation() { return location; }
}
