/*
 * Runs the launcher's home activity through a full start and teardown under Robolectric, takes the
 * job it scheduled with id 1, and feeds that job to its service through run, the way the job
 * scheduler would. The test then checks what the setup job leaves behind: setup marked complete, a
 * resource wallpaper tile, the blur wallpaper as the live wallpaper component, a non-empty
 * wallpaper file, and a wallpaper colour equal to the blur mask colour. run builds the
 * JobParameters by reflection and expects the service to finish inside onStartJob.
 */
package net.ixlalor.h2launcher.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.WallpaperManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import java.io.File;
import java.lang.reflect.Constructor;

import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.customizations.wallpaper.WallpapersOverlayTest;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.ResourceWallpaperInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The wallpaper job services, run as the job scheduler runs them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperJobsTest {

    @Test
    public void firstHomeStartSetsUpTheDefaultBlurWallpaper() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
        Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup()
                .pause().stop().destroy();
        WallpapersOverlayTest.idle();
        // If no job with id 1 was scheduled, job is null and the next line fails with a
        // NullPointerException rather than an assertion message.
        JobInfo job = shadowOf(app.getSystemService(JobScheduler.class)).getPendingJob(1);
        assertEquals(new ComponentName(app, SetupWallpaperService.class), job.getService());

        run(job);

        assertTrue(PreferencesHelper.hasWallpaperSetupCompleted(app));
        assertTrue(PreferencesHelper.getWallpaperTile(app) instanceof ResourceWallpaperInfo);
        assertEquals(new ComponentName(app, BlurWallpaper.class),
                WallpaperManager.getInstance(app).getWallpaperInfo().getComponent());
        // File.length returns 0 for a missing file, so this one check covers both that the file
        // exists and that it is non-empty.
        assertTrue(new File(app.getFilesDir(), "wallpaper").length() > 0);
        int mask = PreferencesHelper.getBlurWallpaperSettings(app).maskColor;
        assertEquals(mask, PreferencesHelper.getWallpaperColor(app).rgb);
        // Once set up, it is not set up again.
        new File(app.getFilesDir(), "wallpaper").delete();
        run(job);
        // The file stays deleted only if the second run skips setup because the completed flag is
        // already stored.
        assertFalse(new File(app.getFilesDir(), "wallpaper").exists());
    }

    /** Starts the job's service and hands it the job, as the scheduler does. */
    public static void run(JobInfo job) throws Exception {
        // The service class is loaded from the job's component name, so run works for any
        // JobService a test schedules.
        JobService service = (JobService) Robolectric.setupService(
                Class.forName(job.getService().getClassName()).asSubclass(JobService.class));
        // Choosing by parameter count instead of an exact signature avoids depending on one
        // constructor shape; on a tie the first one found is kept because the comparison is
        // strict.
        Constructor<?> longest = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (longest == null || c.getParameterCount() > longest.getParameterCount()) {
                longest = c;
            }
        }
        Class<?>[] types = longest.getParameterTypes();
        Object[] args = new Object[types.length];
        // Each int parameter gets the job id and each boolean gets false. Any other parameter type
        // is left null.
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) {
                args[i] = job.getId();
            } else if (types[i] == boolean.class) {
                args[i] = false;
            } else if (types[i] == PersistableBundle.class) {
                args[i] = job.getExtras();
            } else if (types[i] == Bundle.class) {
                args[i] = job.getTransientExtras();
            }
        }
        longest.setAccessible(true);
        // Returning false from onStartJob means the work finished within the call, so callers can
        // check its results as soon as run returns.
        assertFalse(service.onStartJob((JobParameters) longest.newInstance(args)));
    }
}
