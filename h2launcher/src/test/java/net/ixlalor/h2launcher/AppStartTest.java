/*
 * Robolectric tests that start the Launcher home activity against apps added to the shadow package
 * manager. They check the shared app model, icon binding, launch stats and weather delivery. Work
 * posted to the model's worker looper and the main looper is run by idle. Work on a thread that
 * runs by itself is awaited by polling in idleUntil. Icons are found by walking the window's view
 * tree, and results are compared as list strings built from the model's app list or the launcher's
 * most-launched stats.
 */
package net.ixlalor.h2launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import net.ixlalor.h2launcher.oos.StyleManager;
import net.ixlalor.h2launcher.util.AnalyticHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/** The process start and the shared model, as the home screen uses them. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * The test's Application; the first test asserts it is a LauncherApplication.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void processStartSetsUpStyleAndAnalyticsWithCrashReportingOff() {
        assertTrue(mContext instanceof LauncherApplication);
        assertNotNull(StyleManager.getInstance());
        assertNotNull(AnalyticHelper.get());
        // Neither setting is set: crash reporting stays off.
        boolean loggedOff = false;
        // Passes if any line logged under the application's tag ends with the expected text.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LauncherApplication")) {
            loggedOff |= item.msg.endsWith("network?0, user join plan? false");
        }
        assertTrue(loggedOff);
    }

    @Test
    public void modelListsInstalledAppsAndOneInstalledLater() {
        // Both apps are installed before the launcher starts, so the first load lists them.
        install("com.example.a", "Alpha");
        install("com.example.b", "Beta");
        startLauncher();
        assertEquals("[Alpha, Beta]", titles());

        install("com.example.c", "Gamma");
        // The package broadcast is sent by the test so that the model learns of the app installed
        // after startup.
        mContext.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:com.example.c")));
        idle();
        assertEquals("[Alpha, Beta, Gamma]", titles());
    }

    @Test
    public void homeScreenShowsAppLabelAndIconFromAssetCache() {
        install("com.example.a", "Alpha");
        Launcher launcher = startLauncher();
        BubbleTextView icon = findIcon(launcher, "com.example.a");
        assertEquals("Alpha", icon.getText().toString());
        // The icon bitmap's width must equal the icon size in the device profile.
        int size = LauncherAppState.getInstance().getInvariantDeviceProfile().iconBitmapSize;
        Bitmap bitmap = ((FastBitmapDrawable) icon.getIcon()).getBitmap();
        assertEquals(size, bitmap.getWidth());
    }

    @Test
    public void removedAppLeavesTheLaunchStats() {
        install("com.example.a", "Alpha");
        install("com.example.b", "Beta");
        Launcher launcher = startLauncher();
        // Each click records one launch. The asserted order is what getMostLaunchedPackages
        // returns after one launch each, a first and b second.
        findIcon(launcher, "com.example.a").performClick();
        findIcon(launcher, "com.example.b").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[com.example.b, com.example.a]", launchedPackages(launcher));

        // The app is removed from the shadow package manager before the broadcast, so the model
        // finds it gone.
        shadowOf(mContext.getPackageManager()).removePackage("com.example.a");
        mContext.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:com.example.a")));
        idle();
        // Advances the main looper's clock by one second so delayed work posted after the removal
        // also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[com.example.b]", launchedPackages(launcher));
    }

    @Test
    public void launchStatsWithTheirUserSurviveARestart() {
        install("com.example.a", "Alpha");
        Launcher first = startLauncher();
        findIcon(first, "com.example.a").performClick();
        // Waits until a stats log file of either name exists, so the second launcher has saved
        // stats to read.
        idleUntil(() -> mContext.getFileStreamPath("stats_simplified.log").exists()
                || mContext.getFileStreamPath("stats_standard.log").exists());

        Launcher second = startLauncher();
        // The second launcher loads stats in the background; the test polls until they appear.
        idleUntil(() -> !second.getStats().getMostLaunchedPackages(10).isEmpty());
        Stats.Stat stat = second.getStats().getMostLaunchedPackages(10).get(0);
        assertEquals("com.example.a", stat.componentName.getPackageName());
        // The stat must keep the user it was recorded for, here the process's own user.
        assertEquals(android.os.Process.myUserHandle(), stat.user.getUser());
    }

    @Test
    public void weatherBroadcastReachesTheLaunchersWeatherCallback() {
        Launcher launcher = startLauncher();
        final ArrayList<WeatherProvider.WeatherData> got = new ArrayList<>();
        // Every delivered WeatherData is appended to got.
        launcher.getWeatherProvider().subscribeCallback(got::add);

        Bundle weather = new Bundle();
        weather.putInt("CurrentWeatherTypeId", WeatherProvider.WEATHER_CODE_RAIN);
        weather.putInt("CurrentTemp", 17);
        weather.putString("CurrentTempUnit", "c");
        weather.putString("CityName", "Oslo");
        // The readings travel as a Bundle under "OpWeatherInfo"; the test expects unit "c" to come
        // out as "°C".
        mContext.sendBroadcast(new Intent("net.ixlalor.weather.RECEIVE_LOCATION_WEATHER")
                .putExtra("OpWeatherInfo", weather));
        idleUntil(() -> !got.isEmpty());

        WeatherProvider.WeatherData data = got.get(0);
        assertEquals("Oslo", data.cityName);
        assertEquals(17, data.temperature);
        assertEquals("°C", data.temperatureUnit);
        assertEquals(WeatherProvider.WEATHER_CODE_RAIN, data.weatherCode);
    }

    // ---- helpers -------------------------------------------------------------------------------

    private Launcher startLauncher() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        // setup drives the activity through create, start and resume.
        Launcher launcher = Robolectric.buildActivity(Launcher.class, home).setup().get();
        idle();
        return launcher;
    }

    private void install(String pkg, String label) {
        ShadowPackageManager spm = shadowOf(mContext.getPackageManager());
        ComponentName cn = new ComponentName(pkg, pkg + ".Main");
        // Returns the component's ActivityInfo, creating it only if it is absent.
        ActivityInfo info = spm.addActivityIfNotPresent(cn);
        info.nonLocalizedLabel = label;
        info.exported = true;
        // The MAIN/LAUNCHER filter makes the activity appear as a launchable app.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            spm.addIntentFilterForActivity(cn, filter);
        } catch (Exception e) {
            // The checked exception is rethrown as a test failure.
            throw new AssertionError(e);
        }
    }

    private static void idle() {
        // Three rounds, because work on one looper can post to the other; for example, a worker
        // load posts a bind to the main looper, which may post back.
        for (int i = 0; i < 3; i++) {
            shadowOf(LauncherModel.getWorkerLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** For work on the shared background worker, which runs on its own. */
    private static void idleUntil(BooleanSupplier done) {
        // At most 200 tries with 20 ms sleeps, about 4 s, before the final assertion fails.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }

    private static String titles() {
        ArrayList<String> titles = new ArrayList<>();
        // The model's all-apps list, in its stored order.
        for (AppInfo app : LauncherAppState.getInstance().getModel().getAllAppsList()) {
            titles.add(String.valueOf(app.title));
        }
        return titles.toString();
    }

    private static String launchedPackages(Launcher launcher) {
        ArrayList<String> packages = new ArrayList<>();
        for (Stats.Stat stat : launcher.getStats().getMostLaunchedPackages(10)) {
            packages.add(stat.componentName.getPackageName());
        }
        return packages.toString();
    }

    private static BubbleTextView findIcon(Launcher launcher, String pkg) {
        BubbleTextView icon = findIcon(launcher.getWindow().getDecorView(), pkg);
        assertNotNull("no icon of " + pkg, icon);
        return icon;
    }

    private static BubbleTextView findIcon(View view, String pkg) {
        // Depth-first search returning the first BubbleTextView whose ShortcutInfo tag launches a
        // component of pkg.
        if (view instanceof BubbleTextView && view.getTag() instanceof ShortcutInfo) {
            Intent intent = ((ShortcutInfo) view.getTag()).getIntent();
            if (intent != null && intent.getComponent() != null
                    && pkg.equals(intent.getComponent().getPackageName())) {
                return (BubbleTextView) view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                BubbleTextView found = findIcon(group.getChildAt(i), pkg);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
