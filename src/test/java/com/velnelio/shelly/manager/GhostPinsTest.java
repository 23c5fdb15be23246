/*
 * Tests ghost pins, whose directions list the pins that may be reached next. Reaching a ghost pin
 * stores a DirectionCheck in Realm; reaching a pin it awaits posts a notification, sends feedback,
 * and removes the check once that was its last direction. The first test drives this through
 * location fixes and the backend; the second calls notifyPin directly on built pins. The second
 * shows alert channels rotating LONG, MEDIUM, SHORT, and shows that pins not awaited or past their
 * expiry raise nothing. The audio order is shared across the process, so each test clears it
 * first.
 */
package com.velnelio.shelly.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import com.velnelio.shelly.LocationEventReceiver;
import com.velnelio.shelly.ShellyTestBase;
import com.velnelio.shelly.models.DirectionCheck;
import com.velnelio.shelly.models.PTSResponse;
import com.velnelio.shelly.models.Pin;
import com.velnelio.shelly.repositories.UserRepository;
import io.realm.Realm;
import io.realm.RealmList;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GhostPinsTest extends ShellyTestBase {
    /**
     * Alert channel ids are this prefix followed by LONG, MEDIUM or SHORT.
     */
    private static final String CHANNEL = "com.velnelio.shelly.SHELLY_HIGHWAYS_CHANNEL_";
    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void newAudioOrder() {
        ShellyNotificationManager.INSTANCE.clearAudioMap(); // as logout does: the order is process-wide
    }

    /**
     * Sets the position, runs LocationEventReceiver's check on it directly as a location event
     * would, then idles so its effects can be asserted.
     */
    private void fixAt(double lat, double lng) {
        locateAt(lat, lng);
        LocationEventReceiver.Companion.checkLocation(app);
        idle();
    }

    /**
     * Returns the open DirectionCheck for a parent pin uid, or null when there is none, as Realm's
     * findFirst gives null on no match.
     */
    private static DirectionCheck check(String uid) { return Realm.getDefaultInstance().where(DirectionCheck.class).equalTo("uid", uid).findFirst(); }

    @Test
    @SuppressWarnings("unchecked")
    public void ghostPinStartsADirectionCheckAndTheNextPinAlertsAndReportsThePosition() {
        signUp("ghost@example.com", "secret123");
        String uid = UserRepository.INSTANCE.getCurrentUid();
        fixAt(46.0800, 11.1135); // at ghost pin gh-north (directions: gh-north-2, within 10 min)
        // The first fix must first get a PTSResponse stored; the repeat fix at the same point is
        // the one that must open the check with next code N2.
        await(() -> Realm.getDefaultInstance().where(PTSResponse.class).findFirst() != null);
        fixAt(46.0800, 11.1135);
        assertEquals("N2", check("gh-north").getNextCode());
        // Notification ids are the pin uid's hashCode; reaching the ghost pin itself posts
        // nothing.
        assertNull(shadowOf(nm).getNotification("gh-north".hashCode()));

        fixAt(46.0860, 11.1125); // at gh-north-2
        // As the first alert since the audio order was cleared, gh-north-2's alert goes to the
        // LONG channel.
        Notification alert = shadowOf(nm).getNotification("gh-north-2".hashCode());
        assertEquals("BRENNERLEC", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(CHANNEL + "LONG", alert.getChannelId());
        assertNull(check("gh-north")); // its last direction: the check is done
        await(() -> backendRecords("feedback").get(uid) != null);
        // The user's feedback entry is a list; its first item's feedback map holds checkCode,
        // parentUid and, under data, the position of the fix at gh-north-2.
        Map<String, Object> sent = (Map<String, Object>) ((Map<String, Object>) ((List<Object>) backendRecords("feedback").get(uid)).get(0)).get("feedback");
        assertEquals("N2", sent.get("checkCode"));
        assertEquals("gh-north", sent.get("parentUid"));
        Map<String, Object> position = (Map<String, Object>) sent.get("data");
        assertEquals(46.0860, (Double) position.get("lat"), 1e-9);
        assertEquals(11.1125, (Double) position.get("lng"), 1e-9);
    }

    /**
     * Builds a Pin in memory whose checkCode is the uid upper-cased, e.g. a1 gives A1; expiresAt
     * is kept as given, null included, and directions become a RealmList.
     */
    private static Pin ghost(String uid, Long expiresAt, Pin... directions) {
        Pin pin = new Pin();
        pin.setUid(uid);
        pin.setCheckCode(uid.toUpperCase());
        pin.setNotificationCode("brennerLEC");
        pin.setExpiresAt(expiresAt);
        pin.setDirections(new RealmList<>(directions));
        return pin;
    }

    private void reach(Pin pin) { ShellyNotificationManager.INSTANCE.notifyPin(pin, app); }

    private String channelOf(String uid) { return shadowOf(nm).getNotification(uid.hashCode()).getChannelId(); }

    @Test
    public void alertsGoToLongMediumShortInTurnAndOnlyTheAwaitedUnexpiredPinTriggers() {
        // a1 to a3 have expiresAt 5 and late has 0; a0 and b0 have null and serve as ghost pins
        // awaiting them.
        Pin a1 = ghost("a1", 5L), a2 = ghost("a2", 5L), a3 = ghost("a3", 5L), late = ghost("late", 0L);
        reach(ghost("a0", null, a1, a2, a3));
        reach(ghost("b0", null, late));
        // a2 is one of a0's directions, but a1 comes first in its list, so reaching a2 now must
        // post nothing.
        reach(a2);  // not the awaited one
        assertEquals(0, shadowOf(nm).size());
        // Taken in list order each direction alerts, and the channel rotates to the next length on
        // each alert.
        reach(a1);
        reach(a2);
        reach(a3);
        assertEquals(CHANNEL + "LONG", channelOf("a1"));
        assertEquals(CHANNEL + "MEDIUM", channelOf("a2"));
        assertEquals(CHANNEL + "SHORT", channelOf("a3"));
        // late is b0's direction but has expiresAt 0, so the count stays 3; reaching a3, a0's last
        // direction, has removed a0's check.
        reach(late); // had 0 minutes to come
        assertEquals(3, shadowOf(nm).size());
        assertNull(check("a0"));
    }
}
