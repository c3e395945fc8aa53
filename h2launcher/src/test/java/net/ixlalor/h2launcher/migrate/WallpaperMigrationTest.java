/*
 * Robolectric tests of moving data over from launchers this app replaces, with native graphics so
 * the image written for the wallpaper test is a real bitmap. The first test seeds two older
 * preference files and runs the Application's onCreate again. It then checks that their values
 * arrive in this app's default and package-named preference files, that the launcher3 file is
 * deleted and that the wallpaper preference version is 1. The second test builds the job for
 * MigrateHydrogenWallpaperService with the old image's URI as a transient extra and hands it to
 * WallpaperJobsTest.run. It then checks the blur wallpaper settings and which files remain.
 */
package net.ixlalor.h2launcher.migrate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobInfo;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.File;

import net.ixlalor.h2launcher.JobBuilderWrapper;
import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.customizations.wallpaper.WallpapersOverlayTest;
import net.ixlalor.h2launcher.wallpaper.WallpaperJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** Upgrading from the launchers this one replaces. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperMigrationTest {

    @Test
    public void oldLauncherPreferencesMoveInWhenTheAppStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Two older preference files: per the checks below, the launcher3 one is expected in the
        // default preferences and the other in the file named after this package.
        app.getSharedPreferences("com.android.launcher3_preferences", Context.MODE_PRIVATE)
                .edit().putString("pref_search_bar_style", "transparent").commit();
        app.getSharedPreferences("com.ixlalor.launcher.prefs", Context.MODE_PRIVATE)
                .edit().putInt("legacy_value", 7).commit();

        // The app process starts (again), as after the update.
        app.onCreate();

        assertEquals("transparent", PreferenceManager.getDefaultSharedPreferences(app)
                .getString("pref_search_bar_style", null));
        assertEquals(7, app.getSharedPreferences("net.ixlalor.h2launcher.prefs",
                Context.MODE_PRIVATE).getInt("legacy_value", 0));
        // Preference files live in shared_prefs beside the files directory, so a missing XML file
        // there means it was deleted, not merely emptied.
        File prefsDir = new File(app.getFilesDir().getParent(), "shared_prefs");
        assertFalse(new File(prefsDir, "com.android.launcher3_preferences.xml").exists());
        // Version 1 is expected to be recorded once the preferences have moved.
        assertEquals(1, PreferencesHelper.getWallpaperPreferenceVersion(app));
    }

    @Test
    public void hydrogenWallpaperBecomesTheBlurWallpaper() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the job runs, since its wallpaper change is checked below.
        shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
        // A 540 by 960 image under the filename MigrationManager names for the old wallpaper, in
        // the files directory.
        File old = WallpapersOverlayTest.writeImage(
                new File(app.getFilesDir(), MigrationManager.HYDROGEN_RESOURCE_WALLPAPER_FILENAME),
                540, 960);
        // The old preferences mark the wallpaper type as a resource wallpaper, the case this test
        // covers.
        app.getSharedPreferences(MigrationManager.HYDROGEN_LAUNCHER_DEFAULT_SHARED_PREFERENCE_NAME,
                Context.MODE_PRIVATE).edit().putInt(MigrationManager.KEY_HYDROGEN_WALLPAPER_TYPE,
                MigrationManager.HYDROGEN_WALLPAPER_TYPE_RESOURCE).commit();
        Bundle extras = new Bundle();
        // Transient extras live only in the JobInfo object and are not persisted, so the URI
        // reaches the service only through this built job.
        extras.putParcelable(MigrateHydrogenWallpaperService.EXTRA_WALLPAPER_URI, Uri.fromFile(old));
        JobInfo job = JobBuilderWrapper.create(
                new ComponentName(app, MigrateHydrogenWallpaperService.class))
                .setTransientExtras(extras).build();

        // Every check below reads what the job leaves in preferences and files.
        WallpaperJobsTest.run(job);

        assertTrue(PreferencesHelper.hasWallpaperSetupCompleted(app));
        // Tile orientation 0, blur on and a non-empty wallpaper file are what the blur wallpaper
        // setup is expected to leave.
        assertEquals(0, PreferencesHelper.getWallpaperTile(app).getOrientation());
        assertTrue(PreferencesHelper.getBlurWallpaperSettings(app).blurEnabled);
        assertTrue(new File(app.getFilesDir(), "wallpaper").length() > 0);
        // Clean-up: the old image, the intermediate migrated_wallpaper file and the old
        // preferences file must all be gone.
        assertFalse(old.exists());
        assertFalse(new File(app.getFilesDir(), "migrated_wallpaper").exists());
        assertFalse(new File(new File(app.getFilesDir().getParent(), "shared_prefs"),
                MigrationManager.HYDROGEN_LAUNCHER_DEFAULT_SHARED_PREFERENCE_NAME + ".xml").exists());
    }
}
