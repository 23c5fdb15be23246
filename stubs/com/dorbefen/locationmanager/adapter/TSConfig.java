// Stand-in for the location library's TSConfig: the tracker's settings, kept in memory for the process (one per Application).
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import com.dorbefen.locationmanager.location.TSLocation;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;

public class TSConfig {
    private static TSConfig instance;
    private final Context app;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, Integer> plugins = new HashMap<>();

    private TSConfig(Context app) { this.app = app; }

    /** One config per Application (a new Application, e.g. the next Robolectric test, starts from the defaults). */
    public static synchronized TSConfig getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.app != app) instance = new TSConfig(app);
        return instance;
    }

    synchronized Object get(String key, Object def) { Object v = values.get(key); return v == null ? def : v; }
    synchronized void set(String key, Object value) { values.put(key, value); }
    synchronized Map<String, String> headers() { return new LinkedHashMap<>(headers); }
    String string(String key) { return (String) get(key, null); }
    boolean is(String key, boolean def) { return (Boolean) get(key, def); }
    float number(String key, float def) { return ((Number) get(key, def)).floatValue(); }

    public boolean getEnabled() { return is("enabled", false); }
    public boolean getIsMoving() { return is("isMoving", false); }
    public float getOdometer() { return number("odometer", 0f); }
    public boolean getDebug() { return is("debug", false); }
    public boolean getPersist() { return is("persist", true); }
    public boolean getAutoSync() { return is("autoSync", true); }
    /** -1: no limit; 0: keep nothing. */
    public int getMaxRecordsToPersist() { return (int) number("maxRecordsToPersist", -1); }
    public int getMaxDaysToPersist() { return (int) number("maxDaysToPersist", 1); }
    public JSONObject getParams() { return (JSONObject) get("params", null); }
    public boolean shouldPersist(TSLocation location) { return getPersist() && getMaxRecordsToPersist() != 0; }

    public synchronized void setPluginForEvent(int pluginId, String event) { plugins.put(event, pluginId); }
    public synchronized int getPluginForEvent(String event) { Integer id = plugins.get(event); return id == null ? 0 : id; }

    public Builder updateWithBuilder() { return new Builder(); }

    /** Collects changes; commit() merges them into the config (headers are merged one key at a time). */
    public class Builder {
        private final Map<String, Object> changes = new HashMap<>();
        private final Map<String, String> newHeaders = new LinkedHashMap<>();

        private Builder put(String key, Object value) { changes.put(key, value); return this; }

        public void commit() {
            synchronized (TSConfig.this) { values.putAll(changes); headers.putAll(newHeaders); }
        }

        public Builder setHeader(String name, String value) { newHeaders.put(name, value); return this; }
        public Builder setUrl(String v) { return put("url", v); }
        public Builder setParams(JSONObject v) { return put("params", v); }
        public Builder setHttpRootProperty(String v) { return put("httpRootProperty", v); }
        public Builder setLocationTemplate(String v) { return put("locationTemplate", v); }
        public Builder setAutoSync(boolean v) { return put("autoSync", v); }
        public Builder setAutoSyncThreshold(int v) { return put("autoSyncThreshold", v); }
        public Builder setMaxRecordsToPersist(int v) { return put("maxRecordsToPersist", v); }
        public Builder setEnableHeadless(boolean v) { return put("enableHeadless", v); }
        public Builder setHeadlessJobService(String v) { return put("headlessJobService", v); }
        public Builder setDistanceFilter(float v) { return put("distanceFilter", v); }
        public Builder setDesiredOdometerAccuracy(float v) { return put("desiredOdometerAccuracy", v); }
        public Builder setStopTimeout(long v) { return put("stopTimeout", v); }
        public Builder setForegroundService(boolean v) { return put("foregroundService", v); }
        public Builder setNotification(Notification v) { return put("notification", v); }
        public Builder setDebug(boolean v) { return put("debug", v); }
        // Stored only: the stand-in tracks with fixed behaviour for these (one request per record, no heartbeat,
        // no elasticity, no boot/terminate handling, no app relaunch).
        public Builder setLogLevel(int v) { return put("logLevel", v); }
        public Builder setDesiredAccuracy(int v) { return put("desiredAccuracy", v); }
        public Builder setDisableElasticity(boolean v) { return put("disableElasticity", v); }
        public Builder setElasticityMultiplier(float v) { return put("elasticityMultiplier", v); }
        public Builder setGeofenceProximityRadius(long v) { return put("geofenceProximityRadius", v); }
        public Builder setStopAfterElapsedMinutes(int v) { return put("stopAfterElapsedMinutes", v); }
        public Builder setUseSignificantChangesOnly(boolean v) { return put("useSignificantChangesOnly", v); }
        public Builder setLocationUpdateInterval(long v) { return put("locationUpdateInterval", v); }
        public Builder setFastestLocationUpdateInterval(long v) { return put("fastestLocationUpdateInterval", v); }
        public Builder setDeferTime(long v) { return put("deferTime", v); }
        public Builder setBatchSync(boolean v) { return put("batchSync", v); }
        public Builder setStopOnTerminate(boolean v) { return put("stopOnTerminate", v); }
        public Builder setStartOnBoot(boolean v) { return put("startOnBoot", v); }
        public Builder setHeartbeatInterval(int v) { return put("heartbeatInterval", v); }
        public Builder setForceReloadOnMotionChange(boolean v) { return put("forceReloadOnMotionChange", v); }
        public Builder setForceReloadOnLocationChange(boolean v) { return put("forceReloadOnLocationChange", v); }
        public Builder setForceReloadOnGeofence(boolean v) { return put("forceReloadOnGeofence", v); }
        public Builder setForceReloadOnHeartbeat(boolean v) { return put("forceReloadOnHeartbeat", v); }
        public Builder setForceReloadOnSchedule(boolean v) { return put("forceReloadOnSchedule", v); }
        public Builder setForceReloadOnBoot(boolean v) { return put("forceReloadOnBoot", v); }
    }

    /** Settings of the tracker's ongoing notification; the icon is a resource name such as "drawable/x". */
    public static class Notification {
        String smallIcon;
        int priority;

        public void setSmallIcon(String smallIcon) { this.smallIcon = smallIcon; }
        public void setPriority(int priority) { this.priority = priority; }
    }
}
