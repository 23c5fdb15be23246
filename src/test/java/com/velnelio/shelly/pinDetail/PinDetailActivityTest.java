/*
 * Exercises the pin detail screen for pins the backend serves by uid. It checks which tab opens
 * first, what each tab lists, where links, attachments and contacts lead, and how tabs without
 * content are disabled. It also checks that a recreated screen keeps its tab content and that the
 * screen closes without a usable pin. Each test signs in first and opens the screen through
 * open(), which keeps the controller so row1AfterRecreate can recreate it. Rows of the fragment in
 * fragmentContainer are read through row(), with await polling until they exist.
 */
package com.velnelio.shelly.pinDetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.velnelio.shelly.R;
import com.velnelio.shelly.ShellyTestBase;
import com.velnelio.shelly.models.ShellyNotification;
import io.realm.Realm;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class PinDetailActivityTest extends ShellyTestBase {
    /**
     * Kept so a test can recreate the same activity; each open() replaces it.
     */
    private ActivityController<PinDetailActivity> screen;
    /**
     * The current activity, reassigned by open() and after a recreate.
     */
    private PinDetailActivity detail;

    @Before
    public void signIn() {
        signUp("detail@example.com", "secret123");
    }

    /** Opens the detail as the map and tourist cards do. */
    private void open(String uid, String flag, boolean tourist) {
        // In these tests, pin_flag picks the first tab: hasLinks opens links, hasContacts with
        // tourist mode opens contacts, and no flag opens info.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PinDetailActivity.class)
                .putExtra("PIN_UID", uid).putExtra("pin_flag", flag).putExtra("tourist_mode", tourist);
        screen = Robolectric.buildActivity(PinDetailActivity.class, intent).setup();
        detail = screen.get();
    }

    /** Row 1 of the shown tab once the system has recreated the screen (a rotation), before the pin loads again. */
    private String row1AfterRecreate(int id) {
        // Recreation yields a new activity instance, so detail is replaced before its fragments
        // are read.
        detail = screen.recreate().get();
        RecyclerView rows = tab().requireView().findViewById(R.id.recyclerView);
        // Laid out by hand at 1080 by 1920 so row 1 gets a view holder at once, before the pin
        // loads again; its text must come from what the tab kept across recreation.
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        return text(rows.findViewHolderForAdapterPosition(1).itemView, id).trim();
    }

    private Fragment tab() {
        return detail.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /** Row i of the shown tab's list (row 0 is the pin's header), scrolled into view. */
    private View row(int i) {
        RecyclerView rows = tab().requireView().findViewById(R.id.recyclerView);
        // Scrolling brings row i into the laid-out range. If the holder is still missing after
        // idle, null is returned so await keeps polling.
        rows.scrollToPosition(i);
        idle();
        RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(i);
        return holder == null ? null : holder.itemView;
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private Button button(int id) {
        return detail.findViewById(id);
    }

    @Test
    public void showsThePinsInfoLinksAndAttachmentsAndMarksItsNotificationSeen() {
        // A notification sharing the pin's uid; opening the pin must set its seen flag in Realm.
        ShellyNotification notification = new ShellyNotification();
        notification.setUid("ci-water");
        Realm.getDefaultInstance().executeTransaction(r -> r.copyToRealmOrUpdate(notification));

        open("ci-water", "hasLinks", false);
        // Both conditions are needed: the links tab must be the one shown, and its first content
        // row must be bound.
        await(() -> tab() instanceof LinksFragment && row(1) != null);
        assertEquals("Water supply notice", text(row(0), R.id.titleTextView));
        assertEquals("Details", text(row(1), R.id.textView));
        row(1).performClick();
        // The link opens as a VIEW intent that carries the custom tabs session extra.
        Intent tab = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://www.trento.example/water", tab.getDataString());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        button(R.id.infoButton).performClick();
        idle();
        assertTrue(tab() instanceof InfoFragment);
        assertEquals("Comune di Trento", text(row(0), R.id.orgNameTextView));
        assertEquals("Boil tap water until Friday.", text(row(1), R.id.descriptionTextView).trim());

        button(R.id.attachmentsButton).performClick();
        idle();
        // An attachment row shows its name and, on a second line, its format and page count.
        assertEquals("Ordinance\nPDF, 2 pages", text(row(1), R.id.textView));
        row(1).performClick();
        assertEquals("https://www.trento.example/water-ordinance.pdf", shadowOf(detail).getNextStartedActivity().getDataString());
        assertFalse(button(R.id.shareButton).isEnabled());

        assertTrue(Realm.getDefaultInstance().where(ShellyNotification.class).equalTo("uid", "ci-water").findFirst().getVisualized());
    }

    @Test
    public void tabsWithoutContentAreDisabledAndTouristModeOffersContacts() {
        // This pin has neither links nor attachments, so both of those tabs are disabled.
        open("ci-waste", null, false);
        await(() -> tab() instanceof InfoFragment);
        assertFalse(button(R.id.linkButton).isEnabled());
        assertFalse(button(R.id.attachmentsButton).isEnabled());

        // In tourist mode the attachments button is relabelled as contacts, and it lists e-mail
        // and phone rows below the header.
        open("to-duomo", "hasContacts", true);
        await(() -> tab() instanceof AttachmentsFragment && row(2) != null);
        assertEquals(detail.getString(R.string.contacts), button(R.id.attachmentsButton).getText().toString());
        assertEquals("info@duomo.example", text(row(1), R.id.textView));
        assertEquals("+39 0461 000010", text(row(2), R.id.textView));
        // A phone row starts a dial intent whose tel: URI keeps the number as shown, spaces
        // included.
        row(2).performClick();
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+39 0461 000010", dial.getDataString());

        open("to-guestcard", "hasContacts", true); // no contacts
        // The relabel happens after loading, so the test waits for it before checking that the
        // button is disabled.
        await(() -> button(R.id.attachmentsButton).getText().toString().equals(detail.getString(R.string.contacts)));
        assertFalse(button(R.id.attachmentsButton).isEnabled());
    }

    @Test
    public void eachTabKeepsItsPinAndModeWhenTheScreenIsRecreated() {
        open("ci-water", null, false);
        await(() -> tab() instanceof InfoFragment && row(1) != null);
        // Each pair opens a tab, waits for row 1, then recreates the screen and expects the same
        // row text.
        assertEquals("Boil tap water until Friday.", row1AfterRecreate(R.id.descriptionTextView));
        open("ci-water", "hasLinks", false);
        await(() -> tab() instanceof LinksFragment && row(1) != null);
        assertEquals("Details", row1AfterRecreate(R.id.textView));
        open("to-duomo", "hasContacts", true);
        await(() -> tab() instanceof AttachmentsFragment && row(1) != null);
        assertEquals("info@duomo.example", row1AfterRecreate(R.id.textView));
    }

    @Test
    public void closesWithoutAPinUidOrWhenThePinCannotBeLoaded() {
        // With no PIN_UID extra at all, the screen finishes during setup, with no waiting needed.
        detail = Robolectric.buildActivity(PinDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PinDetailActivity.class)).setup().get();
        assertTrue(detail.isFinishing());

        open("no-such-pin", null, false);
        // An unknown uid finishes the screen only after its load fails, hence the await.
        await(() -> detail.isFinishing());
    }
}
