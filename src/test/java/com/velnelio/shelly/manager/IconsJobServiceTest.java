/*
 * Tests the daily job that copies pin icon SVGs into files/assets, and PinIconsManager drawing
 * bitmaps from those files. runJob takes JobScheduler's place: it builds the service, calls
 * onStartJob with the pending job's id and extras, and waits until jobFinished is called. With a
 * session the job writes the backend's pin.svg under every code in CODES, leaving a file whose
 * content already matches untouched. Without a session it finishes asking to be rescheduled and
 * writes no file.
 */
package com.velnelio.shelly.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.graphics.Bitmap;
import com.velnelio.shelly.MainActivity;
import com.velnelio.shelly.ShellyTestBase;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

public class IconsJobServiceTest extends ShellyTestBase {
    private static final List<String> CODES = List.of("pharmacy", "fuel", "restaurant", "hotel", "sight", "roadworks", "cityinfo",
            "pothole", "litter", "hasInfo", "hasLinks", "hasContacts", "hasOpeningHours"); // seed.json: all share pin.svg
    private final Context app = RuntimeEnvironment.getApplication();

    /** Runs the scheduled job as JobScheduler does and returns its service once it called jobFinished. */
    private static ShadowJobService runJob(JobInfo job) {
        IconsJobService service = Robolectric.buildService(IconsJobService.class).create().get();
        // onStartJob must return true, meaning the work goes on after it returns; only the job id
        // and extras passed here carry the job's data.
        assertTrue(service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null)));
        ShadowJobService shadow = shadowOf(service);
        // getIsJobFinished turns true once the service has called jobFinished.
        await(shadow::getIsJobFinished);
        return shadow;
    }

    @Test
    public void dailyJobDownloadsChangedAssetsThenIconsRenderFromThem() throws Exception {
        signUp("icons@example.com", "secret123");
        Robolectric.buildActivity(MainActivity.class).create(); // schedules the daily icons job
        // The icons job is the one pending under id 0.
        JobInfo job = shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(0);
        assertEquals(IconsJobService.class.getName(), job.getService().getClassName());
        assertEquals(TimeUnit.DAYS.toMillis(1), job.getIntervalMillis());
        // The job must repeat every day and be persisted, so it survives a reboot.
        assertTrue(job.isPersisted());

        byte[] svg = (byte[]) backendRecords("files").get("pin.svg");
        // Two files already exist: pharmacy.svg with the same bytes as the backend copy, and
        // fuel.svg with other content; setting pharmacy's time to 1000 shows later whether it was
        // rewritten.
        File dir = new File(app.getFilesDir(), "assets"), same = new File(dir, "pharmacy.svg"), stale = new File(dir, "fuel.svg");
        dir.mkdirs();
        Files.write(same.toPath(), svg);
        Files.write(stale.toPath(), "<svg/>".getBytes());
        same.setLastModified(1000);

        ShadowJobService finished = runJob(job);
        // Every code's file must end byte-equal to pin.svg, which includes fuel.svg being
        // replaced.
        for (String code : CODES) assertArrayEquals(code, svg, Files.readAllBytes(new File(dir, code + ".svg").toPath()));
        assertFalse(finished.getIsRescheduleNeeded());
        assertEquals(1000, same.lastModified()); // its md5 matched: not downloaded again

        Bitmap icon = PinIconsManager.INSTANCE.icon(app, "fuel", 64);
        // The width is the requested size times scaledDensity, cast to int, e.g. 64 at a density
        // of 2.0 gives 128.
        assertEquals((int) (64 * app.getResources().getDisplayMetrics().scaledDensity), icon.getWidth());
        Bitmap placeholder = PinIconsManager.INSTANCE.icon(app, "no-such-code", 64);
        // An unknown code and a null code must return the same placeholder Bitmap object, which is
        // not fuel's icon.
        assertTrue(placeholder != icon && placeholder == PinIconsManager.INSTANCE.icon(app, null, 64));
    }

    @Test
    public void withoutSessionTheJobAsksToRunAgain() {
        // enableSync schedules the job without any sign-up, so the run has no session.
        PinIconsManager.INSTANCE.enableSync(app);
        ShadowJobService finished = runJob(shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(0));
        assertTrue(finished.getIsRescheduleNeeded());
        assertFalse(new File(app.getFilesDir(), "assets/fuel.svg").exists());
    }
}
