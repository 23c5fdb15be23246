/*
 * Covers preference onboarding. The first test reaches it as after sign-up: from MainActivity with
 * the onboarding extra, through FirstAccessActivity. It toggles both switches and checks that the
 * server and the Realm copy agree afterwards. The second test saves with a lost session and checks
 * that the screen still closes while Realm keeps its earlier values. Each hop builds the next
 * activity from the intent the previous one started, and page() finds a switch by its fragment's
 * index argument.
 */
package com.velnelio.shelly.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.velnelio.shelly.MainActivity;
import com.velnelio.shelly.R;
import com.velnelio.shelly.ShellyTestBase;
import com.velnelio.shelly.client.Client;
import com.velnelio.shelly.models.PreferenceCategory;
import com.velnelio.shelly.models.Preferences;
import com.velnelio.shelly.models.PreferencesKt;
import com.velnelio.shelly.repositories.UserRepository;
import io.realm.Realm;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class OnboardingActivityTest extends ShellyTestBase {

    @Test
    public void firstAccessOnboardingStartsFromStoredPreferencesAndSavesTheSwitches() {
        signUp("onboarding@example.com", "secret123");
        // Seeds a stored state with road_conditions notifications off, so the first page's switch
        // must start unchecked, showing that the screen starts from Realm.
        Realm.getDefaultInstance().executeTransaction(realm -> PreferencesKt.get(stored(), "road_conditions").setNotificationsOn(false));
        Intent afterSignUp = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("com.velnelio.shelly.EXTRA.ONBOARDING", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, afterSignUp).setup().get();
        // MainActivity with the onboarding extra starts FirstAccessActivity, and its next button
        // starts OnboardingActivity.
        FirstAccessActivity first = Robolectric.buildActivity(FirstAccessActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        first.findViewById(R.id.first_access_next_image_view).performClick();
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        idle();

        // Page 0 holds the road conditions switch and page 1 the community switch; each click
        // flips its state.
        CompoundButton roads = page(onboarding, 0), community = page(onboarding, 1);
        assertFalse(roads.isChecked());
        assertTrue(community.isChecked());
        roads.performClick();
        community.performClick();
        ((ViewPager) onboarding.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        // After jumping to page 2 and letting 5000 ms of scheduled work run, the next button must
        // be visible before it is clicked.
        idleFor(5000);
        View next = onboarding.findViewById(R.id.imageViewNext);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        // The server is queried only after the activity is finishing, so the save has had its
        // chance to complete.
        await(onboarding::isFinishing);

        Preferences server = Client.INSTANCE.getPreferencesService().getPreferences().blockingGet().getData();
        // Both copies must agree: road conditions fully on with a 1000 m range, and community
        // fully off with range 0 after its switch was turned off.
        for (Preferences prefs : new Preferences[]{server, stored()}) {
            PreferenceCategory road = PreferencesKt.get(prefs, "road_conditions"), people = PreferencesKt.get(prefs, "community");
            assertTrue(road.getNotificationsOn() && road.getVisualizationOn());
            assertEquals(1000, road.getRangeOfInterest());
            assertFalse(people.getNotificationsOn() || people.getVisualizationOn());
            assertEquals(0, people.getRangeOfInterest());
        }
    }

    @Test
    public void aFailedSaveStillLeavesAndStoresNothing() {
        signUp("unsaved@example.com", "secret123");
        OnboardingActivity onboarding = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        idle();
        page(onboarding, 0).performClick();
        // With the session gone, the save request is expected to fail.
        loseSession();
        ((ViewPager) onboarding.findViewById(R.id.viewPager)).setCurrentItem(3, false); // swiping past the last page saves
        String error = onboarding.getString(R.string.error_occoured);
        // The error dialog is awaited by its text; the screen is finishing regardless.
        await(() -> latestDialogTexts().contains(error));
        assertTrue(onboarding.isFinishing());
        // Realm still has road conditions notifications on, so the toggle made on page 0 was not
        // stored when the save failed.
        assertTrue(PreferencesKt.get(stored(), "road_conditions").getNotificationsOn());
    }

    private static Preferences stored() {
        return Realm.getDefaultInstance().where(Preferences.class).equalTo("uid", UserRepository.INSTANCE.getCurrentUid()).findFirst();
    }

    private static CompoundButton page(OnboardingActivity activity, int index) {
        // Matches on the fragment's index argument rather than its place in the fragment list;
        // requireView throws if the page has no view yet.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof OnboardingFragment && f.getArguments().getInt("index") == index) return f.requireView().findViewById(R.id.switch_button);
        throw new AssertionError("no page " + index);
    }
}
