/*
 * Drives the location library's geofence handler directly with a synthetic enter transition and
 * checks everything that comes out of it: events on the default EventBus, lines in the library
 * log, an upload to the backend stub, and the end of the background task whose id was passed in.
 * enter builds the GeofencingEvent from an Intent that carries the transition, the ids and the
 * triggering location. Each test therefore stores the geofences it expects to match through
 * GeofenceDAO before calling enter.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.b.a;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.geofencing.GeofenceEventHandler;
import com.dorbefen.locationmanager.integrity.IntegrityChecker;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.velnelio.shelly.ShellyTestBase;
import com.velnelio.shelly.repositories.UserRepository;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LocationLibraryFilesTest extends ShellyTestBase {
    /**
     * The Robolectric application, used as the context for every library singleton in these tests.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** Takes what the geofence handler posts on the bus. */
    public static class Listener {
        /**
         * Events are kept in the order they arrive, so a test can check that the location is
         * posted before its geofence event.
         */
        final List<Object> events = new ArrayList<>();
        @Subscribe public void on(TSLocation e) { events.add(e); }
        @Subscribe public void on(GeofenceEvent e) { events.add(e); }
    }

    /** An external persistence plugin, which the library may feed only once its key check passes. */
    public static class Plugin {
        final List<PersistEvent> events = new ArrayList<>();
        @Subscribe public void on(PersistEvent e) { events.add(e); }
    }

    /**
     * The handler is only constructed and never called again, so the test relies on the
     * constructor to process the event. startId is the id that later appears in the log as a
     * stopped background task. The ids may include some that were never stored.
     */
    private void enter(double lat, double lng, int startId, String... geofences) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        new GeofenceEventHandler(app, GeofencingEvent.fromIntent(new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_ENTER)
                .putExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, geofences)
                .putExtra(GeofencingEvent.EXTRA_TRIGGERING_LOCATION, location)), startId);
    }

    @Test
    public void geofenceEnterPostsTheLocationAndItsGeofenceEventThenSyncsIt() {
        signUp("fence@example.com", "secret123"); // the JWT also becomes the library's Authorization header (Shelly.kt)
        String uid = UserRepository.INSTANCE.getCurrentUid();
        // Points uploads at the tracking stub with a template that produces a flat JSON object
        // with lat and lng, so the stub's record can be read by those keys further down.
        TSConfig.getInstance(app).updateWithBuilder().setUrl(System.getProperty("shelly.tracking.url")).setHttpRootProperty(".")
                .setLocationTemplate("{\"lat\":<%= latitude %>,\"lng\":<%= longitude %>}").commit();
        // A 200 m fence centred about 14 m from the fix that enter uses: 0.0001 degrees of
        // latitude is about 11 m and 0.0001 of longitude at this latitude about 8 m.
        GeofenceDAO.getInstance(app).add(new TSGeofence("home", 46.07, 11.12, 200));
        Listener listener = new Listener();
        // Registered before enter, so both events posted while the handler is being constructed
        // are caught.
        EventBus.getDefault().register(listener);

        enter(46.0701, 11.1201, 7, "home", "unknown");
        assertEquals(2, listener.events.size()); // the location, then one geofence event: "unknown" is not the tracker's
        assertEquals(46.0701, ((TSLocation) listener.events.get(0)).getLocation().getLatitude(), 1e-9);
        assertEquals("home", ((GeofenceEvent) listener.events.get(1)).getGeofence().getIdentifier());
        // The log is expected to list every id carried by the event, known or not, one per line.
        assertTrue(TSLog.dump().contains("║ home\n║ unknown"));
        // await polls until the stub has stored a position under the signed-up user's uid.
        await(() -> backendRecords("positions").get(uid) != null);
        assertEquals(46.0701, (Double) ((Map<?, ?>) backendRecords("positions").get(uid)).get("lat"), 1e-9);
        // idleFor advances the looper one second at a time so the library's delayed task shutdown
        // can run; 7 is the startId passed to enter.
        await(() -> { idleFor(1000); return TSLog.dump().contains("background task 7 stopped"); });
    }

    @Test
    public void withoutAutoSyncAStoredGeofenceLocationStillEndsItsTask() {
        // No URL and no sign-up here: with autoSync off nothing is uploaded, so only the end of
        // the task is checked.
        TSConfig.getInstance(app).updateWithBuilder().setAutoSync(false).commit();
        GeofenceDAO.getInstance(app).add(new TSGeofence("home", 46.07, 11.12, 200));
        enter(46.0701, 11.1201, 9, "home");
        // One second of idle time is given without an await loop, so the stop must already be
        // logged by then.
        idleFor(1000);
        assertTrue(TSLog.dump().contains("background task 9 stopped"));
    }

    @Test
    public void keyChecksRefuseWithoutAKeySoThePersistencePluginGetsNothing() {
        assertFalse(a.a().a(app));
        a.a().a(app, a.a); // registers the one plugin and checks it
        assertFalse(a.a().a(app));
        assertFalse(IntegrityChecker.isCompromised(app)); // true would mean "verified" (the name is inverted)

        // The same fence and fix as in the first test, now with the plugin subscribed to
        // PersistEvent instead of the listener.
        GeofenceDAO.getInstance(app).add(new TSGeofence("home", 46.07, 11.12, 200));
        Plugin plugin = new Plugin();
        EventBus.getDefault().register(plugin);
        enter(46.0701, 11.1201, 8, "home");
        // An empty list means no PersistEvent reached the plugin for the stored fix while the
        // checks above return false.
        assertTrue(plugin.events.isEmpty());
    }
}
