/*
 * Tests the whole tracking path, from a fix set on the device to the backend stub. MainActivity
 * starts the library, each fix reaches LocationEventReceiver and is uploaded, and each upload
 * shows up as an http headless event in the receiver's log. trackingStarted is the shared setup.
 * httpEvents counts uploads, so a test can wait for an upload before checking what it changed.
 */
package com.velnelio.shelly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import com.velnelio.shelly.repositories.UserRepository;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class BackgroundTrackingTest extends ShellyTestBase {
    private static final UserRepository user = UserRepository.INSTANCE;

    /** Signs up, lets MainActivity configure and start the location library, and returns the user's uid. */
    private static String trackingStarted() {
        signUp("track@example.com", "secret123");
        locateAt(46.0600, 11.1100);
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A registered GPS listener shows that the library was actually started, not just
        // configured.
        assertTrue(shadowOf(manager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size() > 0);
        return user.getCurrentUid();
    }

    private static long httpEvents() {
        // Counts only log lines of the http kind; other headless events logged under the same tag
        // are ignored.
        return ShadowLog.getLogsForTag("LocationEventReceiver").stream().filter(l -> l.msg.startsWith("onHeadlessTask: HeadlessEvent{http")).count();
    }

    @Test
    public void fixesReachTheReceiverAndArePostedToTheTrackingEndpointWithTheJwt() {
        String uid = trackingStarted();
        locateAt(46.0610, 11.1110);
        assertEquals(46.0610, LocationEventReceiver.Companion.getLastLocation().getLatitude(), 1e-9);
        await(() -> backendRecords("positions").get(uid) != null); // the stub stores a position only under a valid bearer
        Map<?, ?> position = (Map<?, ?>) backendRecords("positions").get(uid);
        assertEquals(46.0610, (Double) position.get("lat"), 1e-9);
        assertEquals(11.1110, (Double) position.get("lng"), 1e-9);
        assertEquals(uid, position.get("uid"));
        assertEquals("dorbefen", position.get("source"));
        await(() -> httpEvents() == 1);
    }

    @Test
    public void httpEventRefreshesTheJwtOnlyWithinHalfAnHourOfExpiryAtMostOnceAMinute() {
        String uid = trackingStarted();
        String first = user.getRefreshToken();
        locateAt(46.0610, 11.1110);
        await(() -> httpEvents() == 1);
        // Gives a refresh that should not happen time to show up before the tokens are compared.
        waitFor(300);
        assertEquals(first, user.getRefreshToken()); // an hour left

        // A JWT that expires in 20 minutes (now plus 1200 s) falls inside the half-hour window, so
        // the next upload should refresh it.
        user.setJwt(backend.jwt(uid, System.currentTimeMillis() / 1000 + 20 * 60));
        locateAt(46.0620, 11.1110);
        await(() -> !first.equals(user.getRefreshToken()));
        // The refreshed JWT must last more than 3000 s, which rules out the 20-minute token set
        // above.
        assertTrue(user.getJwtExpiration() > System.currentTimeMillis() / 1000 + 3000);

        String second = user.getRefreshToken();
        user.setJwt(backend.jwt(uid, System.currentTimeMillis() / 1000 + 20 * 60));
        locateAt(46.0630, 11.1110);
        // Waiting for the third upload ensures that the receiver has seen this expiring token
        // before the check.
        await(() -> httpEvents() == 3);
        waitFor(300);
        assertEquals(second, user.getRefreshToken()); // refreshed less than a minute ago
    }
}
