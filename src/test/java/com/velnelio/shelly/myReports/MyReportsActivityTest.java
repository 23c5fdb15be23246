/*
 * Drives the reports list screen with Robolectric and checks which pins of the signed-in user it
 * lists, in what order, and how it opens and deletes them. Each test signs up first. It then seeds
 * pins either through the report service and a nearby fetch, or straight into the default Realm.
 * Next it builds the activity with open() and reads rows by child index. Deletion goes through
 * deleteAndConfirm. Its outcome is checked in the adapter count, in Realm and, where the pin
 * exists there, at the backend.
 */
package com.velnelio.shelly.myReports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.velnelio.shelly.R;
import com.velnelio.shelly.ShellyTestBase;
import com.velnelio.shelly.client.Client;
import com.velnelio.shelly.models.Author;
import com.velnelio.shelly.models.Location;
import com.velnelio.shelly.models.Pin;
import com.velnelio.shelly.models.PinType;
import com.velnelio.shelly.models.Report;
import com.velnelio.shelly.pinDetail.PinDetailActivity;
import com.velnelio.shelly.repositories.PTSRepository;
import com.velnelio.shelly.repositories.UserRepository;
import io.realm.Realm;
import io.realm.RealmList;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import retrofit2.HttpException;

public class MyReportsActivityTest extends ShellyTestBase {
    /**
     * Milliseconds in a day, 86,400,000; being long, its multiples and their subtraction from
     * currentTimeMillis stay in long arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private static RecyclerView open() {
        MyReportsActivity act = Robolectric.buildActivity(MyReportsActivity.class).setup().get();
        RecyclerView list = act.findViewById(R.id.recyclerView);
        // The explicit measure and layout at 1080 by 1920 give the list its row views before any
        // frame is drawn, so getChildAt(row) finds them.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    /**
     * The row index is a child position on screen, which matches the adapter position only while
     * the list is unscrolled, as it is right after open().
     */
    private static String title(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.titleTextView)).getText().toString();
    }

    private static void deleteAndConfirm(RecyclerView list) {
        // Only the first row's delete button is used. The confirmation is the latest dialog shown,
        // and its positive button starts the delete; idle() then lets the queued work run.
        list.getChildAt(0).findViewById(R.id.buttonDelete).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** A pin of the signed-in user (or of another), stored as the app stores the pins it receives. */
    private static Pin stored(String uid, String type, long date, Long activeEnd, String owner) {
        Pin pin = new Pin();
        pin.setUid(uid);
        // The list shows this third argument as the row title, so a pin of type litter appears as
        // "litter name".
        pin.setType(new PinType(type, type, type + " name", "community", false, null));
        // The tests rely on the Author's first argument being the creation date that orders the
        // rows, and its third being the owner uid compared with the signed-in user.
        pin.setCreatedBy(new Author(date, null, owner));
        pin.setActiveEnd(activeEnd);
        // copyToRealmOrUpdate replaces any stored pin with the same uid, so storing one uid twice
        // leaves a single record.
        Realm.getDefaultInstance().executeTransaction(r -> r.copyToRealmOrUpdate(pin));
        return pin;
    }

    @Test
    public void ownReportIsListedOpensAndIsDeletedAtTheBackend() {
        signUp("mine@example.com", "secret123");
        Report report = new Report();
        report.setTypeUid("roadworks");
        report.setDescription("Lane closed");
        // The point's coordinate list holds longitude 11.12 before latitude 46.07, while ptsFetch
        // below takes latitude first.
        report.setLocation(new Location("Point", new RealmList<>(11.12, 46.07)));
        // The report is created at the backend first; its uid then identifies the pin in Realm, in
        // the detail intent and in the 404 check.
        String uid = Client.INSTANCE.getReportsService().createPin(report).blockingGet().getData().getUid();
        PTSRepository.INSTANCE.ptsFetch(46.07, 11.12);
        // The fetched pins are polled for in Realm, so the screen opens only once the new uid is
        // stored.
        await(() -> Realm.getDefaultInstance().where(Pin.class).equalTo("uid", uid).findFirst() != null);

        RecyclerView list = open();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Roadworks", title(list, 0));
        assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.iconImageView)).getDrawable());
        list.getChildAt(0).performClick();
        // The list's context is the activity, so that activity's shadow holds the intent started
        // by the row click.
        Intent detail = shadowOf((android.app.Activity) list.getContext()).getNextStartedActivity();
        assertEquals(PinDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(uid, detail.getStringExtra("PIN_UID"));

        deleteAndConfirm(list);
        // The count is polled until the row is gone; only then are the local copy and the backend
        // checked.
        await(() -> list.getAdapter().getItemCount() == 0);
        assertNull(Realm.getDefaultInstance().where(Pin.class).equalTo("uid", uid).findFirst());
        try {
            // A 404 HttpException is the expected outcome here; any other exception escapes and
            // fails the test.
            Client.INSTANCE.getUnifiedService().getPin(uid).blockingGet();
            fail("the report is still at the backend");
        } catch (HttpException e) {
            assertEquals(404, e.code());
        }
    }

    @Test
    public void listsOnlyOwnPinsNewestFirstAndPrunesThoseEndedOverAWeekAgo() {
        signUp("week@example.com", "secret123");
        String me = UserRepository.INSTANCE.getCurrentUid();
        long now = System.currentTimeMillis();
        // Worked example relative to now. ended-6d ended 518,400,000 ms ago and stays. ended-7.5d
        // (648,000,000 ms ago) and ended-9d are past seven days and are removed from Realm. newest
        // has no end. theirs belongs to another uid and is not listed. That leaves litter (created
        // now) above pothole (created three days ago).
        stored("ended-6d", "pothole", now - 3 * DAY, now - 6 * DAY, me);
        stored("ended-9d", "b", now - 2 * DAY, now - 9 * DAY, me);
        stored("ended-7.5d", "a", now - DAY, now - 15 * DAY / 2, me);
        stored("newest", "litter", now, null, me);
        stored("theirs", "c", now, null, "someone-else");

        RecyclerView list = open();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("litter name", title(list, 0));
        assertEquals("pothole name", title(list, 1));
        assertNull(Realm.getDefaultInstance().where(Pin.class).equalTo("uid", "ended-7.5d").findFirst());
        assertNull(Realm.getDefaultInstance().where(Pin.class).equalTo("uid", "ended-9d").findFirst());
    }

    @Test
    public void rowStaysWhenTheBackendRefusesTheDelete() {
        signUp("refused@example.com", "secret123");
        // This uid was never created at the backend, so the delete request for it fails there.
        stored("unknown-to-server", "litter", System.currentTimeMillis(), null, UserRepository.INSTANCE.getCurrentUid());
        RecyclerView list = open();
        deleteAndConfirm(list);
        // The refused delete is detected through the HttpException logged under this tag. The
        // idle() after it flushes UI work queued behind the failure before the count is read.
        await(() -> ShadowLog.getLogsForTag("Crashlytics").stream().anyMatch(l -> l.throwable instanceof HttpException));
        idle();
        // The row and its Realm record both survive when the backend refuses the delete.
        assertEquals(1, list.getAdapter().getItemCount());
        assertNotNull(Realm.getDefaultInstance().where(Pin.class).equalTo("uid", "unknown-to-server").findFirst());
    }
}
