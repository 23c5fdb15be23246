package com.velnelio.shelly;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import backend.BackendStub;
import com.google.firebase.auth.FirebaseAuth;
import com.velnelio.shelly.client.Authenticator;
import io.realm.Realm;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Shared by the job tests: one backend stub per sandbox (the app's Client reads its URL once), state cleared per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShellyTestBase {
    protected static BackendStub backend;

    @BeforeClass
    public static void startBackend() {
        if (backend == null) {
            backend = BackendStub.start(0);
            backend.pointAppHere();
        }
    }

    @Before
    public void clearStore() {
        Realm.getDefaultInstance().executeTransaction(realm -> realm.deleteAll());
    }

    /** Shelly installs the default EventBus in onCreate, which throws once one exists: the next test's Application needs it gone. */
    @After
    public void releaseProcessState() throws Exception {
        Authenticator.INSTANCE.setListener(null);
        FirebaseAuth.resetForTests();
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets real time pass too: the app reads the wall clock (System.currentTimeMillis), which Robolectric leaves real. */
    protected static void waitFor(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException e) { throw new RuntimeException(e); }
        idleFor(millis);
    }

    /** Runs the main looper until background work (HTTP, Rx threads) has led to the condition. */
    protected static void await(BooleanSupplier condition) {
        for (int i = 0; i < 750; i++) { // System.nanoTime is Robolectric's clock here: count real sleeps
            idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        fail("condition not reached in 15 s");
    }

    /** Signs a new e-mail user up through the app's Authenticator and waits for the backend session. */
    protected static void signUp(String email, String password) {
        String[] outcome = {null};
        Authenticator.INSTANCE.setListener(new Authenticator.Listener() {
            @Override public void onAuthSuccess() { outcome[0] = "ok"; }
            @Override public void onAuthFailure(String message) { outcome[0] = "failed: " + message; }
        });
        Authenticator.INSTANCE.emailSignUp(email, password);
        await(() -> outcome[0] != null);
        if (!"ok".equals(outcome[0])) fail(outcome[0]);
        Authenticator.INSTANCE.setListener(null);
    }
}
