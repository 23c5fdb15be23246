/*
 * Checks the range sliders of the preferences screen. They start at the stored ranges, and
 * dragging sets a range and draws its circle on the map. Leaving through the home item saves the
 * ranges to the server and Realm, while the close item leaves without saving. A failed save keeps
 * the screen open with an error dialog. Slider positions are fractions of each category's maximum
 * range, and drag() turns a fraction into touch events.
 */
package com.velnelio.shelly.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import com.ramotion.fluidslider.FluidSlider;
import com.velnelio.shelly.MainActivityTest;
import com.velnelio.shelly.R;
import com.velnelio.shelly.ShellyTestBase;
import com.velnelio.shelly.client.Client;
import com.velnelio.shelly.models.PreferenceCategory;
import com.velnelio.shelly.models.Preferences;
import com.velnelio.shelly.models.PreferencesKt;
import com.velnelio.shelly.repositories.UserRepository;
import com.velnelio.shelly.views.ShellyMapView;
import io.realm.Realm;
import org.junit.Test;
import org.robolectric.Robolectric;

public class PreferencesActivityTest extends ShellyTestBase {

    @Test
    public void slidersSetTheRangesDrawTheCircleAndSaveOnlyOnCheck() {
        signUp("sliders@example.com", "secret123");
        // Places the device at the point the map circle is expected to be centred on.
        locateAt(MainActivityTest.LAT, MainActivityTest.LNG);
        PreferencesActivity screen = open();
        FluidSlider community = screen.findViewById(R.id.communitySlider), roads = screen.findViewById(R.id.roadConditionsSlider);
        // Position is range over maximum: 1000 m is 1/3 of the community maximum of 3000 m and 1/5
        // of the road maximum of 5000 m.
        assertEquals(1000 / 3000f, community.getPosition(), 1e-4);
        assertEquals(1000 / 5000f, roads.getPosition(), 1e-4);

        drag(community, 0.5126f); // 1537.8 m
        // 0.5126 * 3000 = 1537.8 m is shown and saved rounded down to tens, 1530, while the circle
        // keeps the unrounded 1537.8 m radius.
        assertEquals("1530", community.getBubbleText());
        ShellyMapView.Circle circle = ((ShellyMapView) screen.findViewById(R.id.mapView)).getCirclesList().get(0);
        assertEquals(1537.8f, circle.getRadius(), 0.5f);
        assertEquals(MainActivityTest.LAT, circle.getCoordinates().getLatitude(), 1e-6);
        drag(roads, 0.012f); // 60 m
        // 0.012 * 5000 = 60 m shows as OFF and is saved as range 0, with notifications and
        // visualization both off.
        assertEquals("OFF", roads.getBubbleText());
        // The home item saves and then finishes; the loop checks the server and the Realm copy
        // alike.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        await(screen::isFinishing);
        for (Preferences prefs : new Preferences[]{server(), stored()}) {
            assertEquals(1530, category(prefs, "community").getRangeOfInterest());
            assertTrue(category(prefs, "community").getNotificationsOn());
            assertEquals(0, category(prefs, "road_conditions").getRangeOfInterest());
            assertFalse(category(prefs, "road_conditions").getNotificationsOn() || category(prefs, "road_conditions").getVisualizationOn());
        }

        PreferencesActivity again = open();
        // 0.9 would mean 2700 m, but leaving through the close item must keep 1530 in both places.
        drag(again.findViewById(R.id.communitySlider), 0.9f);
        shadowOf(again).clickMenuItem(R.id.action_close);
        assertTrue(again.isFinishing());
        waitFor(500); // time a save would have taken
        assertEquals(1530, category(server(), "community").getRangeOfInterest());
        assertEquals(1530, category(stored(), "community").getRangeOfInterest());
    }

    @Test
    public void aRejectedSaveShowsTheErrorAndStays() {
        signUp("rejected@example.com", "secret123");
        PreferencesActivity screen = open();
        loseSession();
        // Back with a lost session: the save fails, the error dialog appears and the screen does
        // not finish.
        screen.onBackPressed();
        String message = screen.getString(R.string.preferences_update_error_message);
        await(() -> latestDialogTexts().contains(message));
        assertFalse(screen.isFinishing());
    }

    private static PreferencesActivity open() {
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        idle();
        return screen;
    }

    /** A finger down on the slider, moved to the position and lifted. */
    private static void drag(FluidSlider slider, float position) {
        // The thumb radius r is half the slider height less 4 dp, and the thumb centre runs from r
        // to width - r. For example, with height 100 px, density 1 and width 1080 px, r = 46 and
        // position 0.5126 gives x = 46 + 0.5126 * 988 ≈ 552.5.
        float r = slider.getHeight() / 2f - 4 * slider.getResources().getDisplayMetrics().density, y = slider.getHeight() / 2f;
        float x = r + position * (slider.getWidth() - 2 * r);
        long t = SystemClock.uptimeMillis();
        // The finger goes down at position 0 (x = r), moves to x and lifts there, with every event
        // stamped at the same time.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t, action, action == MotionEvent.ACTION_DOWN ? r : x, y, 0));
        idle();
    }

    private static PreferenceCategory category(Preferences prefs, String name) { return PreferencesKt.get(prefs, name); }

    private static Preferences server() { return Client.INSTANCE.getPreferencesService().getPreferences().blockingGet().getData(); }

    private static Preferences stored() {
        return Realm.getDefaultInstance().where(Preferences.class).equalTo("uid", UserRepository.INSTANCE.getCurrentUid()).findFirst();
    }
}
