/*
 * Tests MainActivity against the backend stub. It covers fetching and showing the menu for the
 * device fix, refetching only when the fix leaves the menu's radius, the dialog shown when
 * location is off, drawer and toolbar navigation, logout, and how a PIN_UID extra from a
 * notification is routed. openMain and menu are helpers other tests can reuse; menu reads the
 * MenuResponse with id 0 that a fetch writes. Started activities are read back in order from the
 * activity's shadow.
 */
package com.velnelio.shelly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.velnelio.shelly.account.AccountActivity;
import com.velnelio.shelly.login.LoginActivity;
import com.velnelio.shelly.models.MenuResponse;
import com.velnelio.shelly.models.Pin;
import com.velnelio.shelly.models.PinType;
import com.velnelio.shelly.myReports.MyReportsActivity;
import com.velnelio.shelly.notifications.NotificationListActivity;
import com.velnelio.shelly.pinDetail.PinDetailActivity;
import com.velnelio.shelly.preferences.PreferencesActivity;
import com.velnelio.shelly.repositories.UserRepository;
import com.velnelio.shelly.termsAndConditions.TermsAndConditionsActivity;
import com.velnelio.shelly.touristmode.TouristModeActivity;
import com.velnelio.shelly.wallet.WalletActivity;
import io.realm.Realm;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

public class MainActivityTest extends ShellyTestBase {
    /**
     * The fix that openMain uses; the radius test moves north from it.
     */
    public static final double LAT = 46.0700, LNG = 11.1210;

    /** Signs up, puts the device at the fix and opens Main, waiting for the menu the fix brings. */
    public static ActivityController<MainActivity> openMain(String email) {
        signUp(email, "secret123");
        locateAt(LAT, LNG);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Three items is the stub's reply for this fix, so reaching that count means the fetch has
        // finished and been stored.
        await(() -> menu() != null && menu().getMenu().size() == 3);
        // Lets the pager build its pages from the stored menu before the caller inspects them.
        idle();
        return main;
    }

    static MenuResponse menu() {
        // findFirst returns null until a menu is stored, which is why the await checks for null
        // before reading the items.
        return Realm.getDefaultInstance().where(MenuResponse.class).equalTo("id", 0).findFirst();
    }

