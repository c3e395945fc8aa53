/*
 * Robolectric tests with native graphics, so icon colours can be read. They open
 * CustomIconSelectorActivity from the launcher for an app and an icon pack installed by
 * IconPackTestSupport. Each test waits for the grid's adapter, which appears once the pack's
 * drawables finish loading off the main thread. It then collects the adapter's non-null items as
 * drawable names. The first test also taps a cell and returns the selector's result to the
 * launcher, checking that the app's icon takes the pack's colour.
 */
package net.ixlalor.h2launcher;

import static net.ixlalor.h2launcher.IconPackTestSupport.ALPHA_MAIN;
import static net.ixlalor.h2launcher.IconPackTestSupport.PACK;
import static net.ixlalor.h2launcher.IconPackTestSupport.PACK_RED;
import static net.ixlalor.h2launcher.IconPackTestSupport.iconColor;
import static net.ixlalor.h2launcher.IconPackTestSupport.idle;
import static net.ixlalor.h2launcher.IconPackTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** An app's icon picked from an icon pack's drawables becomes its custom icon. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomIconSelectorActivityTest {

    @After
    public void endHome() {
        // Runs IconPackTestSupport's teardown after every test.
        IconPackTestSupport.endHome();
    }

    @Test
    public void matchingDrawablesComeFirstAndTheTappedOneBecomesTheAppsIcon() throws Exception {
        IconPackTestSupport.installApp(ALPHA_MAIN, "Alpha");
        IconPackTestSupport.installIconPack();
        Launcher launcher = IconPackTestSupport.startHome().get();
        // Before picking, the icon is not PACK_RED, so the final assertion proves the change.
        assertNotEquals(PACK_RED, iconColor(launcher, ALPHA_MAIN));

        launcher.startCustomIconSelector(ALPHA_MAIN, PACK);
        // startCustomIconSelector starts the selector for a result; its intent carries the app's
        // package and the pack's package as extras.
        ShadowActivity.IntentForResult request = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(ALPHA_MAIN.getPackageName(), request.intent.getStringExtra("app_package"));
        assertEquals(PACK, request.intent.getStringExtra("icon_pack_package"));
        Activity selector = Robolectric.buildActivity(CustomIconSelectorActivity.class, request.intent)
                .setup().get();
        // The pack's drawables load in the background.
        GridView grid = (GridView) selector.findViewById(R.id.icons_grid);
        idleUntil(() -> grid.getAdapter() != null);

        // The matching section (its header row first), then all icons in the pack's order.
        assertEquals(View.VISIBLE, grid.getVisibility());
        // Position 0 is the null header row of the matching section; null items are skipped when
        // collecting names.
        assertNull(grid.getAdapter().getItem(0));
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) != null) {
                names.add(grid.getAdapter().getItem(i));
            }
        }
        // "alpha" appears twice: once in the matching section for the label Alpha, and once in the
        // all-icons list after "zebra".
        assertEquals(Arrays.asList("alpha", "zebra", "alpha"), names);

        View alphaCell = null;
        for (int i = 0; i < grid.getChildCount() && alphaCell == null; i++) {
            // Grid children cover only the visible rows, so child i is adapter position
            // getFirstVisiblePosition() + i. The first match is the one in the matching section.
            if ("alpha".equals(grid.getAdapter().getItem(grid.getFirstVisiblePosition() + i))) {
                alphaCell = grid.getChildAt(i);
            }
        }
        alphaCell.performClick();
        assertTrue(selector.isFinishing());
        Intent result = shadowOf(selector).getResultIntent();
        assertEquals("alpha", result.getStringExtra(CustomIconSelectorActivity.RESOURCE_NAME_EXTRA));

        // Delivers the selector's result to the launcher as the answer to its request; idle then
        // lets the icon update.
        shadowOf(launcher).receiveResult(request.intent, Activity.RESULT_OK, result);
        idle();
        assertEquals(PACK_RED, iconColor(launcher, ALPHA_MAIN));
    }

    /** A label with no English letters (天气) matches no drawable: no matching section. */
    @Test
    public void labelWithoutEnglishLettersMatchesNoDrawable() throws Exception {
        ComponentName weather = new ComponentName("com.example.tianqi", "com.example.tianqi.Main");
        // A label with no English letters, so the label has nothing to match a drawable name
        // against.
        IconPackTestSupport.installApp(weather, "天气");
        IconPackTestSupport.installIconPack();
        Launcher launcher = IconPackTestSupport.startHome().get();

        launcher.startCustomIconSelector(weather, PACK);
        Intent request = shadowOf(launcher).getNextStartedActivityForResult().intent;
        Activity selector = Robolectric.buildActivity(CustomIconSelectorActivity.class, request)
                .setup().get();
        GridView grid = (GridView) selector.findViewById(R.id.icons_grid);
        idleUntil(() -> grid.getAdapter() != null);

        // Only the all-icons section, each of the pack's drawables once.
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (grid.getAdapter().getItem(i) != null) {
                names.add(grid.getAdapter().getItem(i));
            }
        }
        // Each drawable appears once, in the pack's order, so no matching section added a second
        // "alpha".
        assertEquals(Arrays.asList("zebra", "alpha"), names);
    }
}
