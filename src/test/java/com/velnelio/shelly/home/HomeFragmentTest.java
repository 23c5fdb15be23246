/*
 * Taps items of the home grid pages in MainActivity, opened by MainActivityTest.openMain with a
 * signed-up user, and checks what each item starts. Depending on the item, that is an external URL
 * carrying position and token, a MenuActivity submenu that leads on to MapActivity, a toast, or
 * the report screen once the Firebase user has a linked phone. tap finds a page by its title view,
 * climbs to the ancestor that holds the grid and clicks the item with the matching label, idling
 * the main looper so the click's work has run.
 */
package com.velnelio.shelly.home;

import static com.velnelio.shelly.MainActivityTest.LAT;
import static com.velnelio.shelly.MainActivityTest.LNG;
import static com.velnelio.shelly.MainActivityTest.openMain;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.velnelio.shelly.MainActivity;
import com.velnelio.shelly.R;
import com.velnelio.shelly.ShellyTestBase;
import com.velnelio.shelly.account.AccountActivity;
import com.velnelio.shelly.map.MapActivity;
import com.velnelio.shelly.report.ReportMapActivity;
import com.velnelio.shelly.repositories.UserRepository;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class HomeFragmentTest extends ShellyTestBase {

    @Test
    public void itemsOpenTheirSubmenuTheirUrlWithPositionAndTokenOrTheMap() {
        MainActivity main = openMain("menu@example.com").get();
        locateAt(LAT, LNG); // a tracked fix: the position the url gets
        // Buses starts a view intent whose data URL carries city, lat, lng and the current JWT as
        // tkn.
        tap(main, "Around you", "Buses");
        Uri tab = shadowOf(main).getNextStartedActivity().getData();
        // Clearing the query compares only the base URL; the parameters are checked one by one
        // below.
        assertEquals("https://transport.example/timetable", tab.buildUpon().clearQuery().toString());
        assertEquals("trento", tab.getQueryParameter("city"));
        assertEquals(String.valueOf(LAT), tab.getQueryParameter("lat"));
        assertEquals(String.valueOf(LNG), tab.getQueryParameter("lng"));
        assertEquals(UserRepository.INSTANCE.getJwt(), tab.getQueryParameter("tkn"));

        tap(main, "Around you", "City");
        Intent submenu = shadowOf(main).getNextStartedActivity();
        assertEquals(MenuActivity.class.getName(), submenu.getComponent().getClassName());
        // The submenu activity is built from the started intent, so it shows the page that intent
        // names, here titled City.
        MenuActivity city = Robolectric.buildActivity(MenuActivity.class, submenu).setup().get();
        idle();
        tap(city, "City", "Roads");
        Intent map = shadowOf(city).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // Roads opens the map filtered to one pin category, under its own title.
        assertArrayEquals(new String[]{"road_conditions"}, map.getStringArrayExtra("com.velnelio.shelly.EXTRA_PIN_CATEGORIES"));
        assertEquals("Road conditions", map.getStringExtra("com.velnelio.shelly.EXTRA_TITLE"));
    }

    @Test
    public void reportItemsOpenTheReportOnlyWithALinkedPhone() {
        MainActivity main = openMain("reporter@example.com").get();
        tap(main, "Report a problem", "Graffiti");
        // Graffiti is not wired to a screen and only shows a toast.
        assertEquals("Coming soon!", ShadowToast.getTextOfLatestToast());
        // Without a linked phone, Pothole shows a dialog whose positive button sends the user to
        // AccountActivity.
        tap(main, "Report a problem", "Pothole");
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(AccountActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        String[] verification = {null};
        // Links a phone to the current user through Firebase's verification flow, reading the code
        // from the last six characters of the newest PhoneAuth log line.
        PhoneAuthProvider.getInstance().verifyPhoneNumber("+393331234567", 60, TimeUnit.SECONDS, main, new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override public void onVerificationCompleted(PhoneAuthCredential credential) { }
            @Override public void onVerificationFailed(FirebaseException e) { }
            @Override public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) { verification[0] = id; }
        });
        idle();
        List<ShadowLog.LogItem> sms = ShadowLog.getLogsForTag("PhoneAuth");
        String text = sms.get(sms.size() - 1).msg;
        FirebaseAuth.getInstance().getCurrentUser().linkWithCredential(PhoneAuthProvider.getCredential(verification[0], text.substring(text.length() - 6)));
        idle();
        // With the phone linked, the same item starts ReportMapActivity with the item's pin type.
        tap(main, "Report a problem", "Pothole");
        Intent report = shadowOf(main).getNextStartedActivity();
        assertEquals(ReportMapActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("pothole", report.getStringExtra("com.velnelio.shelly.PIN_TYPE_UID"));
    }

    /** Taps the grid item labelled `label` on the page titled `page`. */
    private static void tap(Activity activity, String page, String label) {
        // Every title in the window is tried, so a page is matched by its title text alone.
        for (View title : views(activity.getWindow().getDecorView(), R.id.home_text_view)) {
            if (!page.contentEquals(((TextView) title).getText())) continue;
            View pageView = title;
            while (pageView.findViewById(R.id.home_recycler_view) == null) pageView = (View) pageView.getParent();
            RecyclerView grid = pageView.findViewById(R.id.home_recycler_view);
            for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
                // Only items already laid out have a view holder; a position not bound on screen
                // gives null and the access throws.
                View item = grid.findViewHolderForAdapterPosition(i).itemView;
                if (label.contentEquals(((TextView) item.findViewById(R.id.menu_label_text_view)).getText())) {
                    item.performClick();
                    idle();
                    return;
                }
            }
        }
        // Reached when no page has that title or no item on it has that label.
        throw new AssertionError("no item " + label + " on page " + page);
    }

    /**
     * Depth-first collection of every view with the id, including the root itself.
     */
    private static List<View> views(View root, int id) {
        List<View> found = new java.util.ArrayList<>();
        if (root.getId() == id) found.add(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), id));
        return found;
    }
}
