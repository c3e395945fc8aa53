/*
 * Robolectric tests of the home screen's clock widget, run inside a Launcher activity started with
 * the home intent. Each test first seeds where a clock style is kept: the launcher's shared
 * preferences or the global keyguard setting. It then starts the activity through startHome and
 * finds the clock by walking the workspace pages in findClockHost. The model loads on its own
 * looper and some work runs on real threads, so every step that posts work is followed by settle
 * or settleFor before anything is asserted. mHome holds the activity for closeHome, which also
 * restores the default time zone that the first test changes.
 */
package net.ixlalor.h2launcher.internalwidget.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.time.Duration;
import java.util.TimeZone;

import net.ixlalor.h2launcher.CellLayout;
import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.LauncherAppState;
import net.ixlalor.h2launcher.LauncherAppWidgetInfo;
import net.ixlalor.h2launcher.LauncherModel;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.ShortcutAndWidgetContainer;
import net.ixlalor.h2launcher.Workspace;
import net.ixlalor.h2launcher.customizations.WallpaperPreview;
import net.ixlalor.h2launcher.dynamicicon.DynamicIconManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The clock widget on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class ClockWidgetTest {

    /**
     * Read when JUnit builds the test instance, so before any test body changes the JVM-wide
     * default zone; without the restore in closeHome, later tests in the same process would format
     * times in Kathmandu.
     */
    private final TimeZone mZone = TimeZone.getDefault();
    /**
     * Set by startHome. closeHome dereferences it, so every test must call startHome, as both
     * tests here do.
     */
    private ActivityController<Launcher> mHome;

    /** The home activity ends, as it would, so the next one starts the clock afresh. */
    @After
    public void closeHome() {
        TimeZone.setDefault(mZone);
        mHome.pause().stop().destroy();
    }

    /**
     * Each round drains the model's worker looper, sleeps 30 ms of wall time so real background
     * threads can post back, then drains the main looper. Five rounds let a chain of hops finish,
     * such as a worker load whose result the main thread binds and which posts more worker work.
     * idle runs only what is due now, so delayed messages stay queued.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(LauncherModel.getWorkerLooper()).idle();
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * setup drives the activity through create, start and resume; the home intent is the one the
     * activity receives.
     */
    private Launcher startHome(boolean shown) throws InterruptedException {
        mHome = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        Launcher launcher = mHome.get();
        if (shown) {
            // Robolectric's window manager does not tell the window it is shown, as the system
            // does; the clock listens to the time only while its window shows.
            ReflectionHelpers.callInstanceMethod(
                    launcher.getWindow().getDecorView().getViewRootImpl(),
                    "handleAppVisibility", ClassParameter.from(boolean.class, true));
        }
        // Runs the work posted by setup and by the visibility change before the caller searches
        // the workspace.
        settle();
        return launcher;
    }

    /** The view the home screen shows for the clock row. */
    private static ViewGroup findClockHost(Launcher launcher) {
        // Searches every page, not only the current one, and returns the first view whose tag is a
        // LauncherAppWidgetInfo with appWidgetId -100. It returns null when no page holds one. The
        // cast assumes that view is a ViewGroup whose first child is the clock view.
        Workspace workspace = launcher.getWorkspace();
        for (int p = 0; p < workspace.getChildCount(); p++) {
            ShortcutAndWidgetContainer c =
                    ((CellLayout) workspace.getChildAt(p)).getShortcutsAndWidgets();
            for (int i = 0; i < c.getChildCount(); i++) {
                View v = c.getChildAt(i);
                if (v.getTag() instanceof LauncherAppWidgetInfo
                        && ((LauncherAppWidgetInfo) v.getTag()).appWidgetId == -100) {
                    return (ViewGroup) v;
                }
            }
        }
        return null;
    }

    /**
     * Formats the current time in the default zone, with the pattern picked by the context's
     * 24-hour setting: at 13:05, HH:mm gives 13:05 and hh:mm gives 01:05, with no am/pm. Because
     * it reads the default zone, the zone change in the first test changes its result.
     */
    private static String shownTime(Context context) {
        return DateFormat.format(DateFormat.is24HourFormat(context) ? "HH:mm" : "hh:mm",
                System.currentTimeMillis()).toString();
    }

    /**
     * Down time and event time are both now; a tap and a long press differ only in how much looper
     * time passes between a down and an up. The event came from the pool, so it is recycled after
     * dispatch.
     */
    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void clockShowsTheStoredStyleTicksOpensTheClockAppAndOverviewOnLongPress()
            throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the style is stored before startHome creates the clock.
        app.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(), 0).edit()
                .putInt("clock_style", 4).commit();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(DynamicIconManager.COMPONENT_NAME_DESKCLOCK);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The desk clock activity gets a MAIN/LAUNCHER filter so the tap below has an installed
        // activity to start.
        pm.addIntentFilterForActivity(DynamicIconManager.COMPONENT_NAME_DESKCLOCK, filter);
        // Shown, because the tick sent below must reach a clock that listens only while its window
        // shows.
        Launcher launcher = startHome(true);

        ViewGroup host = findClockHost(launcher);
        assertNotNull(host);
        // Style 4 is the circle.
        assertTrue(host.getChildAt(0) instanceof DigitalClockCircle);
        ClockViewGroup clock = (ClockViewGroup) host.getChildAt(0);
        // The content description is expected to carry exactly the time shownTime formats for the
        // same minute.
        assertEquals(shownTime(launcher), clock.getContentDescription().toString());

        // The wall clock moves (Robolectric's does not, so another zone stands in) and the
        // system ticks.
        String before = shownTime(launcher);
        // Kathmandu's offset is a quarter hour past a whole hour, so its HH:mm differs in the
        // minutes from that of any zone with a whole-hour offset.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kathmandu"));
        launcher.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        settle();
        // Checks the premise: if the zone change had left the formatted time the same, the next
        // assertion would pass without any update.
        assertNotEquals(before, shownTime(launcher));
        assertEquals(shownTime(launcher), clock.getContentDescription().toString());

        // The touch goes to the clock's centre in the clock's own coordinates, since
        // dispatchTouchEvent is called on the clock itself.
        float x = clock.getWidth() / 2f;
        float y = clock.getHeight() / 2f;
        touch(clock, MotionEvent.ACTION_DOWN, x, y);
        touch(clock, MotionEvent.ACTION_UP, x, y);
        settle();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(DynamicIconManager.COMPONENT_NAME_DESKCLOCK, started.getComponent());

        touch(clock, MotionEvent.ACTION_DOWN, x, y);
        // A full second of looper time between down and up is longer than the default long-press
        // timeout, so the same gesture now counts as a long press rather than a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(clock, MotionEvent.ACTION_UP, x, y);
        settle();
        assertEquals(Launcher.State.OVERVIEW, launcher.getState());
    }

    @Test
    public void pickingAnotherStyleOnTheTimeWidgetCardShowsItAndStoresIt() throws Exception {
        // The lock screen's style, as the system keeps it.
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                "keyguard_clock_widget", 2);
        // Not shown: this test sends no tick, so the window's visibility plays no part.
        Launcher launcher = startHome(false);
        ViewGroup host = findClockHost(launcher);
        // No clock_style is stored in this test, so the keyguard style 2 alone decides the home
        // clock, which is expected to be the vertical one.
        assertTrue(host.getChildAt(0) instanceof DigitalClockVertical);

        Workspace workspace = launcher.getWorkspace();
        // The long click shows the controls that hold the wallpapers button clicked next; settle
        // runs the work it posts.
        workspace.getChildAt(workspace.getCurrentPage()).performLongClick();
        settle();
        launcher.findViewById(R.id.wallpapers_button).performClick();
        // Two seconds of looper time, in slices, let the wallpapers view open fully before its
        // views are read.
        settleFor(Duration.ofSeconds(2));
        ViewGroup tiles = (ViewGroup) launcher.findViewById(R.id.time_widgets);
        WallpaperPreview preview = launcher.getWallpapersView().getWallpaperPreview();
        // The lock-screen page previews the lock style the system keeps (style 2).
        ImageView lockCover = (ImageView) preview.findViewWithTag(WallpaperPreview.LOCK_SCREEN)
                .findViewById(R.id.overlay);
        // getCreatedFromResId gives the drawable resource the overlay was loaded from.
        assertEquals(R.drawable.time_03_preview,
                shadowOf(lockCover.getDrawable()).getCreatedFromResId());
        // The home screen's tile of style 1, and back to save.
        tiles.getChildAt(1).performClick();
        settleFor(Duration.ofSeconds(1));
        // Picking a tile changes the home clock at once, before anything is saved.
        assertTrue(host.getChildAt(0) instanceof DigitalClockHorizontal);

        launcher.onBackPressed();
        settleFor(Duration.ofSeconds(2));
        // Read from the same preferences the first test writes; 0 is only the fallback for a
        // missing key.
        assertEquals(1, launcher.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(), 0)
                .getInt("clock_style", 0));
        // The clock row is looked up again rather than through host, so the check holds even if
        // the home screen rebuilt it on leaving the wallpapers view.
        assertTrue(findClockHost(launcher).getChildAt(0) instanceof DigitalClockHorizontal);
    }

    /**
     * Advances the main looper by d in ten equal slices, running settle before each slice and once
     * after the last. Timed steps such as animations therefore move in tenths while worker and
     * background results keep arriving. For 2 s that is ten 200 ms steps and eleven settles.
     */
    private static void settleFor(Duration d) throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(d.dividedBy(10));
        }
        settle();
    }
}
