/*
 * Tests how LocationEventReceiver.checkLocation turns a fix into local notifications. When the
 * stored tile does not cover the fix, it fetches a new tile and posts nothing. With a tile that
 * covers the fix, each nearby pin whose radius reaches the fix gets one notification, keyed by the
 * hashCode of the pin's uid, and a ShellyNotification record. store writes models straight into
 * Realm.
 */
package com.velnelio.shelly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import com.velnelio.shelly.models.Author;
import com.velnelio.shelly.models.Center;
import com.velnelio.shelly.models.Location;
import com.velnelio.shelly.models.PTSResponse;
import com.velnelio.shelly.models.Pin;
import com.velnelio.shelly.models.PinType;
import com.velnelio.shelly.models.PreferenceCategory;
import com.velnelio.shelly.models.Preferences;
import com.velnelio.shelly.models.ShellyNotification;
import com.velnelio.shelly.repositories.UserRepository;
import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmModel;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LocationEventReceiverTest extends ShellyTestBase {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Notifications are read back from the real manager through its Robolectric shadow.
     */
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private static void store(RealmModel... objects) {
        // copyToRealmOrUpdate replaces any object with the same primary key, all inside one
        // transaction.
        Realm.getDefaultInstance().executeTransaction(r -> { for (RealmModel o : objects) r.copyToRealmOrUpdate(o); });
    }

    /**
     * The list holds longitude first, as GeoJSON does, so point(46.06, 11.11) stores [11.11,
     * 46.06] and latitude sits at index 1.
     */
    private static RealmList<Double> point(double lat, double lng) { return new RealmList<>(lng, lat); }

    private static PTSResponse tile(double lat, double lng) {
        PTSResponse tile = new PTSResponse();
        tile.setCenter(new Center(point(lat, lng)));
        // A radius of 5000; the first test stores its tile far enough away that the fix falls
        // outside it.
        tile.setRadius(5000);
        return tile;
    }

    /** A fix reported by the location library, as the push path asks for one. */
    private void fixAt(double lat, double lng) {
        locateAt(lat, lng);
        // checkLocation picks up the fix that locateAt set, then idle runs whatever it posted to
        // the main looper.
        LocationEventReceiver.Companion.checkLocation(app);
        idle();
    }

    private Set<Integer> shownIds() {
        Set<Integer> ids = new TreeSet<>();
        for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications()) ids.add(n.getId());
        return ids;
    }

    @Test
    public void fixOutsideTheTileFetchesItThenPinsInRangeAreNotifiedOnce() {
        signUp("near@example.com", "secret123");
        store(tile(45.89, 11.04)); // a tile stored near Rovereto, 20 km away
        fixAt(46.0690, 11.1200);   // 70 m from the city-news pin "ci-market" (geofence radius 200 m)
        // Polls until the latitude at index 1 of the stored centre changes to the value the stub
        // returns for this fix, which shows the tile was replaced.
        await(() -> Realm.getDefaultInstance().where(PTSResponse.class).findFirst().getCenter().getCoordinates().get(1) == 46.05);
        // The fetch round posts nothing; pins are checked only against a tile that covers the fix.
        assertEquals(0, shadowOf(nm).size());

        // The same fix again, now inside the freshly stored tile.
        fixAt(46.0690, 11.1200);
        assertTrue(shownIds().contains("ci-market".hashCode()));
        assertFalse(shownIds().contains("ph-centrale".hashCode())); // 80 m off, but no radius applies to a pharmacy
        assertFalse(shownIds().contains("rc-brennero".hashCode())); // 1.8 km off, announced within 300 m
        Notification shown = shadowOf(nm).getNotification("ci-market".hashCode());
        assertEquals("City news", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Christmas market in Piazza Fiera.", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim());
        assertNotNull(shown.getLargeIcon());
        // getSavedIntent gives the intent wrapped by the content PendingIntent, so the tap target
        // can be checked without sending it.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("ci-market", tap.getStringExtra("PIN_UID"));

        // After cancelling, any notification present after the next fix would be a new one; none
        // appears, so a pin that was already notified stays silent.
        nm.cancelAll();
        // A move of about 14 m, still within the same 200 m radius.
        fixAt(46.0691, 11.1201);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void aTileWithoutACenterIsFetchedAgain() {
        signUp("nocenter@example.com", "secret123");
        PTSResponse tile = tile(0, 0);
        // A Center with no coordinate list must lead to a fetch, just like a tile that does not
        // cover the fix.
        tile.setCenter(new Center()); // no coordinates
        store(tile);
        fixAt(46.0690, 11.1200);
        // Two coordinates after the fetch show that the stub's centre replaced the empty one.
        await(() -> Realm.getDefaultInstance().where(PTSResponse.class).findFirst().getCenter().getCoordinates().size() == 2);
    }

    /**
     * Every pin sits at the same spot and differs only in category and radii. The author uid is
     * set to someone other than the signed-up user, so the pin counts as another user's.
     */
    private static Pin pin(String uid, String category, Integer notificationRadius, Integer geofenceRad) {
        Pin pin = new Pin();
        pin.setUid(uid);
        pin.setType(new PinType(uid + "-type", uid, uid.toUpperCase(), category, false, null));
        pin.setLocation(new Location("Point", point(46.0609, 11.1100))); // 100 m north of the fix
        pin.setNotificationRadius(notificationRadius);
        pin.setGeofenceRad(geofenceRad);
        pin.setCreatedBy(new Author(null, null, "someone-else"));
        return pin;
    }

    @Test
    public void radiusIsNotificationRadiusThenGeofenceRadiusThenCategoryRangeAndOwnOrInactivePinsStaySilent() {
        signUp("rules@example.com", "secret123");
        Pin own = pin("own", "road_conditions", null, null), inactive = pin("inactive", "road_conditions", null, null);
        own.setCreatedBy(new Author(null, null, UserRepository.INSTANCE.getCurrentUid()));
        // An activeEnd one second in the past makes the pin expired at the time of the fix.
        inactive.setActiveEnd(System.currentTimeMillis() - 1000);
        store(tile(46.06, 11.11), new Preferences(UserRepository.INSTANCE.getCurrentUid(), new RealmList<>(
                        new PreferenceCategory("road_conditions", true, true, 150), new PreferenceCategory("community", true, true, 80))),
                pin("radius-50", "road_conditions", 50, null),      // its own 50 m beats the 150 m range: silent
                pin("radius-no-range", "community", 500, null),     // a range of 80 does not count, nor then its 500 m: silent
                pin("geofence", "community", null, 200),            // geofence radius 200 m: notified
                pin("range", "road_conditions", null, null),        // category range 150 m: notified
                own, inactive);

        // The fix is about 100 m south of every pin (0.0009 degrees of latitude), so a 50 m radius
        // misses it while 150 or 200 reaches it.
        fixAt(46.0600, 11.1100);
        assertEquals(Set.of("geofence".hashCode(), "range".hashCode()), shownIds());
        Set<String> recorded = new TreeSet<>();
        for (ShellyNotification n : Realm.getDefaultInstance().where(ShellyNotification.class).findAll()) recorded.add(n.getUid());
        // The user's own pin is recorded but not shown, and the inactive pin is neither recorded
        // nor shown.
        assertEquals(Set.of("geofence", "own", "range"), recorded);
    }
}
