/*
 * Turns one geofencing event into logging, a location broadcast and geofence events, then releases
 * the background task identified by startId. The constructor does all the work, so creating the
 * object handles the event. The triggering location gets extras from the config and from a sticky
 * broadcast, and is posted on EventBus as a TSLocation. Each triggering geofence is then looked up
 * in GeofenceDAO, wrapped in a GeofenceEvent and persisted, and that event is posted. Each
 * geofence path ends with scheduleStop, called directly or from the sync callback, so the task
 * stops one second later; with no triggering geofences no stop is scheduled.
 */
package com.dorbefen.locationmanager.geofencing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.access.AccessChecker;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceEventHandler {
    public static String TAG = Application.u("");

    /**
     * Start id handed to BackgroundTaskManager.stopBackgroundTask; each scheduled stop reuses it.
     */
    private int startId;
    private Context context;

    /**
     * Runs handleGeofenceEvent at once, so both fields must be set before that call.
     */
    public GeofenceEventHandler(Context context, GeofencingEvent geofencingEvent, int startId) {
        this.startId = startId;
        this.context = context;

        handleGeofenceEvent(geofencingEvent);
    }

    /**
     * Stop BackgroundTask after delay
     * @param delay delay in milliseconds
     */
    private void scheduleStop(long delay) {
        // Posting to the main looper lets the stop run later even when the caller's thread has no
        // looper or has ended.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TSLog.logger.debug(TAG + Application.u(""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, startId);
            }
        }, delay);
    }

    /**
     * Adds extras from the config and a sticky broadcast to the location.
     *
     * @param location
     */
    private void addLocationExtras(Location location) {
        // Reuses the location's extras Bundle if there is one; setExtras at the end stores the
        // result back on the location.
        Bundle extras = location.getExtras();
        TSConfig config = TSConfig.getInstance(context);
        if (extras == null) {
            extras = new Bundle();
        }
        extras.putString(Application.u(""), Application.u(""));
        extras.putFloat(Application.u(""), config.getOdometer());
        // Registering a null receiver only returns the last sticky Intent for the filter, and null
        // if none has been sent.
        Intent stickyIntent = context.registerReceiver(null, new IntentFilter(Application.u("")));
        if (stickyIntent != null) {
            int numerator = stickyIntent.getIntExtra(Application.u(""), -1);
            int denominator = stickyIntent.getIntExtra(Application.u(""), -1);
            // A fraction, for example 50 / 100 gives 0.5; if both extras are missing, -1 / -1
            // gives 1.0.
            float fraction = (float) numerator / (float) denominator;
            extras.putFloat(Application.u(""), fraction);

            int status = stickyIntent.getIntExtra(Application.u(""), -1);
            // Only status codes 2 and 5 give true; a missing status reads as -1 and gives false.
            boolean statusMatched = (status == 2) || (status == 5);
            extras.putBoolean(Application.u(""), statusMatched);
        }

        location.setExtras(extras);
    }

    private void handleGeofenceEvent(GeofencingEvent geofencingEvent) {
        String transitionLabel = Application.u("");
        // Stays empty when the transition is none of the three cases, and that empty key is still
        // passed to the debug player.
        String mediaKey = "";

        switch (geofencingEvent.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                mediaKey = Application.u("");
                transitionLabel = Application.u("");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                mediaKey = Application.u("");
                transitionLabel = Application.u("");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                mediaKey = Application.u("");
                transitionLabel = Application.u("");
                break;
        }
        // Play the debug sound for this transition.
        TSMediaPlayer.getInstance().debug(context, mediaKey);

        // Log to console
        StringBuilder msg = new StringBuilder();
        msg.append(TSLog.header(Application.u("") + transitionLabel));

        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            msg.append(TSLog.boxRow(geofence.getRequestId()));
        }
        msg.append(Application.u(""));
        TSLog.logger.info(msg.toString());

        // addLocationExtras always sets a Bundle on this location, so the getExtras call below is
        // non-null.
        Location location = geofencingEvent.getTriggeringLocation();
        addLocationExtras(location);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO db = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);
        Bundle extras = location.getExtras();
        extras.putBoolean(Application.u(""), config.getIsMoving());
        extras.putFloat(Application.u(""), config.getOdometer());
        // This first TSLocation includes the current provider and is posted once for the whole
        // event, before any per-geofence work.
        TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity(), locationManager.getCurrentLocationProvider());
        EventBus.getDefault().post(tsLocation);

        for (Geofence geofence : geofencingEvent.getTriggeringGeofences()) {
            // With persistence limited to zero records, no GeofenceEvent is built or posted for
            // this geofence; only the stop is scheduled.
            if (config.getMaxRecordsToPersist() == 0) {
                scheduleStop(1000);
                continue;
            }
            TSGeofence tsGeofence = db.find(geofence.getRequestId());
            // A request id that is not stored locally is logged and skipped, and the other
            // geofences are still handled.
            if (tsGeofence == null) {
                TSLog.logger.error(Application.u("") + geofence.getRequestId());
                scheduleStop(1000);
                continue;
            }
            // A new TSLocation per geofence, built without the provider argument, so each
            // GeofenceEvent gets its own instance.
            tsLocation = new TSLocation(context, location, ActivityRecognitionService.getLastActivity());
            GeofenceEvent event = new GeofenceEvent(geofencingEvent, tsGeofence, tsLocation);
            // The location is persisted before the event is posted, so subscribers run after the
            // persist or hand-off has started.
            persistLocation(event.getLocation());
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Persists the geofence event location, then schedules stopping the background task.
     */
    private void persistLocation(TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);

        // When the config rejects this location, nothing is stored or posted as a PersistEvent.
        if (!config.shouldPersist(tsLocation)) {
            scheduleStop(1000);
            return;
        }

        // If anything subscribes to PersistEvent, storage is left to that subscriber, and the
        // local DAO below is skipped whether or not access is allowed.
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            if (AccessChecker.getInstance().isAllowed(context)) {
                EventBus.getDefault().post(new PersistEvent(context, tsLocation, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.u("")));
            }
        } else {
            // Zero days of retention or persistence turned off means nothing is written locally.
            if (config.getMaxDaysToPersist() == 0 || !config.getPersist()) {
                scheduleStop(1000);
                return;
            }
            if (BackgroundGeolocation.getLocationDAO(context).persist(tsLocation)) {
                // if configured to Sync immediately, send sync event
                if (TSConfig.getInstance(context).getAutoSync()) {
                    BackgroundGeolocation aBgGeo = BackgroundGeolocation.getInstance(context);

                    // Both callbacks schedule the stop, so it happens only after the sync finishes
                    // either way.
                    aBgGeo.sync(new TSSyncCallback() {
                        @Override
                        public void onFailure(String error) {
                            scheduleStop(1000);
                        }

                        @Override
                        public void onSuccess(List<LocationModel> locations) {
                            scheduleStop(1000);
                        }
                    });
                    // Returns so the shared stop below is not scheduled a second time while the
                    // sync is still running.
                    return;
                }
            } else {
                TSLog.logger.error(TSLog.error(Application.u("") + tsLocation));
            }
        }
        scheduleStop(1000);
    }

}
