/*
 * Drives ShellyMessagingService as FCM would, with data pushes that carry an action and either a
 * pin's JSON or its uid, and with a new-token event. With a signed-in user and a device fix near
 * the pin, create stores the pin and edit shows a notification at once. Delete removes both the
 * pin and the stored notification record. Without a user the push stores nothing. A new token
 * reaches the backend stub's device records.
 */
package com.velnelio.shelly.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.velnelio.shelly.MainActivity;
import com.velnelio.shelly.ShellyTestBase;
import com.velnelio.shelly.models.PTSResponse;
import com.velnelio.shelly.models.Pin;
import com.velnelio.shelly.models.ShellyNotification;
import com.velnelio.shelly.repositories.UserRepository;
import io.realm.Realm;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ShellyMessagingServiceTest extends ShellyTestBase {
    /** A roadworks pin by another user, 110 m north of the device, announced within 300 m. */
    private static final String PIN = "{\"uid\":\"rw-push\",\"type\":{\"uid\":\"roadworks\",\"displayName\":\"Roadworks\",\"category\":\"road_conditions\"},"
            + "\"location\":{\"type\":\"Point\",\"coordinates\":[11.1100,46.0610]},\"description\":\"<p>%s</p>\",\"notificationRadius\":300,"
            + "\"createdBy\":{\"userUid\":\"someone-else\"}}";

    /** Hands a push with these data to the service, as FCM does. */
    private static void push(String... data) {
        // The arguments must come in key, value pairs: push("action", "create", "pinJSON", json)
        // puts action=create and pinJSON=json into the extras.
        Bundle extras = new Bundle();
        for (int i = 0; i < data.length; i += 2) extras.putString(data[i], data[i + 1]);
        // The intent action is the one FCM delivers messages with; create() then startCommand(0,
        // 1) runs the service once, and idle() runs what it posts to the main looper.
        Robolectric.buildService(ShellyMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT").putExtras(extras)).create().startCommand(0, 1);
        idle();
    }

    /**
     * Null when no pin with that uid is stored.
     */
    private static Pin pin(String uid) { return Realm.getDefaultInstance().where(Pin.class).equalTo("uid", uid).findFirst(); }

    @Test
    public void createStoresThePinEditNotifiesItAtOnceDeleteRemovesIt() {
        signUp("push@example.com", "secret123");
        // The device sits 0.001 degree of latitude south of the pin, about 110 m, well inside the
        // pin's 300 m notification radius.
        locateAt(46.0600, 11.1100);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        push("action", "create", "pinJSON", String.format(PIN, "One lane closed"));
        assertEquals("<p>One lane closed</p>", pin("rw-push").getDescription());
        // No tile was stored yet: the location check fetched one (nothing to announce before it is there).
        await(() -> Realm.getDefaultInstance().where(PTSResponse.class).findFirst() != null);
        // The notification manager still holds no notification after create.
        assertEquals(0, shadowOf(nm).size());

        push("action", "edit", "pinJSON", String.format(PIN, "Both lanes closed"));
        // The notification id is the pin uid's hashCode, so that is the key it is looked up by.
        Notification shown = shadowOf(nm).getNotification("rw-push".hashCode());
        assertEquals("Roadworks", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Both lanes closed", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().trim());
        assertNotNull(shown.getLargeIcon());
        // A tap opens MainActivity with the pin's uid under PIN_UID, and the shown notification is
        // also kept as a ShellyNotification record keyed by the same uid.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("rw-push", tap.getStringExtra("PIN_UID"));
        assertNotNull(Realm.getDefaultInstance().where(ShellyNotification.class).equalTo("uid", "rw-push").findFirst());

        // Delete carries only pinUid and still clears both the pin and its notification record.
        push("action", "delete", "pinUid", "rw-push");
        assertNull(pin("rw-push"));
        assertNull(Realm.getDefaultInstance().where(ShellyNotification.class).equalTo("uid", "rw-push").findFirst());
    }

    @Test
    public void pushWithoutSignedInUserIsIgnored() {
        // There is no signUp here: location is granted, yet the create push leaves no pin behind.
        locateAt(46.0600, 11.1100);
        push("action", "create", "pinJSON", String.format(PIN, "One lane closed"));
        assertNull(pin("rw-push"));
    }

    @Test
    public void newTokenIsPostedToDevicesWhileLoggedIn() {
        signUp("token@example.com", "secret123");
        String uid = UserRepository.INSTANCE.getCurrentUid();
        // ACTION_NEW_TOKEN with a token extra is how FCM reports a new token; the backend stub's
        // devices map is polled until an entry keyed by the user's uid plus a slash holds that
        // fcmToken.
        Robolectric.buildService(ShellyMessagingService.class,
                new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "fcm-token-2")).create().startCommand(0, 1);
        await(() -> backendRecords("devices").entrySet().stream().anyMatch(d ->
                d.getKey().startsWith(uid + "/") && "fcm-token-2".equals(((Map<?, ?>) d.getValue()).get("fcmToken"))));
    }
}
