// Stand-in for the location library's BackgroundGeolocation: tracking on Android's LocationManager, headless events on EventBus, autoSync HTTP.
package com.dorbefen.locationmanager.adapter;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.dorbefen.locationmanager.adapter.callback.*;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationDAO;
import com.dorbefen.locationmanager.event.HeadlessEvent;
import com.dorbefen.locationmanager.event.MotionChangeEvent;
import com.dorbefen.locationmanager.location.*;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BackgroundGeolocation {
    public static final String EVENT_LOCATION = "location", EVENT_MOTIONCHANGE = "motionchange", EVENT_HTTP = "http";
    /** onError codes: no location permission; no GPS/network provider; no fix within 30 s. */
    public static final int ERROR_PERMISSION_DENIED = 1, ERROR_LOCATION_UNAVAILABLE = 2, ERROR_TIMEOUT = 408;
    private static final int NOTIFICATION_ID = 0x7510;
    private static final Pattern PLACEHOLDER = Pattern.compile("<%=\\s*(\\w+)\\s*%>");
    private static BackgroundGeolocation instance;

    private final Context context;
    private final TSConfig config;
    private final LocationManager manager;
    private final LocationDAO dao;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService http = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "TSLocationManager-http");
        t.setDaemon(true);
        return t;
    });
    private final List<TSLocationCallback> listeners = new CopyOnWriteArrayList<>();
    private final LocationListener tracker = this::onFix;
    private final Runnable stationary = this::onStationary;
    private static Object receiver; // the one headless receiver instance of the process
    private Location last, lastTracked; // newest fix seen; last fix delivered by tracking
    private long lastAt;
    private volatile boolean tracking;

    private BackgroundGeolocation(Context app) {
        context = app;
        config = TSConfig.getInstance(app);
        manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        dao = new LocationDAO(config);
    }

    public static BackgroundGeolocation getInstance(Context context, Intent intent) { return getInstance(context); }

    /** One tracker per Application. */
    public static synchronized BackgroundGeolocation getInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != app) instance = new BackgroundGeolocation(app);
        return instance;
    }

    public static LocationDAO getLocationDAO(Context context) { return getInstance(context).dao; }

    /** Listener for every tracked location, on the main thread; a listener of the same class replaces the older one. */
    public void onLocation(TSLocationCallback callback) {
        for (TSLocationCallback l : listeners) if (l.getClass() == callback.getClass()) listeners.remove(l);
        listeners.add(callback);
    }

    /** Resumes tracking if the config says it is enabled, then reports success on the main thread. */
    public void ready(TSCallback callback) {
        main.post(() -> {
            if (config.getEnabled()) start();
            callback.onSuccess();
        });
    }

    /** Requests GPS and network fixes on the main looper; each fix is handled by onFix. */
    public synchronized void start() {
        config.set("enabled", true);
        if (tracking) return;
        List<String> providers = providers();
        int error = ERROR_LOCATION_UNAVAILABLE;
        try {
            // No interval/distance at the provider: the distance filter is applied in onFix.
            for (String p : providers) manager.requestLocationUpdates(p, 0L, 0f, tracker, Looper.getMainLooper());
        } catch (SecurityException e) {
            providers.clear();
            error = ERROR_PERMISSION_DENIED;
        }
        if (providers.isEmpty()) {
            manager.removeUpdates(tracker);
            config.set("enabled", false);
            int code = error;
            main.post(() -> { for (TSLocationCallback l : listeners) l.onError(code); });
            return;
        }
        tracking = true;
        lastTracked = null;
        config.set("isMoving", false);
        notification(true);
    }

    public synchronized void stop() {
        config.set("enabled", false);
        config.set("isMoving", false);
        tracking = false;
        manager.removeUpdates(tracker);
        main.removeCallbacks(stationary);
        notification(false);
    }

    public void removeGeofences() { GeofenceDAO.getInstance(context).clear(); }

    /** Answers from the newest fix within maximumAge, else from the next fix(es); errors go to onError. */
    public void getCurrentPosition(TSCurrentPositionRequest request) { main.post(new OneShot(request)::begin); }

    /** Sends the kept log through the user's e-mail app. */
    public void emailLog(String email, Activity activity, TSEmailLogCallback callback) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{email}).putExtra(Intent.EXTRA_TEXT, TSLog.dump());
        main.post(() -> {
            try {
                activity.startActivity(Intent.createChooser(send, null));
                callback.onSuccess();
            } catch (ActivityNotFoundException e) {
                callback.onFailure(e.getMessage());
            }
        });
    }

    /** POSTs each stored record to the url (one request each, oldest first); an EVENT_HTTP follows every request. */
    public void sync(TSSyncCallback callback) {
        http.execute(() -> {
            List<LocationModel> sent = new ArrayList<>();
            String error = null, url = config.string("url");
            if (url == null || url.isEmpty()) error = "no url";
            else for (LocationModel record : dao.all()) {
                JSONObject result = post(url, record);
                main.post(() -> headless(EVENT_HTTP, result));
                if (!result.optBoolean("success")) { error = "HTTP " + result.optInt("status"); break; }
                dao.remove(record);
                sent.add(record);
            }
            String failure = error;
            if (callback != null) main.post(() -> { if (failure == null) callback.onSuccess(sent); else callback.onFailure(failure); });
        });
    }

    private void onFix(Location location) {
        remember(location);
        if (!tracking || lastTracked != null && location.distanceTo(lastTracked) < config.number("distanceFilter", 10f)) return;
        if (lastTracked != null && location.getAccuracy() <= config.number("desiredOdometerAccuracy", 100f))
            config.set("odometer", config.getOdometer() + location.distanceTo(lastTracked));
        lastTracked = location;
        ActivityRecognitionService.update(location);
        boolean started = !config.getIsMoving();
        config.set("isMoving", true);
        main.removeCallbacks(stationary);
        main.postDelayed(stationary, (long) (config.number("stopTimeout", 5f) * 60000));
        TSLocation tsLocation = tsLocation(location);
        if (started) headless(EVENT_MOTIONCHANGE, new MotionChangeEvent(true, tsLocation));
        for (TSLocationCallback l : listeners) l.onLocation(tsLocation);
        headless(EVENT_LOCATION, tsLocation);
        if (config.shouldPersist(tsLocation) && config.getMaxDaysToPersist() != 0 && dao.persist(tsLocation)
                && config.getAutoSync() && dao.count() > config.number("autoSyncThreshold", 0f)) sync(null);
    }

    /** No fix beyond the distance filter for stopTimeout minutes: stationary. */
    private void onStationary() {
        if (!tracking || lastTracked == null) return;
        config.set("isMoving", false);
        headless(EVENT_MOTIONCHANGE, new MotionChangeEvent(false, tsLocation(lastTracked)));
    }

    private TSLocation tsLocation(Location location) {
        return new TSLocation(context, location, ActivityRecognitionService.getLastActivity(),
                TSLocationManager.getInstance(context).getCurrentLocationProvider());
    }

    private synchronized void remember(Location location) {
        last = location;
        lastAt = SystemClock.elapsedRealtime();
    }

    private List<String> providers() {
        List<String> all = manager.getAllProviders(), use = new ArrayList<>();
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) if (all.contains(p)) use.add(p);
        return use;
    }

    /** Posts a HeadlessEvent on the default EventBus, after registering one instance of the configured headlessJobService. */
    private void headless(String name, Object event) {
        if (!config.is("enableHeadless", false)) return;
        EventBus bus = EventBus.getDefault();
        String service = config.string("headlessJobService");
        try {
            if (receiver == null && service != null) receiver = Class.forName(service).getDeclaredConstructor().newInstance();
            if (receiver != null && !bus.isRegistered(receiver)) bus.register(receiver);
        } catch (Exception e) {
            TSLog.logger.error(TSLog.error("headless receiver " + service + ": " + e));
        }
        bus.post(new HeadlessEvent(name, event));
    }

    private JSONObject post(String url, LocationModel record) {
        int status = 0;
        String text;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setRequestProperty("Content-Type", "application/json");
            for (Map.Entry<String, String> h : config.headers().entrySet()) c.setRequestProperty(h.getKey(), h.getValue());
            try (OutputStream out = c.getOutputStream()) { out.write(body(record).getBytes(StandardCharsets.UTF_8)); }
            status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; in != null && (n = in.read(buf)) > 0; ) bytes.write(buf, 0, n);
            if (in != null) in.close();
            text = bytes.toString("UTF-8");
        } catch (IOException | JSONException e) {
            text = e.toString();
        }
        TSLog.logger.info("HTTP POST " + url + " -> " + status);
        JSONObject result = new JSONObject();
        try {
            result.put("success", status >= 200 && status < 300).put("status", status).put("responseText", text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return result;
    }

    /** The record through locationTemplate ("<%= latitude %>" etc. from its coords), under httpRootProperty ("." = root), plus params. */
    private String body(LocationModel record) throws JSONException {
        String template = config.string("locationTemplate"), root = config.string("httpRootProperty");
        Object location = new JSONObject(record.json.toString());
        if (template != null && !template.isEmpty()) {
            JSONObject coords = record.json.getJSONObject("coords");
            Matcher m = PLACEHOLDER.matcher(template);
            StringBuffer out = new StringBuffer();
            while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(String.valueOf(coords.opt(m.group(1)))));
            location = new JSONTokener(m.appendTail(out).toString()).nextValue();
        }
        JSONObject body = new JSONObject(), params = config.getParams();
        if (".".equals(root) && location instanceof JSONObject) body = (JSONObject) location;
        else body.put(root == null || root.isEmpty() ? "location" : root, location);
        if (params != null) for (Iterator<String> k = params.keys(); k.hasNext(); ) {
            String key = k.next();
            body.put(key, params.get(key));
        }
        return body.toString();
    }

    @SuppressWarnings("deprecation")
    private void notification(boolean show) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!show) { nm.cancel(NOTIFICATION_ID); return; }
        if (!config.is("foregroundService", false)) return;
        TSConfig.Notification n = (TSConfig.Notification) config.get("notification", new TSConfig.Notification());
        CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());
        int icon = n.smallIcon == null ? 0 : context.getResources().getIdentifier(n.smallIcon, null, context.getPackageName());
        android.app.Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel("TSLocationManager", title, NotificationManager.IMPORTANCE_LOW));
            b = new android.app.Notification.Builder(context, "TSLocationManager");
        } else b = new android.app.Notification.Builder(context);
        nm.notify(NOTIFICATION_ID, b.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_menu_mylocation)
                .setContentTitle(title).setOngoing(true).setPriority(n.priority).build());
    }

    /** One getCurrentPosition request: best of `samples` fixes, or a timeout after 30 s. */
    private class OneShot implements LocationListener, Runnable {
        private final TSCurrentPositionRequest request;
        private Location best;
        private int count;
        private boolean done;

        OneShot(TSCurrentPositionRequest request) { this.request = request; }

        void begin() {
            Location known = newestKnown(request.maximumAge);
            if (known != null) { request.callback.onLocation(tsLocation(known)); return; }
            List<String> providers = providers();
            if (providers.isEmpty()) { request.callback.onError(ERROR_LOCATION_UNAVAILABLE); return; }
            try {
                for (String p : providers) manager.requestLocationUpdates(p, 0L, 0f, this, Looper.getMainLooper());
            } catch (SecurityException e) {
                manager.removeUpdates(this);
                request.callback.onError(ERROR_PERMISSION_DENIED);
                return;
            }
            main.postDelayed(this, 30000);
        }

        @Override public void onLocationChanged(Location location) {
            remember(location);
            if (best == null || location.getAccuracy() < best.getAccuracy()) best = location;
            if (++count >= request.samples) run();
        }

        @Override public void run() {
            if (done) return;
            done = true;
            manager.removeUpdates(this);
            main.removeCallbacks(this);
            if (best != null) request.callback.onLocation(tsLocation(best));
            else request.callback.onError(ERROR_TIMEOUT);
        }

        private Location newestKnown(long maximumAge) {
            Location newest;
            long age;
            synchronized (BackgroundGeolocation.this) { newest = last; age = last == null ? Long.MAX_VALUE : SystemClock.elapsedRealtime() - lastAt; }
            for (String p : providers()) {
                try {
                    Location l = manager.getLastKnownLocation(p);
                    long a = l == null ? Long.MAX_VALUE : l.getElapsedRealtimeNanos() > 0
                            ? (SystemClock.elapsedRealtimeNanos() - l.getElapsedRealtimeNanos()) / 1000000
                            : l.getTime() > 0 ? System.currentTimeMillis() - l.getTime() : Long.MAX_VALUE;
                    if (a < age) { newest = l; age = a; }
                } catch (SecurityException ignored) { }
            }
            return age <= maximumAge ? newest : null;
        }
    }
}