    @Test
    public void fetchesTheMenuForTheFixAndShowsOnePagePerItem() {
        MainActivity main = openMain("main@example.com").get();
        // The enabled flag shows that MainActivity also started the location library.
        assertTrue(TSConfig.getInstance(main).getEnabled());
        Location center = menu().getCenter().getLocation();
        assertEquals(LAT, center.getLatitude(), 1e-6);
        ViewPager pager = main.findViewById(R.id.home_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        TextView title = pager.getChildAt(0).findViewById(R.id.home_text_view);
        RecyclerView grid = pager.getChildAt(0).findViewById(R.id.home_recycler_view);
        assertEquals("Around you", title.getText().toString());
        // The grid on the first page shows that item's children, four for this fix.
        assertEquals(4, grid.getAdapter().getItemCount());
        assertEquals("Pharmacies", ((TextView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.menu_label_text_view)).getText().toString());
    }

    @Test
    public void refetchesOnlyWhenTheFixLeavesTheMenuRadius() {
        ActivityController<MainActivity> main = openMain("radius@example.com");
        // HomeRepository logs once per fetch, so the number of its log lines serves as a fetch
        // counter.
        int fetches = ShadowLog.getLogsForTag("HomeRepository").size();
        locateAt(LAT + 0.0045, LNG); // ~500 m: inside the 1000 m radius
        // The fix is rechecked when the activity comes back, so each move is followed by a full
        // pause-to-resume cycle.
        main.pause().stop().restart().start().resume();
        idle();
        assertEquals(fetches, ShadowLog.getLogsForTag("HomeRepository").size());
        // 0.0135 degrees of latitude is past the 1000 m radius, so a new fetch has to store a menu
        // centred on this fix.
        locateAt(LAT + 0.0135, LNG); // ~1500 m
        main.pause().stop().restart().start().resume();
        // Waits until the stored centre's latitude matches the new fix to within 1e-6 degrees.
        await(() -> Math.abs(menu().getCenter().getLocation().getLatitude() - (LAT + 0.0135)) < 1e-6);
    }

    @Test
    public void locationOffAsksToOpenSettingsOrLogOut() {
        signUp("gpsoff@example.com", "secret123");
        // Location is turned off before setup, so the dialog appears while the activity starts.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLocationEnabled(false);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // getLatestDialog returns the most recent dialog shown through the shadowed framework.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.gps_alert_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button starts the system location settings screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
        controller.pause().stop().restart().start().resume(); // back from the settings, still off: asked again
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        // The neutral button logs out: it starts LoginActivity and clears the stored JWT.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(UserRepository.INSTANCE.getJwt());
    }

    @Test
    public void drawerAndToolbarOpenEachScreenAndLogoutReturnsToLogin() {
        signUp("drawer@example.com", "secret123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        shadowOf(main).clickMenuItem(android.R.id.home);
        // Each step advances the clock 16 ms, about one frame, and lets the drawer's scroller
        // move; 50 steps add up to 800 ms for the slide to finish.
        for (int frame = 0; frame < 50; frame++) { idleFor(16); drawer.computeScroll(); } // nothing draws here to run the slide
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // buttons and screens are parallel arrays: a click on buttons[i] must start screens[i].
        int[] buttons = {R.id.drawer_header_layout, R.id.buttonPreferences, R.id.buttonMyReports, R.id.buttonWallet, R.id.buttonTermsAndPrivacy, R.id.buttonTemple};
        Class<?>[] screens = {AccountActivity.class, PreferencesActivity.class, MyReportsActivity.class, WalletActivity.class, TermsAndConditionsActivity.class, TouristModeActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            // getNextStartedActivity takes the oldest unread start, so each check sees only the
            // start that this click made.
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        shadowOf(main).clickMenuItem(R.id.action_notifications);
        assertEquals(NotificationListActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Logout first asks for confirmation, and its positive button carries out the logout.
        main.findViewById(R.id.buttonLogout).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK makes the login screen replace the whole task, so Back cannot
        // return to Main.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(UserRepository.INSTANCE.getJwt());
    }

    @Test
    public void notificationTapOpensThePinTheWalletForAGhostPinOrTheExpiredDialog() {
        long now = System.currentTimeMillis();
        // Three pins cover each tap case. live has a type and ends an hour from now, ghost has no
        // type, and old has a type but ended a second ago.
        Realm.getDefaultInstance().executeTransaction(realm -> {
            Pin pin = new Pin();
            pin.setUid("live");
            pin.setType(new PinType());
            pin.setActiveEnd(now + 3_600_000L);
            realm.copyToRealmOrUpdate(pin);
            Pin ghost = new Pin();
            ghost.setUid("ghost");
            realm.copyToRealmOrUpdate(ghost);
            Pin old = new Pin();
            old.setUid("old");
            old.setType(new PinType());
            old.setActiveEnd(now - 1000);
            realm.copyToRealmOrUpdate(old);
        });
        // live opens its detail and ghost opens the wallet. old starts nothing that carries a
        // PIN_UID but shows the expired-pin dialog.
        assertEquals(PinDetailActivity.class.getName(), tap("live").getComponent().getClassName());
        assertEquals(WalletActivity.class.getName(), tap("ghost").getComponent().getClassName());
        assertNull(tap("old"));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.expired_pin), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    private static Intent tap(String pinUid) {
        // The intent mimics a notification tap, with the pin uid in PIN_UID as the receiver's
        // notifications set it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("PIN_UID", pinUid);
        // A new activity is built for each tap, through setup, so the extra is handled at
        // creation.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Drains the started activities in order and returns the first explicit one that carries a
        // PIN_UID, skipping any other starts; null means none passed the uid on.
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; )
            if (next.getComponent() != null && next.hasExtra("PIN_UID")) {
                assertEquals(pinUid, next.getStringExtra("PIN_UID"));
                return next;
            }
        return null;
    }
}
