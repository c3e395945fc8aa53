/*
 * Drives the launcher from a long press on the current workspace page into overview, then through
 * the customizations button into the customizations overlay. It checks that leaving by the up
 * button or by back returns to overview and hides the overlay. It also checks that the icon size
 * picked in the overlay is written to the icon-pack preferences. Each test starts its home through
 * the shared test support, and endHome ends it afterwards so the next test runs on a fresh one.
 */
package net.ixlalor.h2launcher.customizations;

import static net.ixlalor.h2launcher.IconPackTestSupport.idle;
import static net.ixlalor.h2launcher.IconPackTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import net.ixlalor.h2launcher.IconPackTestSupport;
import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.Workspace;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The customizations overlay: opened from overview, closed (and saved) by up and back. */
@RunWith(RobolectricTestRunner.class)
public class CustomizationsOverlayTest {

    @After
    public void endHome() {
        IconPackTestSupport.endHome();
    }

    /**
     * Asserts each step so a failure shows which part missed. The long press must reach OVERVIEW
     * before the button is pressed, and the button must reach CUSTOMIZATIONS with the view
     * showing.
     */
    private static void openCustomizations(Launcher launcher) {
        Workspace ws = launcher.getWorkspace();
        ws.getChildAt(ws.getCurrentPage()).performLongClick();
        idle();
        assertEquals(Launcher.State.OVERVIEW, launcher.getState());
        launcher.findViewById(R.id.customizations_button).performClick();
        idle();
        assertEquals(Launcher.State.CUSTOMIZATIONS, launcher.getState());
        assertTrue(launcher.getCustomizationsView().isShowing());
    }

    @Test
    public void overviewButtonOpensTheCardsAndUpOrBackClosesThemSavingTheChoice() {
        Launcher launcher = IconPackTestSupport.startHome().get();
        SharedPreferences prefs = launcher.getSharedPreferences("icon_pack_shared_preferences",
                Context.MODE_PRIVATE);

        openCustomizations(launcher);
        CustomizationsContainerView view = launcher.getCustomizationsView();
        view.findViewById(R.id.large).performClick();
        view.findViewById(R.id.up).performClick();
        // The size key is not read straight after the click: the test idles until it exists,
        // because it may be written later.
        idleUntil(() -> prefs.contains("current_icon_size"));
        assertEquals(Launcher.State.OVERVIEW, launcher.getState());
        assertFalse(view.isShowing());
        assertEquals(IconCustomizationCard.ICON_SIZE_LARGE, prefs.getInt("current_icon_size", -1));

        openCustomizations(launcher);
        view.findViewById(R.id.small).performClick();
        launcher.onBackPressed();
        // The key already exists from the first round, so the wait here is for its value to turn
        // to small.
        idleUntil(() -> prefs.getInt("current_icon_size", -1) == IconCustomizationCard.ICON_SIZE_SMALL);
        assertEquals(Launcher.State.OVERVIEW, launcher.getState());
        assertFalse(view.isShowing());
        assertEquals(IconCustomizationCard.ICON_SIZE_SMALL, prefs.getInt("current_icon_size", -1));
    }
}
