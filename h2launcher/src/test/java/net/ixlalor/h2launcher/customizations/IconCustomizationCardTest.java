/*
 * Checks that the icon card in the customizations overlay applies a choice to the workspace at
 * once, and writes it to the icon-pack preferences on back. Apps are installed through the shared
 * test support before the home starts. Their icons are found on screen by component and measured
 * by drawable bounds or sampled for colour. The size test shows a smaller size previewed on the
 * page icon only, with the dial-filtered app's icon changing only after the save. The pack test
 * shows a pack recolouring an icon, being saved, and the icon falling back to its system colour
 * once the pack is uninstalled.
 */
package net.ixlalor.h2launcher.customizations;

import static net.ixlalor.h2launcher.IconPackTestSupport.ALPHA_MAIN;
import static net.ixlalor.h2launcher.IconPackTestSupport.PACK;
import static net.ixlalor.h2launcher.IconPackTestSupport.PACK_RED;
import static net.ixlalor.h2launcher.IconPackTestSupport.findIcon;
import static net.ixlalor.h2launcher.IconPackTestSupport.iconColor;
import static net.ixlalor.h2launcher.IconPackTestSupport.idle;
import static net.ixlalor.h2launcher.IconPackTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.widget.GridView;
import android.widget.TextView;

import net.ixlalor.h2launcher.IconPackTestSupport;
import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.Workspace;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The icon card previews and saves the icon size and the icon pack. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconCustomizationCardTest {
    /**
     * Installed with an ACTION_DIAL filter; its icon is the one whose width must not change during
     * the preview.
     */
    private static final ComponentName DIALER =
            new ComponentName("com.example.dialer", "com.example.dialer.Main");

    @After
    public void endHome() {
        IconPackTestSupport.endHome();
    }

    /**
     * Follows the user's path: a long press on the current page opens overview, then the
     * customizations button opens the overlay. Unlike the overlay test, it asserts nothing on the
     * way.
     */
    private static Launcher startHomeAndOpenCard() {
        Launcher launcher = IconPackTestSupport.startHome().get();
        Workspace ws = launcher.getWorkspace();
        ws.getChildAt(ws.getCurrentPage()).performLongClick();
        idle();
        launcher.findViewById(R.id.customizations_button).performClick();
        idle();
        return launcher;
    }

    /**
     * The one preferences file that both the size key and the pack key are read from.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("icon_pack_shared_preferences", Context.MODE_PRIVATE);
    }

    @Test
    public void smallSizeIsPreviewedOnThePageAndSavedForPageAndHotseat() {
        IconPackTestSupport.installApp(ALPHA_MAIN, "Alpha");
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        IconPackTestSupport.installApp(DIALER, "Dialer", dial);
        Launcher launcher = startHomeAndOpenCard();
        // Both widths are taken before any change, as the baselines for the scaled sizes asserted
        // below.
        int pageSize = findIcon(launcher, ALPHA_MAIN).getIcon().getBounds().width();
        int hotseatSize = findIcon(launcher, DIALER).getIcon().getBounds().width();

        launcher.getCustomizationsView().findViewById(R.id.small).performClick();
        idle();
        // Small scales by 0.8f and truncates. A 120 px page icon gives 120 * 0.8f = 96.0, so 96 is
        // expected.
        assertEquals((int) (pageSize * 0.8f), findIcon(launcher, ALPHA_MAIN).getIcon().getBounds().width());
        assertEquals(hotseatSize, findIcon(launcher, DIALER).getIcon().getBounds().width());

        launcher.onBackPressed();
        // The hotseat width is derived the same way after saving. For example, 90 px gives (int)
        // 72.0 = 72.
        int savedSize = (int) (hotseatSize * 0.8f);
        idleUntil(() -> findIcon(launcher, DIALER).getIcon().getBounds().width() == savedSize);
        assertEquals(savedSize, findIcon(launcher, DIALER).getIcon().getBounds().width());
        assertEquals(IconCustomizationCard.ICON_SIZE_SMALL, prefs(launcher).getInt("current_icon_size", -1));
    }

    @Test
    public void chosenPackChangesTheIconsIsSavedAndFallsBackWhenUninstalled() throws Exception {
        IconPackTestSupport.installApp(ALPHA_MAIN, "Alpha");
        IconPackTestSupport.installIconPack();
        Launcher launcher = startHomeAndOpenCard();
        int systemColor = iconColor(launcher, ALPHA_MAIN);
        // Without this guard, an icon that already had the pack's colour would make the later
        // colour checks prove nothing.
        assertNotEquals(PACK_RED, systemColor);

        GridView packs = (GridView) launcher.getCustomizationsView().findViewById(R.id.icon_pack_list);
        int position = -1;
        // Finds the row by its label; the last matching row wins, and position stays -1 if no row
        // shows that label.
        for (int i = 0; i < packs.getChildCount(); i++) {
            TextView name = (TextView) packs.getChildAt(i).findViewById(R.id.icon_pack_name);
            if ("Red Pack".contentEquals(name.getText())) {
                position = i;
            }
        }
        // Goes through the grid's item-click path, passing the row's view, with its position used
        // for both position and id.
        packs.performItemClick(packs.getChildAt(position), position, position);
        idle();
        assertEquals(PACK_RED, iconColor(launcher, ALPHA_MAIN));

        launcher.onBackPressed();
        // Waits for both the overlay to close and the pack key to appear, since either may happen
        // after back returns.
        idleUntil(() -> !launcher.getCustomizationsView().isShowing()
                && prefs(launcher).contains("icon_pack_saved"));
        // The stored pack value must equal PACK, and the icon keeps the pack colour once the
        // overlay has closed.
        assertEquals(PACK, prefs(launcher).getString("icon_pack_saved", null));
        assertEquals(PACK_RED, iconColor(launcher, ALPHA_MAIN));

        // Uninstalling the saved pack must restore the colour measured before any pack was chosen.
        IconPackTestSupport.uninstallIconPack();
        idle();
        assertEquals(systemColor, iconColor(launcher, ALPHA_MAIN));
    }
}
