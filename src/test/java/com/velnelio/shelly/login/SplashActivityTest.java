/*
 * Checks where the splash screen goes after its three-second wait: to LoginActivity with no stored
 * session, and to MainActivity when a session exists and its refresh token has been renewed.
 */
package com.velnelio.shelly.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.velnelio.shelly.MainActivity;
import com.velnelio.shelly.ShellyTestBase;
import com.velnelio.shelly.repositories.UserRepository;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SplashActivityTest extends ShellyTestBase {

    @Test
    public void withoutSessionOpensLoginAfterThreeSeconds() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The next started activity is read only after the three-second wait has been run.
        waitFor(3000);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withStoredSessionRefreshesAndOpensMain() {
        signUp("splash@example.com", "secret123");
        // The token is captured before the splash starts, so the await can see the splash replace
        // it with a new one.
        String oldRefresh = UserRepository.INSTANCE.getRefreshToken();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        await(() -> !oldRefresh.equals(UserRepository.INSTANCE.getRefreshToken()));
        waitFor(3000);
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
