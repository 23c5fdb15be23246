package com.velnelio.shelly;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the backend stub up (ShellyTestBase), the launcher activity the manifest names created
 * as Android would, each activity it starts followed until one settles; prints that screen and saves its PNG.
 * Run: mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ShellyTestBase {
    private static final long SETTLED_MS = 5000, TICK_MS = 100;

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<? extends Activity> current = launch(launch);
        System.out.println("backend stub: " + backend.baseUrl() + "\nlaunched: " + current.get().getClass().getName());
        for (long quiet = 0; quiet < SETTLED_MS; quiet += TICK_MS) {
            waitFor(TICK_MS); // real wall-clock time (Splash reads System.currentTimeMillis) and the looper's time
            Intent next = shadowOf(current.get()).getNextStartedActivity();
            if (next == null || current.get().getPackageManager().resolveActivity(next, 0) == null) continue;
            ActivityController<? extends Activity> covered = current.pause(); // as Android: pause, start the next, stop
            current = launch(next);
            covered.stop();
            System.out.println("started: " + current.get().getClass().getName());
            quiet = 0;
        }
        Activity screen = current.get();
        View decor = screen.getWindow().getDecorView();
        System.out.println("settled on: " + screen.getClass().getName() + "\nvisible texts:");
        printTexts(decor);
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        File png = new File("target", screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath() + " (" + shot.getWidth() + "x" + shot.getHeight() + ")");
    }

    /** Resolves the intent through the package manager (the merged manifest) and creates, starts and resumes it. */
    private static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        ResolveInfo found = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        if (found == null) throw new IllegalStateException("no activity for " + intent);
        Class<? extends Activity> type = Class.forName(found.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent.setClassName(found.activityInfo.packageName, found.activityInfo.name)).setup();
    }

    /** Texts on screen: shown and not scrolled or clipped out of sight. */
    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        CharSequence text = null;
        if (view instanceof EditText) // empty: its hint (a TextInputEditText answers its TextInputLayout's)
            text = ((EditText) view).length() > 0 ? ((EditText) view).getText() : ((EditText) view).getHint();
        else if (view instanceof TextView) text = ((TextView) view).getText();
        if (text != null && text.length() > 0) System.out.println("  [" + view.getClass().getSimpleName() + "] " + text);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
