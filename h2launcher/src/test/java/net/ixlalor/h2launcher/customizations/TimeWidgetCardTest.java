/*
 * Opens the wallpapers overlay from overview and checks its time-widget card. There must be one
 * tile per clock style, with each tile's tag carrying its own index as the style. A tap swaps the
 * shown clock view at once, and back then writes the style both to the launcher's shared
 * preferences and to the clock widget. The clock widget is reached through getInstance, so its
 * style is checked once before the pick and again after the save.
 */
package net.ixlalor.h2launcher.customizations;

import static net.ixlalor.h2launcher.IconPackTestSupport.idle;
import static net.ixlalor.h2launcher.IconPackTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import net.ixlalor.h2launcher.IconPackTestSupport;
import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.LauncherAppState;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.customizations.timewidget.TimeWidgetTileInfo;
import net.ixlalor.h2launcher.internalwidget.clock.ClockWidget;
import net.ixlalor.h2launcher.internalwidget.clock.DigitalClockHorizontal;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The time-widget card of the wallpapers overlay lists, previews and saves clock styles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TimeWidgetCardTest {

    @After
    public void endHome() {
        IconPackTestSupport.endHome();
    }

    @Test
    public void clockStylesAreListedAndAPickedStyleIsPreviewedThenSaved() throws Exception {
        // Granted before the home starts; it is the same pair the wallpapers overlay test grants
        // in its setUp.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.SET_WALLPAPER_COMPONENT, Manifest.permission.READ_EXTERNAL_STORAGE);
        Launcher launcher = IconPackTestSupport.startHome().get();
        ClockWidget clock = ClockWidget.getInstance();
        // Starting from 0 means a later 1 can only come from the save.
        assertEquals(0, clock.getClockStyle());
        launcher.showOverviewMode(false);
        idle();
        launcher.findViewById(R.id.wallpapers_button).performClick();
        idle();

        ViewGroup tiles = (ViewGroup) launcher.getWallpapersView().findViewById(R.id.time_widgets);
        // The tile count must equal the widget's style count, and the loop checks tag order tile
        // by tile.
        assertEquals(clock.getCount(), tiles.getChildCount());
        for (int i = 0; i < tiles.getChildCount(); i++) {
            assertEquals(i, ((TimeWidgetTileInfo) tiles.getChildAt(i).getTag()).clockStyle);
        }

        // Style 1 is the horizontal digital clock: shown at once, stored only on save.
        tiles.getChildAt(1).performClick();
        idle();
        // The previewed style's view is expected as the first child of the clock widget root.
        assertTrue(clock.getClockWidgetRoot().getChildAt(0) instanceof DigitalClockHorizontal);
        assertEquals(0, clock.getClockStyle());

        launcher.onBackPressed();
        SharedPreferences prefs = launcher.getSharedPreferences(
                LauncherAppState.getSharedPreferencesKey(), 0);
        // The save ends behind a progress dialog shown for at least a second.
        idleUntil(() -> prefs.contains("clock_style"));
        // Both the preference and the widget must read 1, so the save has to reach both places.
        assertEquals(1, prefs.getInt("clock_style", -1));
        assertEquals(1, clock.getClockStyle());
    }
}
