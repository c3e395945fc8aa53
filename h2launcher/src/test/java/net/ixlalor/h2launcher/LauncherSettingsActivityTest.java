/*
 * Tests the settings activity: the quick-page preference, the icon-pack dialog, and what choosing
 * a pack does to the stored preference, the broadcasts sent and an already running home screen.
 * The helpers start the activity, click a preference row by title and click a dialog entry by
 * label, idling after each so work they post has run before the assertions. App and pack
 * installation, starting home, idling and reading icon colours come from IconPackTestSupport,
 * whose endHome runs after every test.
 */
package net.ixlalor.h2launcher;

import static net.ixlalor.h2launcher.IconPackTestSupport.ALPHA_MAIN;
import static net.ixlalor.h2launcher.IconPackTestSupport.PACK;
import static net.ixlalor.h2launcher.IconPackTestSupport.PACK_RED;
import static net.ixlalor.h2launcher.IconPackTestSupport.iconColor;
import static net.ixlalor.h2launcher.IconPackTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import net.ixlalor.h2launcher.config.PreferencesHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings screen's quick-page switch and icon-pack list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherSettingsActivityTest {

    /**
     * Runs after each test, including ones that never start the home screen.
     */
    @After
    public void endHome() {
        IconPackTestSupport.endHome();
    }

    /**
     * An explicit intent names the settings class; setup() drives the activity to resumed before
     * the idle.
     */
    private static Activity startSettings() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent().setClassName(app, LauncherSettingsActivity.class.getName());
        Activity settings = Robolectric.buildActivity(LauncherSettingsActivity.class, intent)
                .setup().get();
        idle();
        return settings;
    }

    /** Taps the row of the preference titled title. */
    private static void tapRow(Activity settings, int title) {
        // The preference screen's list; its adapter items are Preference objects.
        ListView list = (ListView) settings.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        String text = settings.getString(title);
        for (int i = 0; i < adapter.getCount(); i++) {
            // contentEquals compares against the title as a CharSequence, whatever its concrete
            // type.
            if (text.contentEquals(((android.preference.Preference) adapter.getItem(i)).getTitle())) {
                // Position and id are both passed as i.
                list.performItemClick(adapter.getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        // Fails the test if no row has that title.
        throw new AssertionError("no row " + text);
    }

    /** Picks the entry named label in the icon-pack dialog. */
    private static void pickPack(String label) {
        // The dialog most recently shown, which the icon-pack row is expected to have opened.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Dialog entries are read as CharSequence labels.
            if (label.contentEquals((CharSequence) list.getAdapter().getItem(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no pack " + label);
    }

    @Test
    public void freshStartSwitchesTheQuickPageAndStoresAndBroadcastsTheChosenPack() throws Exception {
        IconPackTestSupport.installIconPack();
        // A pack that answers only the second launcher-theme category is listed too.
        ComponentName nova = new ComponentName("com.example.novapack", "com.example.novapack.Theme");
        IntentFilter novaFilter = new IntentFilter(Intent.ACTION_MAIN);
        // This pack answers only this theme category, besides MAIN.
        novaFilter.addCategory("com.teslacoilsw.launcher.THEME");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(nova).nonLocalizedLabel = "Nova Pack";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(nova, novaFilter);
        Activity settings = startSettings();

        assertTrue(PreferencesHelper.isQuickPageEnabled(settings));
        tapRow(settings, R.string.pref_quick_page_title);
        assertFalse(PreferencesHelper.isQuickPageEnabled(settings));

        tapRow(settings, R.string.pref_icon_pack_title);
        ListView packs = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < packs.getAdapter().getCount(); i++) {
            labels.add(packs.getAdapter().getItem(i).toString());
        }
        // Three entries in all; only two of them are checked by label.
        assertEquals(3, labels.size());
        assertTrue(labels.contains("Red Pack") && labels.contains("Nova Pack"));
        pickPack("Red Pack");
        assertEquals(PACK, settings.getSharedPreferences("icon_pack_shared_preferences", 0)
                .getString("current_icon_pack", null));
        // get(0) assumes the pack change is the first broadcast this test records.
        assertEquals("icon_pack_changed", shadowOf(RuntimeEnvironment.getApplication())
                .getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void packChosenInSettingsChangesTheIconsOfTheRunningHomeScreen() throws Exception {
        IconPackTestSupport.installApp(ALPHA_MAIN, "Alpha");
        IconPackTestSupport.installIconPack();
        Launcher launcher = IconPackTestSupport.startHome().get();

        tapRow(startSettings(), R.string.pref_icon_pack_title);
        pickPack("Red Pack");
        assertEquals(PACK_RED, iconColor(launcher, ALPHA_MAIN));

        // Opening the customizations overlay keeps the pack chosen in settings.
        Workspace ws = launcher.getWorkspace();
        // A long click on the current page opens the overlay that holds the customizations button.
        ws.getChildAt(ws.getCurrentPage()).performLongClick();
        idle();
        launcher.findViewById(R.id.customizations_button).performClick();
        idle();
        // The preference file and key are the same ones settings wrote to.
        assertEquals(PACK, launcher.getSharedPreferences("icon_pack_shared_preferences", 0)
                .getString("current_icon_pack", null));
        assertEquals(PACK_RED, iconColor(launcher, ALPHA_MAIN));
    }
}
