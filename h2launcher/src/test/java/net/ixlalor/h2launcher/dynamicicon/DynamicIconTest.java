/*
 * Robolectric tests that register the calendar or weather component as a launcher activity, start
 * the launcher as the home activity, find that app's icon on the workspace and record what its
 * drawable paints. The helper settle pumps the model's worker looper and the main looper in turns,
 * so loading, broadcasts and delayed redraws can finish. The helper drawFrames then draws the view
 * through its cross-fade. Each test changes state shared across the process: the default time zone
 * and a running activity. closeHome puts the zone back and destroys the activity after every test.
 */
package net.ixlalor.h2launcher.dynamicicon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import net.ixlalor.h2launcher.BubbleTextView;
import net.ixlalor.h2launcher.CellLayout;
import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.LauncherModel;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.ShortcutAndWidgetContainer;
import net.ixlalor.h2launcher.ShortcutInfo;
import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.Workspace;
import net.ixlalor.h2launcher.dynamicicon.calendar.CalendarShortcutInfo;
import net.ixlalor.h2launcher.dynamicicon.weather.WeatherShortcutInfo;
import net.ixlalor.h2launcher.test.TestWeatherInfoReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

/** The calendar and weather apps' icons on the home screen draw their live data. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DynamicIconTest {

    /**
     * JUnit builds a new instance for each test, so this field holds the zone in force before that
     * test's setDefault calls; closeHome restores it so later tests see the real date.
     */
    private final TimeZone mZone = TimeZone.getDefault();
    private ActivityController<Launcher> mHome;

    @After
    public void closeHome() {
        TimeZone.setDefault(mZone);
        // The lifecycle calls run in their normal order so the launcher's receivers and workers
        // are shut down before the next test starts a new home activity.
        mHome.pause().stop().destroy();
    }

    /** Records what an icon draws: its text and its picture. */
    private static class RecordingCanvas extends Canvas {
        /**
         * Each call to draw uses a new canvas, so this list holds only the strings painted in one
         * draw; the tests compare it to a one-element list, which also proves that exactly one
         * string was drawn.
         */
        final List<String> texts = new ArrayList<>();
        /**
         * Only the last bitmap drawn is kept, so the tests check the final picture drawn, not
         * every layer.
         */
        Bitmap bitmap;

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Not calling super means nothing is really painted; the canvas has no backing bitmap
            // and serves only as a recorder.
            texts.add(text);
        }

        @Override
        public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint paint) {
            bitmap = b;
        }

        @Override
        public void drawBitmap(Bitmap b, Rect src, RectF dst, Paint paint) {
            bitmap = b;
        }
    }

    private static void install(ComponentName cn) throws Exception {
        // The shadow package manager is what the launcher queries in Robolectric, so the component
        // must be added here before startHome for the loader to put an icon for it on the
        // workspace.
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(cn);
        // Without a MAIN/LAUNCHER filter the activity exists but is not returned as a launchable
        // app, so no icon would be made.
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(cn, filter);
    }

    /** Lets the loader, the icons' worker and the UI thread (with the 1 s redraw) finish. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            // The shadow looper runs only when idled, so work posted to the model's worker waits
            // here until this call.
            shadowOf(LauncherModel.getWorkerLooper()).idle();
            // This is a real-time pause, unlike the simulated time below. It gives work running
            // outside the two paused loopers a moment to post its results before the main looper
            // runs.
            Thread.sleep(30);
            // 10 rounds of 300 ms advance the main clock by 3 s in total, well past the 1 s redraw
            // delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
    }

    private Launcher startHome() throws InterruptedException {
        // setup() drives create, start, resume and visible; the controller is kept in mHome so
        // closeHome can tear it down.
        mHome = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        Launcher launcher = mHome.get();
        settle();
        return launcher;
    }

    private static BubbleTextView findIcon(Launcher launcher, ComponentName cn) {
        Workspace workspace = launcher.getWorkspace();
        // Only the direct children of each page's container are checked, so an icon placed inside
        // a folder would not be found and the method would return null.
        for (int p = 0; p < workspace.getChildCount(); p++) {
            ShortcutAndWidgetContainer c =
                    ((CellLayout) workspace.getChildAt(p)).getShortcutsAndWidgets();
            for (int i = 0; i < c.getChildCount(); i++) {
                View v = c.getChildAt(i);
                if (v instanceof BubbleTextView && v.getTag() instanceof ShortcutInfo
                        && cn.equals(((ShortcutInfo) v.getTag()).getTargetComponent())) {
                    return (BubbleTextView) v;
                }
            }
        }
        return null;
    }

    private static RecordingCanvas draw(BubbleTextView icon) {
        RecordingCanvas canvas = new RecordingCanvas();
        // getIcon() returns the drawable itself, so this records the drawable's own painting
        // without the view's label or padding.
        icon.getIcon().draw(canvas);
        return canvas;
    }

    /** The screen draws the icon's frames while its 1 s cross-fade runs. */
    private static void drawFrames(BubbleTextView icon) throws InterruptedException {
        // Bitmap.createBitmap rejects a zero width or height, so the size is clamped to at least 1
        // in case the view has not been laid out.
        Canvas screen = new Canvas(Bitmap.createBitmap(Math.max(1, icon.getWidth()),
                Math.max(1, icon.getHeight()), Bitmap.Config.ARGB_8888));
        // Three draws with 600 ms between them cover 1.8 s of simulated time, so the 1 s
        // cross-fade is started by the first draw and finished before the last.
        for (int i = 0; i < 3; i++) {
            icon.draw(screen);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        settle();
    }

    private static String today() {
        // Calendar.getInstance() reads the current default zone, so after TimeZone.setDefault this
        // returns the day of the month in the new zone.
        return String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void calendarIconShowsTodayAndRedrawsWhenTheTimeZoneChangesTheDate() throws Exception {
        install(DynamicIconManager.COMPONENT_NAME_CALENDAR);
        Launcher launcher = startHome();

        BubbleTextView icon = findIcon(launcher, DynamicIconManager.COMPONENT_NAME_CALENDAR);
        assertNotNull(icon);
        assertTrue(icon.getTag() instanceof CalendarShortcutInfo);
        // The calendar icon is expected to paint only the day number, for example "7" on the 7th.
        assertEquals(List.of(today()), draw(icon).texts);

        // A zone where it is another day: the far east or the far west of the date line.
        String before = today();
        // The Etc zone names use inverted signs: Etc/GMT-14 is UTC+14 and Etc/GMT+12 is UTC-12.
        // The two are 26 hours apart, so their dates always differ. If UTC+14 still has the same
        // date as the original zone, then UTC-12 cannot have it too.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT-14"));
        if (today().equals(before)) {
            TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
        }
        // Changing the default zone in the JVM sends no broadcast by itself, so the test sends the
        // system's time-zone-changed intent that the launcher listens for.
        launcher.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        settle();
        drawFrames(icon);

        // This confirms the zone switch really moved the date, so the next assertion checks a
        // redraw and not an unchanged icon.
        assertFalse(today().equals(before));
        assertEquals(List.of(today()), draw(icon).texts);
    }

    @Test
    public void weatherIconShowsTheStoredWeatherAndRedrawsWithEachNewRecord() throws Exception {
        install(DynamicIconManager.COMPONENT_NAME_WEATHER);
        Launcher launcher = startHome();

        BubbleTextView icon = findIcon(launcher, DynamicIconManager.COMPONENT_NAME_WEATHER);
        assertNotNull(icon);
        assertTrue(icon.getTag() instanceof WeatherShortcutInfo);
        Bitmap unknown = Utilities.createIconBitmap(
                launcher.getDrawable(R.drawable.ic_weather_unknown), launcher);
        Bitmap rain = Utilities.createIconBitmap(
                launcher.getDrawable(R.drawable.ic_weather_rain), launcher);
        // The two pictures must differ, or the later sameAs check against the rain picture would
        // not prove the icon changed.
        assertFalse(rain.sameAs(unknown));
        RecordingCanvas noData = draw(icon);
        // With no reading stored yet, the icon shows a placeholder temperature and the
        // unknown-weather picture.
        assertEquals(List.of("--˚"), noData.texts);
        assertTrue(noData.bitmap.sameAs(unknown));

        // The weather app sends a reading: 23 degrees and rain.
        sendReading(launcher, 4, 23);
        settle();
        drawFrames(icon);

        RecordingCanvas now = draw(icon);
        // The temperature from the reading is drawn as a whole number with a degree sign, with no
        // unit letter.
        assertEquals(List.of("23˚"), now.texts);
        assertTrue(now.bitmap.sameAs(rain));
    }

    @Test
    public void weatherReadingThatArrivesWhileTheIconRedrawsIsShownAfterIt() throws Exception {
        install(DynamicIconManager.COMPONENT_NAME_WEATHER);
        Launcher launcher = startHome();
        BubbleTextView icon = findIcon(launcher, DynamicIconManager.COMPONENT_NAME_WEATHER);

        // The second reading comes during the first one's cross-fade; its 150 degrees are no
        // real temperature.
        sendReading(launcher, 2, 5);
        settle();
        sendReading(launcher, 1, 150);
        settle();
        drawFrames(icon);
        // Two rounds of frames give the first cross-fade time to finish and the queued second
        // update time to run its own fade.
        drawFrames(icon);

        RecordingCanvas now = draw(icon);
        // The final state comes from the second reading, not the first, so the update sent during
        // a running cross-fade is drawn once that fade ends and is not lost.
        assertEquals(List.of("--˚"), now.texts);
        assertTrue(now.bitmap.sameAs(Utilities.createIconBitmap(
                launcher.getDrawable(R.drawable.ic_weather_sunny), launcher)));
    }

    private static void sendReading(Launcher launcher, int weatherCode, int temperature) {
        Bundle reading = new Bundle();
        reading.putInt(TestWeatherInfoReceiver.KEY_WEATHER_ID, weatherCode);
        reading.putInt(TestWeatherInfoReceiver.KEY_CURRENT_TEMP, temperature);
        // All three values go into one Bundle under the extra name the receiver reads, so a
        // reading missing a key would not match what the tests send.
        reading.putString(TestWeatherInfoReceiver.KEY_CURRENT_TEMP_UNIT, "c");
        launcher.sendBroadcast(new Intent(TestWeatherInfoReceiver.ACTION_RECEIVE_WEATHER)
                .putExtra("OpWeatherInfo", reading));
    }
}
