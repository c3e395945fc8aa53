package net.ixlalor.h2launcher.iconrearrangement;

import static net.ixlalor.h2launcher.FoldersTestSupport.app;
import static net.ixlalor.h2launcher.FoldersTestSupport.drag;
import static net.ixlalor.h2launcher.FoldersTestSupport.folderIcon;
import static net.ixlalor.h2launcher.FoldersTestSupport.installApps;
import static net.ixlalor.h2launcher.FoldersTestSupport.restartLauncher;
import static net.ixlalor.h2launcher.FoldersTestSupport.row;
import static net.ixlalor.h2launcher.FoldersTestSupport.screens;
import static net.ixlalor.h2launcher.FoldersTestSupport.settle;
import static net.ixlalor.h2launcher.FoldersTestSupport.startLauncher;
import static net.ixlalor.h2launcher.FoldersTestSupport.storeFolder;
import static net.ixlalor.h2launcher.FoldersTestSupport.viewOf;
import static net.ixlalor.h2launcher.FoldersTestSupport.viewsTagged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.ixlalor.h2launcher.CellLayout;
import net.ixlalor.h2launcher.FolderIcon;
import net.ixlalor.h2launcher.FolderInfo;
import net.ixlalor.h2launcher.FoldersTestSupport.Row;
import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.LauncherSettings;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.ShortcutInfo;
import net.ixlalor.h2launcher.Workspace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/** Icon rearrangement, entered from overview on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class IconRearrangementTest {

    private static final long PANEL = LauncherSettings.Favorites.CONTAINER_ICON_REARRANGEMENT;
    private static final long DESKTOP = LauncherSettings.Favorites.CONTAINER_DESKTOP;

    /** A long press on the home screen opens overview; its button starts the mode. */
    private static void enterRearrangement(Launcher launcher) {
        launcher.getWorkspace().performLongClick();
        settle();
        launcher.findViewById(R.id.icon_rearrangement_button).performClick();
        settle();
        assertTrue(launcher.isIconRearrangementMode());
    }

    private static View panelList(Launcher launcher) {
        return launcher.findViewById(R.id.icon_rearrangement_list_view);
    }

    private static boolean panelShows(Launcher launcher, ComponentName cn) {
        View icon = viewOf(panelList(launcher), cn);
        return icon != null && icon.isShown();
    }

    /** Taps the app's icon inside root and lets the launcher settle. */
    private static void clickIcon(View root, ComponentName cn) {
        viewOf(root, cn).performClick();
        settle();
    }

    /** Lets count frames (16 ms each) pass on the main thread. */
    private static void passFrames(int count) {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    private static CellLayout currentPage(Launcher launcher) {
        Workspace workspace = launcher.getWorkspace();
        return (CellLayout) workspace.getChildAt(workspace.getCurrentPage());
    }

    private static void assertCell(View icon, int cellX, int cellY) {
        CellLayout.LayoutParams lp = (CellLayout.LayoutParams) icon.getLayoutParams();
        assertEquals(cellX + "," + cellY, lp.cellX + "," + lp.cellY);
    }

    private static List<ComponentName> folderApps(FolderIcon icon) {
        List<ComponentName> out = new ArrayList<>();
        for (ShortcutInfo info : icon.getFolderInfo().contents) {
            out.add(info.getIntent().getComponent());
        }
        return out;
    }

    /**
     * Entering adds an empty screen and shows the panel; home-screen icons tapped go to the panel,
     * a panel icon tapped goes to the first free cell of the page, and leaving puts the rest back
     * and drops the extra screen. The new places are kept over a restart.
     */
    @Test
    public void iconsMoveThroughPanelAndKeepTheirNewPlaces() throws Exception {
        installApps(3);
        ActivityController<Launcher> controller = startLauncher();
        Launcher launcher = controller.get();
        Workspace workspace = launcher.getWorkspace();
        int pages = workspace.getChildCount();
        List<Long> storedScreens = screens();
        Row was0 = row(app(0));
        Row was1 = row(app(1));

        enterRearrangement(launcher);
        assertEquals(pages + 1, workspace.getChildCount());
        CellLayout extra = (CellLayout) workspace.getChildAt(pages);
        assertEquals(0, extra.getShortcutsAndWidgets().getChildCount());
        View panel = launcher.findViewById(R.id.icon_rearrangement_content_layout);
        assertTrue(panel.isShown());
        assertEquals(1f, panel.getAlpha(), 0.01f);

        clickIcon(currentPage(launcher), app(0));
        clickIcon(currentPage(launcher), app(1));
        assertNull(viewOf(workspace, app(0)));
        assertNull(viewOf(workspace, app(1)));
        assertTrue(panelShows(launcher, app(0)));
        assertTrue(panelShows(launcher, app(1)));
        assertEquals(PANEL, row(app(0)).container);
        assertEquals(PANEL, row(app(1)).container);

        // App 1 goes to the first free cell of the page: the one app 0 left.
        clickIcon(panelList(launcher), app(1));
        assertFalse(panelShows(launcher, app(1)));
        assertCell(viewOf(currentPage(launcher), app(1)), was0.cellX, was0.cellY);
        Row now1 = row(app(1));
        assertEquals(DESKTOP, now1.container);
        assertEquals(was0.screen, now1.screen);
        assertEquals(was0.cellX + "," + was0.cellY, now1.cellX + "," + now1.cellY);

        // Leaving: app 0's cell is taken, so it goes to the first free cell of the last real page.
        launcher.onBackPressed();
        settle();
        assertFalse(launcher.isIconRearrangementMode());
        assertEquals(pages, workspace.getChildCount());
        assertEquals(storedScreens, screens());
        assertCell(viewOf(currentPage(launcher), app(0)), was1.cellX, was1.cellY);
        Row now0 = row(app(0));
        assertEquals(DESKTOP, now0.container);
        assertEquals(was1.cellX + "," + was1.cellY, now0.cellX + "," + now0.cellY);

        launcher = restartLauncher(controller).get();
        assertCell(viewOf(currentPage(launcher), app(0)), was1.cellX, was1.cellY);
        assertCell(viewOf(currentPage(launcher), app(1)), was0.cellX, was0.cellY);
        assertEquals(pages, launcher.getWorkspace().getChildCount());
    }

    /** The folder button makes one folder of the panel's icons, stored and kept over a restart. */
    @Test
    public void folderButtonMakesFolderOfPanelIcons() throws Exception {
        installApps(3);
        ActivityController<Launcher> controller = startLauncher();
        Launcher launcher = controller.get();
        enterRearrangement(launcher);
        for (int i = 0; i < 3; i++) {
            clickIcon(currentPage(launcher), app(i));
        }

        IconRearrangementPanel panel = launcher.findViewById(R.id.icon_rearrangement_content_layout);
        panel.getFolderButton().performClick();
        settle();
        List<View> folders = viewsTagged(currentPage(launcher), FolderInfo.class);
        assertEquals(1, folders.size());
        FolderIcon icon = (FolderIcon) folders.get(0);
        List<ComponentName> expected = List.of(app(0), app(1), app(2));
        assertEquals(expected, folderApps(icon));
        for (int i = 0; i < 3; i++) {
            assertFalse(panelShows(launcher, app(i)));
        }
        long folderId = icon.getFolderInfo().id;
        assertEquals(DESKTOP, row(folderId).container);
        for (int i = 0; i < 3; i++) {
            assertEquals(folderId, row(app(i)).container);
            assertEquals(i, row(app(i)).rank);
        }

        launcher.onBackPressed();
        settle();
        launcher = restartLauncher(controller).get();
        assertEquals(expected, folderApps(folderIcon(launcher, folderId)));
    }

    /**
     * With a folder open, its icons go to the panel and panel icons go into it; back first closes
     * the folder, and leaving puts the folder's leftover back in it. The order is kept over a
     * restart.
     */
    @Test
    public void iconsMoveBetweenOpenFolderAndPanel() throws Exception {
        installApps(3);
        long folderId = storeFolder("Tools", 3, 4, 0, 1, 2);
        ActivityController<Launcher> controller = startLauncher();
        Launcher launcher = controller.get();
        enterRearrangement(launcher);
        folderIcon(launcher, folderId).performClick();
        settle();
        assertTrue(launcher.isFoldersViewVisible());
        View foldersView = launcher.findViewById(R.id.folders_container);

        clickIcon(foldersView, app(0));
        assertNull(viewOf(foldersView, app(0)));
        assertTrue(panelShows(launcher, app(0)));
        assertEquals(PANEL, row(app(0)).container);

        clickIcon(panelList(launcher), app(0));
        assertNotNull(viewOf(foldersView, app(0)));
        assertFalse(panelShows(launcher, app(0)));
        assertEquals(folderId, row(app(0)).container);

        clickIcon(foldersView, app(1));
        assertEquals(PANEL, row(app(1)).container);

        launcher.onBackPressed();
        settle();
        assertFalse(launcher.isFoldersViewVisible());
        assertTrue(launcher.isIconRearrangementMode());

        launcher.onBackPressed();
        settle();
        assertFalse(launcher.isIconRearrangementMode());
        List<ComponentName> expected = List.of(app(2), app(0), app(1));
        assertEquals(expected, folderApps(folderIcon(launcher, folderId)));
        assertEquals(folderId, row(app(1)).container);

        launcher = restartLauncher(controller).get();
        assertEquals(expected, folderApps(folderIcon(launcher, folderId)));
    }

    /**
     * A folder whose last icon goes to the panel closes and is deleted; on leaving, its icons
     * can't go back to it and land on the home screen.
     */
    @Test
    public void folderEmptiedIntoPanelIsDeletedAndItsIconsReturnToHomeScreen() throws Exception {
        installApps(2);
        long folderId = storeFolder("Tools", 3, 4, 0, 1);
        Launcher launcher = startLauncher().get();
        enterRearrangement(launcher);
        folderIcon(launcher, folderId).performClick();
        settle();
        View foldersView = launcher.findViewById(R.id.folders_container);
        clickIcon(foldersView, app(0));
        clickIcon(foldersView, app(1));

        assertFalse(launcher.isFoldersViewVisible());
        assertTrue(launcher.isIconRearrangementMode());
        assertNull(folderIcon(launcher, folderId));
        assertNull(row(folderId));

        launcher.onBackPressed();
        settle();
        for (int i = 0; i < 2; i++) {
            assertNotNull(viewOf(currentPage(launcher), app(i)));
            assertEquals(DESKTOP, row(app(i)).container);
        }
    }

    /** Icons still in the panel when the launcher stops are back on the home screen next start. */
    @Test
    public void panelIconsLeftAtStopReturnToHomeScreenOnRestart() throws Exception {
        installApps(2);
        ActivityController<Launcher> controller = startLauncher();
        Launcher launcher = controller.get();
        enterRearrangement(launcher);
        clickIcon(currentPage(launcher), app(0));
        assertEquals(PANEL, row(app(0)).container);

        launcher = restartLauncher(controller).get();
        assertFalse(launcher.isIconRearrangementMode());
        View icon = viewOf(launcher.getWorkspace(), app(0));
        assertNotNull(icon);
        Row stored = row(app(0));
        assertEquals(DESKTOP, stored.container);
        assertCell(icon, stored.cellX, stored.cellY);
    }

    /**
     * Pages can be swiped in the mode. An icon put on the extra empty screen keeps that screen
     * (another empty one is added while the mode lasts, and dropped on leaving).
     */
    @Test
    public void iconDroppedOnSwipedToExtraScreenKeepsThatScreen() throws Exception {
        installApps(2);
        ActivityController<Launcher> controller = startLauncher();
        Launcher launcher = controller.get();
        Workspace workspace = launcher.getWorkspace();
        int pages = workspace.getChildCount();
        List<Long> storedScreens = screens();
        enterRearrangement(launcher);
        clickIcon(currentPage(launcher), app(0));

        drag(workspace, workspace.getWidth() * 0.8f, workspace.getHeight() / 2f,
                -workspace.getWidth() * 0.6f, 0, 10);
        assertEquals(pages, workspace.getCurrentPage());
        clickIcon(panelList(launcher), app(0));
        assertNotNull(viewOf(currentPage(launcher), app(0)));
        assertEquals(pages + 2, workspace.getChildCount());

        launcher.onBackPressed();
        settle();
        assertEquals(pages + 1, workspace.getChildCount());
        CellLayout page = (CellLayout) workspace.getChildAt(pages);
        assertNotNull(viewOf(page, app(0)));
        assertEquals(workspace.getIdForScreen(page), row(app(0)).screen);
        List<Long> expectedScreens = new ArrayList<>(storedScreens);
        expectedScreens.add(workspace.getIdForScreen(page));
        assertEquals(expectedScreens, screens());
    }

    /**
     * Two panel icons tapped into the open folder one after the other, and back pressed while
     * both still fade in (400 ms): the folder closes and keeps both.
     */
    @Test
    public void folderClosedWhileTwoDroppedIconsFadeInKeepsBoth() throws Exception {
        installApps(4);
        long folderId = storeFolder("Tools", 3, 4, 2, 3);
        Launcher launcher = startLauncher().get();
        enterRearrangement(launcher);
        clickIcon(currentPage(launcher), app(0));
        clickIcon(currentPage(launcher), app(1));
        folderIcon(launcher, folderId).performClick();
        settle();

        // Time passes frame by frame only as the test lets it, so the 400 ms fades last that long.
        ShadowChoreographer.setPaused(true);
        viewOf(panelList(launcher), app(0)).performClick();
        passFrames(3);
        viewOf(panelList(launcher), app(1)).performClick();
        passFrames(6);
        launcher.onBackPressed();
        settle();

        assertFalse(launcher.isFoldersViewVisible());
        assertEquals(List.of(app(2), app(3), app(0), app(1)),
                folderApps(folderIcon(launcher, folderId)));
        assertEquals(folderId, row(app(1)).container);
    }
}
