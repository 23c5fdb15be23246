/*
 * Checks the notification list screen against notifications written straight into Realm. The
 * user's own notifications are left out and rows run newest first. Unread rows get the highlight
 * colour and read ones white. The check-all menu item marks every notification seen in Realm, and
 * tapping a row opens the pin detail for that notification's uid. The helpers read rows by adapter
 * position through their view holders.
 */
package com.velnelio.shelly.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.velnelio.shelly.R;
import com.velnelio.shelly.ShellyTestBase;
import com.velnelio.shelly.models.Author;
import com.velnelio.shelly.models.ShellyNotification;
import com.velnelio.shelly.pinDetail.PinDetailActivity;
import com.velnelio.shelly.repositories.UserRepository;
import io.realm.Realm;
import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationListActivityTest extends ShellyTestBase {

    @Test
    public void listsOthersNotificationsNewestFirstUnreadHighlightedAndOpensThePin() {
        signUp("reader@example.com", "secret123");
        String me = UserRepository.INSTANCE.getCurrentUid();
        // Stored oldest first, with timestamps taken in that order by notification(). pin-mine is
        // created by the signed-in uid, while a null creator still counts as someone else.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            realm.copyToRealmOrUpdate(notification("pin-old", "Roadworks", "someone", true));
            realm.copyToRealmOrUpdate(notification("pin-mine", "My report", me, false));
            realm.copyToRealmOrUpdate(notification("pin-new", "Market", null, false));
        });
        NotificationListActivity list = Robolectric.buildActivity(NotificationListActivity.class).setup().get();
        // idle() lets the screen load its rows from Realm before they are read.
        idle();
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        // Only two of the three rows appear: pin-mine is dropped because its creator is the
        // current user.
        assertEquals(2, rows.getAdapter().getItemCount());
        assertEquals("Market", title(rows, 0));
        assertEquals("Roadworks", title(rows, 1));
        // Row 0, pin-new, is unread and carries the highlight colour; row 1, pin-old, was stored
        // as read and is white.
        assertEquals(ContextCompat.getColor(list, R.color.shelly_notification_visualized_color), background(rows, 0));
        assertEquals(Color.WHITE, background(rows, 1));

        shadowOf(list).clickMenuItem(R.id.action_check_all);
        idle();
        assertEquals(Color.WHITE, background(rows, 0));
        // Check-all writes the seen flag back to the Realm record, not only to the row's colour.
        assertTrue(Realm.getDefaultInstance().where(ShellyNotification.class).equalTo("uid", "pin-new").findFirst().getVisualized());

        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent pin = shadowOf(list).getNextStartedActivity();
        assertEquals(PinDetailActivity.class.getName(), pin.getComponent().getClassName());
        assertEquals("pin-new", pin.getStringExtra("PIN_UID"));
    }

    private static ShellyNotification notification(String uid, String title, String creator, boolean read) {
        ShellyNotification n = new ShellyNotification();
        n.setUid(uid);
        n.setTitle(title);
        // Only the creator uid in the Author's third argument matters here; the other two stay
        // null.
        n.setCreatedBy(new Author(null, null, creator));
        n.setVisualized(read);
        n.setDate(System.currentTimeMillis());
        return n;
    }

    private static String title(RecyclerView rows, int position) {
        return ((TextView) rows.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.titleTextView)).getText().toString();
    }

    private static int background(RecyclerView rows, int position) {
        View row = rows.findViewHolderForAdapterPosition(position).itemView;
        // The row background must be a plain ColorDrawable, otherwise this cast throws.
        return ((ColorDrawable) row.getBackground()).getColor();
    }
}
