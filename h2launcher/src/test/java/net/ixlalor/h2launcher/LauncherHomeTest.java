/*
 * Each test starts Launcher through Robolectric with the HOME intent, as the system would. Apps
 * are installed through the shadow package manager and folders written to the favorites provider
 * beforehand, so the first load sees them. Touches and back-key events are dispatched to the
 * activity itself, and the tests then check the launcher's state, the text views shown on screen,
 * the activities it started and the stored rows. start, or the quick-page test, sets mController
 * and mLauncher, and the helpers use them. idle drains the model's worker and the main looper with
 * the clock moving on, while waitFor adds real sleeps for work that the app runs on its own
 * threads.
 */
package net.ixlalor.h2launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

/** The home activity's jobs, started with the HOME intent as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class LauncherHomeTest {

    /**
     * Kept plain; tests that need the quick-page extra copy it with new Intent(mHome), so later
     * plain home intents carry no extra.
     */
    private final Intent mHome = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    private ActivityController<Launcher> mController;
    private Launcher mLauncher;

    @Test
    public void aFolderOpensOnTapLaunchesItsAppsAndBackClosesIt() {
        install("com.example.alpha", "Alpha");
        install("com.example.beta", "Beta");
        folderOf("com.example.alpha", "com.example.beta");
        start();
        // Alpha lives only inside the folder, so no visible text "Alpha" may appear on the
        // workspace while the folder is closed.
        assertNull(find(mLauncher.getWorkspace(), "Alpha"));

        // The tap goes to the middle of the folder's shown title, which is where a person would
        // touch the folder.
        tap(shownText("Tools"));
        idle();

        assertEquals(Launcher.State.FOLDERS, mLauncher.getState());
        assertTrue(mLauncher.isFoldersViewVisible());
        // shownText also serves as an assertion: it fails the test if the text isn't visible.
        shownText("Alpha");
        tap(shownText("Beta"));
        // getNextStartedActivity returns the intent the launcher started, so the tap on Beta must
        // have launched that app's package.
        assertEquals("com.example.beta",
                shadowOf(mLauncher).getNextStartedActivity().getComponent().getPackageName());

        pressBack();
        assertEquals(Launcher.State.WORKSPACE, mLauncher.getState());
        assertFalse(mLauncher.isFoldersViewVisible());
        // find skips hidden containers, so null here holds whether the folders view was emptied or
        // only hidden.
        assertNull(find(mLauncher.findViewById(R.id.folders_container), "Beta"));
        shownText("Tools");
    }

    @Test
    public void longPressOnTheHomeScreenEntersOverviewAndBackLeavesIt() {
        start();
        View overview = mLauncher.findViewById(R.id.overview_panel);
        assertFalse(overview.isShown());

        // The long press lands on the empty last row of the default page, where no icon can take
        // the touch.
        longPressOnAnEmptyCell();

        assertEquals(Launcher.State.OVERVIEW, mLauncher.getState());
        assertTrue(overview.isShown());
        View customize = mLauncher.findViewById(R.id.customizations_button);
        View wallpapers = mLauncher.findViewById(R.id.wallpapers_button);
        assertTrue(customize.isShown() && customize.hasOnClickListeners());
        assertTrue(wallpapers.isShown() && wallpapers.hasOnClickListeners());

        pressBack();
        assertEquals(Launcher.State.WORKSPACE, mLauncher.getState());
        assertFalse(overview.isShown());
        // After leaving overview the workspace must be back at full scale exactly, not only close
        // to it.
        assertEquals(1f, mLauncher.getWorkspace().getScaleX(), 0f);
    }

    @Test
    public void quickPageOpensByItsBroadcastAndBySwipeLeftOfTheFirstPageAndBackLeavesIt() {
        // Another app asks for the quick page: the receiver starts the home activity with it.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(QuickPageBroadcastReceiver.OPEN_QUICK_PAGE));
        // Running the main looper delivers the broadcast, and its receiver starts the home
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // The activity is built from the intent that the receiver started, so the test sees
        // whatever extras the receiver added.
        mController = Robolectric.buildActivity(Launcher.class, home).setup();
        mLauncher = mController.get();
        idle();

        Workspace workspace = mLauncher.getWorkspace();
        assertTrue(workspace.hasCustomContent());
        assertTrue(workspace.isOnCustomContent());
        // Back from the quick page lands on page 1, which is the first home page here, since the
        // quick page counts as page 0.
        pressBack();
        assertEquals(1, workspace.getCurrentPage());

        // A swipe to the right brings the page on the left in.
        int[] at = new int[2];
        workspace.getLocationInWindow(at);
        float y = at[1] + workspace.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Eleven events, one down and ten moves, step right by width/12 each from 20 px in; for a
        // 1200 px workspace x goes 20, 120, ... 1020, a swipe of 10/12 of the width toward the
        // page on the left.
        for (int i = 0; i <= 10; i++) {
            touch(down, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE,
                    at[0] + 20 + i * workspace.getWidth() / 12f, y);
        }
        // The lift happens at the last move's point, so the gesture has no extra movement at its
        // end.
        touch(down, MotionEvent.ACTION_UP, at[0] + 20 + 10 * workspace.getWidth() / 12f, y);
        idle();
        assertTrue(workspace.isOnCustomContent());
        pressBack();
        assertEquals(1, workspace.getCurrentPage());
    }

    @Test
    public void homePressedLeavesOverviewAndTheQuickPageUnlessItAsksForTheQuickPage() {
        start();
        Workspace workspace = mLauncher.getWorkspace();
        longPressOnAnEmptyCell();
        assertEquals(Launcher.State.OVERVIEW, mLauncher.getState());

        // A home intent carrying the OPEN_QUICK_PAGE extra is expected to leave overview and show
        // the quick page in one step.
        Intent toQuickPage = new Intent(mHome)
                .putExtra(QuickPageBroadcastReceiver.OPEN_QUICK_PAGE, true);
        mController.newIntent(toQuickPage);
        idle();
        assertEquals(Launcher.State.WORKSPACE, mLauncher.getState());
        assertTrue(workspace.isOnCustomContent());

        // A plain home intent from the quick page returns to page 1.
        mController.newIntent(new Intent(mHome));
        idle();
        assertEquals(1, workspace.getCurrentPage());
        // Back on the home screen itself leaves nothing.
        pressBack();
        assertEquals(1, workspace.getCurrentPage());
        // Back on the plain home screen must not finish the home activity.
        assertFalse(mLauncher.isFinishing());
    }

    @Test
    public void tappingAnAppIconStartsItAndTheQuickPageOffersItAmongTheFrequentApps() {
        install("com.example.alpha", "Alpha");
        start();

        tap(shownText("Alpha"));
        Intent started = shadowOf(mLauncher).getNextStartedActivity();
        assertEquals("com.example.alpha", started.getComponent().getPackageName());
        // A single tap gives the app the top place in the launch stats.
        assertEquals("com.example.alpha", mLauncher.getStats().getMostLaunchedPackages(1).get(0)
                .componentName.getPackageName());

        // The app comes to the front; later the quick page is asked for.
        mController.pause().stop().restart().start().newIntent(new Intent(mHome)
                .putExtra(QuickPageBroadcastReceiver.OPEN_QUICK_PAGE, true)).resume();
        // The quick page fills its frequent apps from the launch stats, which the app handles on
        // its own threads, so idling alone may not be enough.
        waitFor(() -> find(mLauncher.getQuickPageView(), "Alpha") != null);
        tap(shownText("Alpha"));
        started = shadowOf(mLauncher).getNextStartedActivity();
        assertEquals("com.example.alpha", started.getComponent().getPackageName());
        // The launch count is 2 only if both the icon tap and the quick-page tap were counted.
        assertEquals(2, mLauncher.getStats().getMostLaunchedPackages(9).get(0).launchCount);
    }

    @Test
    public void installingAndRemovingAnAppUpdatesTheHomeScreenAndTheAppList() {
        install("com.example.alpha", "Alpha");
        start();
        assertNull(find(mLauncher.getWorkspace(), "Gamma"));

        install("com.example.gamma", "Gamma");
        // Changing the shadow package manager alone tells the launcher nothing; the broadcast is
        // what makes the model reload the package.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.gamma");
        shownText("Gamma");
        assertTrue(appListHas("com.example.gamma"));

        // The package is removed from the shadow before the broadcast, so that when the model
        // looks the package up again it is gone.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .removePackage("com.example.alpha");
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.alpha");
        assertNull(find(mLauncher.getWorkspace(), "Alpha"));
        assertFalse(appListHas("com.example.alpha"));
        shownText("Gamma");
    }

    @Test
    public void removingTheAppsOfAFolderEmptiesItThenRemovesItFromScreenAndStore() {
        install("com.example.alpha", "Alpha");
        install("com.example.beta", "Beta");
        folderOf("com.example.alpha", "com.example.beta");
        start();

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .removePackage("com.example.alpha");
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.alpha");
        // After the first removal the folder still exists and must show only Beta.
        tap(shownText("Tools"));
        idle();
        assertNull(find(mLauncher.findViewById(R.id.folders_container), "Alpha"));
        shownText("Beta");
        pressBack();

        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .removePackage("com.example.beta");
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, "com.example.beta");
        // The store is polled until one row is left, which means the folder row and its app rows
        // have been deleted.
        waitFor(() -> favoritesCount() == 1);
        assertNull(find(mLauncher.getWorkspace(), "Tools"));
        // Only the clock is left.
        assertEquals(1, ((CellLayout) mLauncher.getWorkspace().getChildAt(1))
                .getShortcutsAndWidgets().getChildCount());
        // No com.example package may stay in the model's app list.
        assertFalse(mLauncher.getModel().getAllAppsList().toString().contains("example"));
    }

    @Test
    public void anUpdateDroppingOneOfAnAppsActivitiesRemovesOnlyThatIcon() {
        install("com.example.alpha", "Alpha");
        // A second launcher activity in the same package gives that package two icons.
        ComponentName scan = new ComponentName("com.example.alpha", "com.example.alpha.Scan");
        install(scan, "Scanner");
        start();
        shownText("Scanner");

        // The new version no longer has the Scan activity; the package stays installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeActivity(scan);
        // EXTRA_REPLACING marks this as an update of an installed package; the launcher must drop
        // only the missing activity's icon and keep Alpha.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.fromParts("package", "com.example.alpha", null))
                .putExtra(Intent.EXTRA_REPLACING, true));
        idle();
        assertNull(find(mLauncher.getWorkspace(), "Scanner"));
        shownText("Alpha");
    }

    // ---- Helpers -------------------------------------------------------------------------------

    private void start() {
        // setup takes the activity through create, start and resume; idle then lets the first load
        // finish.
        mController = Robolectric.buildActivity(Launcher.class, mHome).setup();
        mLauncher = mController.get();
        idle();
    }

    private static void install(String pkg, String label) {
        install(new ComponentName(pkg, pkg + ".Main"), label);
    }

    private static void install(ComponentName cn, String label) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // nonLocalizedLabel is the label the icons show, and shownText matches it.
        pm.addActivityIfNotPresent(cn).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // addIntentFilterForActivity declares a checked exception; any failure is turned into a
        // test failure.
        try {
            pm.addIntentFilterForActivity(cn, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The data is a package: URI naming the package, and idle lets the model handle it before the
     * test checks.
     */
    private void packageBroadcast(String action, String pkg) {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(action, Uri.fromParts("package", pkg, null)));
        idle();
    }

    private boolean appListHas(String pkg) {
        for (AppInfo app : mLauncher.getModel().getAllAppsList()) {
            if (pkg.equals(app.componentName.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /** A folder "Tools" with the apps that the user made earlier, as the provider keeps it. */
    private static void folderOf(String... packages) {
        // The folder row goes in first, because its new id, taken from the returned URI's last
        // segment, is the container of the app rows.
        Uri folder = RuntimeEnvironment.getApplication().getContentResolver().insert(
                LauncherSettings.Favorites.CONTENT_URI, folderRow("Tools"));
        long folderId = Long.parseLong(folder.getLastPathSegment());
        // The apps' ranks follow the argument order, so the first package is ranked 0.
        for (int i = 0; i < packages.length; i++) {
            insert(appRow(packages[i], folderId, i));
        }
    }

    /**
     * Counts every favorites row, whatever its container.
     */
    private static int favoritesCount() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                LauncherSettings.Favorites.CONTENT_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * A desktop folder on screen 0 at cell (0, 4), one cell in size.
     */
    private static ContentValues folderRow(String title) {
        ContentValues v = new ContentValues();
        v.put(LauncherSettings.Favorites.ITEM_TYPE, LauncherSettings.Favorites.ITEM_TYPE_FOLDER);
        v.put(LauncherSettings.Favorites.TITLE, title);
        v.put(LauncherSettings.Favorites.CONTAINER, LauncherSettings.Favorites.CONTAINER_DESKTOP);
        v.put(LauncherSettings.Favorites.SCREEN, 0);
        v.put(LauncherSettings.Favorites.CELLX, 0);
        v.put(LauncherSettings.Favorites.CELLY, 4);
        v.put(LauncherSettings.Favorites.SPANX, 1);
        v.put(LauncherSettings.Favorites.SPANY, 1);
        return v;
    }

    /**
     * Only the container and the rank place the app; no cell is given for it inside the folder.
     */
    private static ContentValues appRow(String pkg, long container, int rank) {
        ContentValues v = new ContentValues();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(pkg, pkg + ".Main"));
        v.put(LauncherSettings.Favorites.ITEM_TYPE,
                LauncherSettings.Favorites.ITEM_TYPE_APPLICATION);
        v.put(LauncherSettings.Favorites.INTENT, intent.toUri(0));
        v.put(LauncherSettings.Favorites.CONTAINER, container);
        v.put(LauncherSettings.Favorites.RANK, rank);
        return v;
    }

    private static void insert(ContentValues values) {
        RuntimeEnvironment.getApplication().getContentResolver().insert(
                LauncherSettings.Favorites.CONTENT_URI, values);
    }

    /**
     * Dispatched to the activity, so the window's own touch handling runs; the event is recycled
     * after use, and 10 ms pass before the next one.
     */
    private void touch(long downTime, int action, float x, float y) {
        MotionEvent ev = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        mLauncher.dispatchTouchEvent(ev);
        ev.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** A finger held on the empty last row of the first page. */
    private void longPressOnAnEmptyCell() {
        // The default page is the one the home screen shows at start.
        CellLayout page = (CellLayout) mLauncher.getWorkspace()
                .getChildAt(mLauncher.getWorkspace().getDefaultPage());
        int[] at = new int[2];
        page.getLocationInWindow(at);
        float x = at[0] + page.getWidth() / 2f;
        // Cell height is the children's height divided by the row count, for example 1000 / 5 =
        // 200; y is then half a cell above the page's bottom, in the last row.
        float cellHeight = page.getShortcutsAndWidgets().getHeight() / (float) page.getCountY();
        float y = at[1] + page.getHeight() - cellHeight / 2f;
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        // The clock moves 200 ms past the long-press timeout before the lift, so the press counts
        // as long.
        shadowOf(Looper.getMainLooper()).idleFor(
                Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        touch(down, MotionEvent.ACTION_UP, x, y);
        idle();
    }

    /** A finger tap in the middle of the view. */
    private void tap(View v) {
        int[] at = new int[2];
        v.getLocationInWindow(at);
        // Down and up at the view's centre, 10 ms apart, well within the long-press timeout.
        float x = at[0] + v.getWidth() / 2f;
        float y = at[1] + v.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        touch(down, MotionEvent.ACTION_UP, x, y);
    }

    private void pressBack() {
        // Both the down and the up events are sent, because a back key needs the whole press.
        mLauncher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        mLauncher.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The text view on the screen that shows the given text. */
    private TextView shownText(String text) {
        // The search starts at the decor view, so it covers the whole window: workspace, folders
        // view and quick page.
        TextView v = find(mLauncher.getWindow().getDecorView(), text);
        assertNotNull("the screen doesn't show " + text, v);
        return v;
    }

    /** A text view under the root that shows the text on the screen. */
    private static TextView find(View root, String text) {
        // A subtree that isn't VISIBLE is skipped whole, so nothing inside a hidden container is
        // found.
        if (root == null || root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Matching text is not enough: the view must be shown and have a visible rectangle on
        // screen, so views that are clipped away or hidden by a parent don't count.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())
                && root.isShown() && root.getGlobalVisibleRect(new Rect())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets the model's loader, the main thread and its animations run. */
    private static void idle() {
        // Three rounds, each moving the main clock on by one second, so work that the loader posts
        // to the main thread, and back again, can finish.
        for (int i = 0; i < 3; i++) {
            shadowOf(LauncherModel.getWorkerLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** For work the app hands to its own background threads (the launch stats' file). */
    private static void waitFor(BooleanSupplier condition) {
        // Up to 600 rounds of idle plus a 10 ms real sleep; the final assert fails the test if the
        // condition never holds.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
