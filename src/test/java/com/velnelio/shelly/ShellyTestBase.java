package com.velnelio.shelly;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import backend.BackendStub;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.google.firebase.auth.FirebaseAuth;
import com.velnelio.shelly.client.Authenticator;
import com.velnelio.shelly.repositories.UserRepository;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Shared by the job tests: one backend stub per sandbox (the app's Client reads its URL once), state cleared per test. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShellyTestBase {
    protected static BackendStub backend;
    private static final AtomicInteger ioBusy = new AtomicInteger();

    @BeforeClass
    public static void startBackend() {
        if (backend == null) {
            backend = BackendStub.start(0);
            backend.pointAppHere();
            RxJavaPlugins.setIoSchedulerHandler(io -> Schedulers.from(task -> { // counts the app's io work (its HTTP calls)
                ioBusy.incrementAndGet();
                io.scheduleDirect(() -> { try { task.run(); } finally { ioBusy.decrementAndGet(); } });
            }));
        }
    }

    @Before
    public void clearStore() {
        Realm.getDefaultInstance().executeTransaction(realm -> realm.deleteAll());
    }

    /**
     * Each test ends with its answers delivered: the next test's looper would run a late one, or lose one and leave a
     * repository waiting. Shelly installs the default EventBus in onCreate, which throws once one exists: the next
     * test's Application needs it gone.
     */
    @After
    public void releaseProcessState() throws Exception {
        awaitAnswers();
        field(LocationEventReceiver.class, "lastJwtRefresh").setLong(null, 0);
        Authenticator.INSTANCE.setListener(null);
        FirebaseAuth.resetForTests();
        field(EventBus.class, "defaultInstance").set(null, null);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Runs the main looper until no io work of the app and no upload of the location library is in flight. */
    protected static void awaitAnswers() {
        await(() -> {
            try {
                Object tracker = field(BackgroundGeolocation.class, "instance").get(null);
                if (tracker != null) ((ExecutorService) field(BackgroundGeolocation.class, "http").get(tracker)).submit(() -> { }).get();
            } catch (ReflectiveOperationException | InterruptedException | ExecutionException e) { throw new AssertionError(e); }
            return ioBusy.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle();
        });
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

    /** Waits for the activity to start its next one (after auth, HTTP and Firebase answers). */
    protected static Intent awaitStarted(Activity activity) {
        Intent[] next = {null};
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** What TermsAndConditionsActivity stores on Agree, so login actions run without the terms detour. */
    protected static void acceptTerms() {
        RuntimeEnvironment.getApplication().getSharedPreferences("SHARED_PREF_TERMS_AND_PRIVACY", Context.MODE_PRIVATE)
                .edit().putBoolean("TERMS_AND_PRIVACY", true).commit();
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

    /** Grants location, turns it on and gives the device a fresh GPS fix there. */
    protected static void locateAt(double lat, double lng) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
        idle();
    }

    /** Request lines ("GET http://…") the app's HTTP client sends from now on, read off its BASIC log. */
    protected static List<String> recordRequests() {
        List<String> sent = new CopyOnWriteArrayList<>();
        Logger.getLogger("okhttp3.OkHttpClient").addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                String m = r.getMessage();
                if (m != null && m.startsWith("--> ") && !m.startsWith("--> END")) sent.add(m.substring(4));
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        return sent;
    }

    /** The view of the page a fragment pager shows: its one resumed fragment. */
    protected static View shownPage(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f.isResumed() && f.getView() != null) return f.getView();
        return null;
    }

    /** A copy of one of the backend stub's record maps (a private field, e.g. "devices"), as the server holds it now. */
    @SuppressWarnings("unchecked")
    protected static Map<String, Object> backendRecords(String field) {
        try {
            synchronized (backend) { return new HashMap<>((Map<String, Object>) field(BackendStub.class, field).get(backend)); }
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** The server stops accepting the session and Firebase has no user to renew it with. */
    protected static void loseSession() {
        FirebaseAuth.getInstance().signOut();
        UserRepository.INSTANCE.setJwt(UserRepository.INSTANCE.getJwt() + "x"); // a signature the server rejects
    }

    /** The texts shown in the latest dialog (an AlertDialog, or the app's KProgressHUD error), one a line. */
    protected static String latestDialogTexts() {
        return ShadowDialog.getLatestDialog() == null ? "" : texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        return all.toString();
    }
}
