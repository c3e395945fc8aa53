/*
 * Robolectric tests of the launcher's global search, opened by dragging down on the home page.
 * setUp registers three launchable apps with the shadow package manager and a fake contacts
 * provider. seedHistory can add a history database file, which the launcher reads at start.
 * Helpers drive the UI the way a device would: touch events, committed text, menu rows and back
 * key events. The helper shown reads back the visible texts. idle pumps the model's worker looper,
 * waits for TaskWorker, then advances the main looper, four times, so that loads, searches and
 * database writes posted between threads all finish before an assertion.
 */
package net.ixlalor.h2launcher.globalsearch;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.ixlalor.h2launcher.AppInfo;
import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.LauncherAppState;
import net.ixlalor.h2launcher.LauncherModel;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.inputmethod.T9.T9Panel;
import net.ixlalor.h2launcher.util.TaskWorker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class GlobalSearchTest {

    /** The device's contacts: the search reads _id, display_name and photo_thumb_uri. */
    public static class Contacts extends ContentProvider {
        /**
         * Each row holds the _id and display_name values; no photo value is given, so that column
         * stays null when it is requested.
         */
        static final Object[][] ROWS = {{7L, "Alice Green"}, {8L, "Bob Stone"}};

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection,
                String[] args, String order) {
            // The cursor uses the caller's projection, and RowBuilder.add ignores a column name
            // not in it, so any projection gets its requested columns in its own order.
            MatrixCursor c = new MatrixCursor(projection);
            // The uri, selection and sort order are ignored, so every query returns both contacts.
            // A history row whose id is not 7 or 8 therefore has no matching contact.
            for (Object[] row : ROWS) {
                MatrixCursor.RowBuilder b = c.newRow();
                b.add(ContactsContract.Contacts._ID, row[0]);
                b.add(ContactsContract.Contacts.DISPLAY_NAME, row[1]);
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        install("com.example.mail", "Mail");
        install("com.example.maps", "Maps");
        // This label is Chinese text, so the T9 test can find an app by the pinyin spelling of its
        // name instead of by Latin letters.
        install("com.example.chat", "天气");
        // The provider is registered under the real contacts authority, so the launcher's queries
        // of ContactsContract URIs reach this class.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    private void install(String pkg, String label) throws Exception {
        ShadowPackageManager spm = shadowOf(mApp.getPackageManager());
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.enabled = true;
        ActivityInfo ai = new ActivityInfo();
        ai.packageName = pkg;
        ai.name = pkg + ".Main";
        // A nonLocalizedLabel is returned as is by loadLabel, so the launcher shows exactly the
        // string given here.
        ai.nonLocalizedLabel = label;
        ai.applicationInfo = pi.applicationInfo;
        ai.exported = true;
        ai.enabled = true;
        // The package is installed first and the activity added after, so the activity belongs to
        // an existing package that a later removePackage can take away along with it.
        spm.installPackage(pi);
        spm.addOrUpdateActivity(ai);
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        // The MAIN/LAUNCHER filter is what makes the activity appear in the launcher's list of
        // apps and thus in search.
        spm.addIntentFilterForActivity(new ComponentName(pkg, ai.name), f);
    }

    private Launcher start() {
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        Launcher l = Robolectric.buildActivity(Launcher.class, home).setup().get();
        idle();
        return l;
    }

    private static void idle() {
        // Four rounds let a chain of hops finish: work on the model worker posts to TaskWorker,
        // which posts back to the main thread, which may post again.
        for (int i = 0; i < 4; i++) {
            shadowOf(LauncherModel.getWorkerLooper()).idle();
            waitTaskWorker();
            // 600 ms of simulated time per round lets short animations and delayed posts on the
            // main thread run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
    }

    private static void waitTaskWorker() {
        final CountDownLatch done = new CountDownLatch(1);
        // The latch is counted down only when TaskWorker reaches this task, so a successful wait
        // means the tasks ahead of it have been taken.
        TaskWorker.get().post(done::countDown);
        try {
            // If the worker does not reach the task within 10 s of real time, the test fails here
            // instead of hanging.
            assertTrue(done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A finger dragged down across the middle of the current home page. */
    private static void swipeDown(Launcher l) {
        View w = l.getWorkspace();
        int[] loc = new int[2];
        w.getLocationOnScreen(loc);
        float x = loc[0] + w.getWidth() / 2f;
        // The drag starts a third of the way down, so the 200 px move stays on the workspace
        // instead of starting at the top edge.
        float y = loc[1] + w.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        View root = l.getWindow().getDecorView();
        // Events go to the decor view, not the workspace, so the launcher's touch interception
        // between its views decides what the gesture does, as on a device.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + 40, 0));
        // The down event and the final move are 200 px apart over 40 ms, which is meant to count
        // as a deliberate downward swipe.
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x, y + 200, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x, y + 200, 0));
        idle();
    }

    /** Search history left by an earlier session: Mail and the contact Alice Green. */
    private void seedHistory() {
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                mApp.getDatabasePath("search_history.db"), null);
        // The tables and columns follow what the launcher's search history reads. Seeding them
        // before start() makes the history already present on the first load.
        db.execSQL("CREATE TABLE global_search_apps (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " component_name CHAR, package_name CHAR, launch_count INTEGER,"
                + " history_time INTEGER)");
        db.execSQL("CREATE TABLE global_search_contacts (_id INTEGER, display_name CHAR,"
                + " photo_thumbnail_uri CHAR, launch_count INTEGER, history_time INTEGER)");
        // The component name is in flattened package/class form and matches the Mail activity made
        // in setUp, so this row resolves to an installed app.
        db.execSQL("INSERT INTO global_search_apps (component_name, package_name, launch_count,"
                + " history_time) VALUES ('com.example.mail/com.example.mail.Main',"
                + " 'com.example.mail', 2, 1000)");
        db.execSQL("INSERT INTO global_search_contacts VALUES (7, 'Alice Green', NULL, 1, 1000)");
        // A user_version of 1 makes a helper that opens at version 1 find the schema already made,
        // so it opens the file instead of creating the tables afresh.
        db.setVersion(1);
        db.close();
    }

    private long rows(String table) {
        // The file is opened read-only and closed in finally, so counting rows neither holds a
        // handle nor changes the database the launcher uses.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                mApp.getDatabasePath("search_history.db").getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.queryNumEntries(db, table);
        } finally {
            db.close();
        }
    }

    /** Texts of the text views under v that are on screen. */
    private static List<String> shown(View v) {
        List<String> out = new ArrayList<>();
        // A view that is not shown hides its whole subtree, so nothing below it is collected; the
        // order of the list follows a depth-first walk.
        if (!v.isShown()) {
            return out;
        }
        if (v instanceof TextView) {
            // Empty texts are kept, so blank text views appear as "" entries, as the history
            // assertion near the end expects.
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                out.addAll(shown(((ViewGroup) v).getChildAt(i)));
            }
        }
        return out;
    }

    private static List<String> results(Launcher l) {
        return shown(l.findViewById(R.id.search_result_container));
    }

    /** Taps the result cell that shows the text. */
    private static void tapResult(Launcher l, String text) {
        ViewGroup list = l.findViewById(R.id.search_result_container);
        for (int i = 0; i < list.getChildCount(); i++) {
            // Only direct children of the container are matched, so a row is tapped as a whole
            // cell even when its text sits in a nested view.
            if (shown(list.getChildAt(i)).contains(text)) {
                list.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        fail(text + " not in " + shown(list));
    }

    /** Text committed by the soft keyboard. */
    private static void type(Launcher l, String text) {
        EditText field = l.findViewById(R.id.search_input_text_field);
        // Committing through an InputConnection imitates a soft keyboard, so the field's text
        // watchers fire as they would for typed input; the value 1 puts the cursor after the new
        // text.
        field.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        idle();
    }

    private static void clearQuery(Launcher l) {
        ((EditText) l.findViewById(R.id.search_input_text_field)).setText("");
        idle();
    }

    /** Opens the search menu and taps the row with the text. */
    private void chooseMenu(Launcher l, int textId) {
        l.findViewById(R.id.search_input_text_menu).performClick();
        idle();
        // The menu is a ListPopupWindow, and the shadow application records the latest one shown,
        // so the rows can be read back from its list view.
        ListPopupWindow popup = shadowOf(mApp).getLatestListPopupWindow();
        ListView list = popup.getListView();
        String text = mApp.getString(textId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is compared with the resolved string, so a menu row built from a
            // different string would not match and the test fails.
            if (text.equals(list.getAdapter().getItem(i))) {
                // performItemClick needs a row view, so one is made from the adapter; the position
                // is passed as the id as well.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        fail(text + " not in the menu");
    }

    /** Back as the window delivers it: first before the input method, then to the activity. */
    private static void pressBack(Launcher l) {
        View decor = l.getWindow().getDecorView();
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent e = new KeyEvent(action, KeyEvent.KEYCODE_BACK);
            // A view that uses back in the pre-IME pass, such as the search field closing its
            // keyboard or search, stops the event there. Only if it returns false does the normal
            // dispatch reach the activity. Both the down and the up events follow this rule.
            if (!decor.dispatchKeyEventPreIme(e)) {
                decor.dispatchKeyEvent(e);
            }
        }
        idle();
    }

    private static boolean searchShown(Launcher l) {
        View v = l.findViewById(R.id.global_search_view);
        // The view can exist while hidden, so visibility and the launcher's SEARCH state are both
        // required.
        return v != null && v.isShown() && l.getState() == Launcher.State.SEARCH;
    }

    @Test
    public void swipeDownOpensSearchWithHistoryAndAsksForContactsOnlyOnce() {
        seedHistory();
        Launcher l = start();
        swipeDown(l);
        assertTrue(searchShown(l));
        // Opening search is expected to ask for READ_CONTACTS right away, with the controller's
        // own request code.
        ShadowActivity.PermissionsRequest asked = shadowOf(l).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS},
                asked.requestedPermissions);
        assertEquals(GlobalSearchController.PERMISSIONS_REQUEST, asked.requestCode);
        assertTrue(shown(l.findViewById(R.id.search_history_grid_view)).contains("Mail"));

        pressBack(l);
        assertFalse(searchShown(l));
        swipeDown(l);
        // The same request object means no new permission request was made on the second opening,
        // even though the permission was still not granted.
        assertSame(asked, shadowOf(l).getLastRequestedPermission());

        // The person allows it: the contacts load and the contact history shows.
        pressBack(l);
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The shadow does not call back by itself, so the result is delivered by hand after the
        // grant, as the system would once the person allows it.
        l.onRequestPermissionsResult(GlobalSearchController.PERMISSIONS_REQUEST,
                new String[] {Manifest.permission.READ_CONTACTS},
                new int[] {PackageManager.PERMISSION_GRANTED});
        swipeDown(l);
        assertTrue(shown(l.findViewById(R.id.contacts_history_result_grid_view))
                .contains("Alice"));
    }

    @Test
    public void keypadDigitsFindAppByPinyinAndTheChoiceIsStored() {
        Launcher l = start();
        swipeDown(l);
        chooseMenu(l, R.string.quick_search_input_method);
        // Choosing the keypad input method stores 1 under this key, and the next opening reads it
        // to show the T9 panel.
        assertEquals(1, mApp.getSharedPreferences("search_input_setting", 0)
                .getInt("search_input", 0));
        pressBack(l);
        swipeDown(l);
        View keypad = l.findViewById(R.id.t9_panel);
        assertTrue(keypad.isShown());
        // On a phone keypad the digits 8, 4, 2, 6 and 7 carry the letters t, i, a, n and q. These
        // spell the start of the pinyin "tianqi", so the Chinese-labelled app matches and Mail,
        // whose first letter is m on 6, does not.
        for (T9Panel.Digit d : new T9Panel.Digit[] {
                T9Panel.Digit.EIGHT, T9Panel.Digit.FOUR, T9Panel.Digit.TWO, T9Panel.Digit.SIX,
                T9Panel.Digit.SEVEN}) {
            keypad.findViewWithTag(d).performClick();
        }
        idle();
        assertTrue(results(l).contains("天气"));
        assertFalse(results(l).contains("Mail"));
    }

    @Test
    public void launchingResultsRecordsHistoryThatSurvivesRestart() {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActivityController<Launcher> c = Robolectric.buildActivity(Launcher.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)).setup();
        Launcher l = c.get();
        idle();
        swipeDown(l);
        type(l, "ai");
        tapResult(l, "Mail");
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Main");
        // Tapping an app result starts its component directly and closes search.
        assertEquals(mail, shadowOf(mApp).getNextStartedActivity().getComponent());
        assertFalse(searchShown(l));
        // One launch makes one row in the apps history table, since setUp seeded none for this
        // test.
        assertEquals(1, rows("global_search_apps"));
        // The launch is counted in the launcher's own stats as well as in the search history.
        assertEquals(mail, l.getStats().getMostLaunchedPackages(1).get(0).componentName);

        swipeDown(l);
        type(l, "ai");
        tapResult(l, "Alice");
        Intent contact = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, contact.getAction());
        // The contact's URI is built from its _id, 7 in the provider's rows, not from its name.
        assertEquals(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7"),
                contact.getData());
        assertEquals(1, rows("global_search_contacts"));

        // The activity is destroyed before a new launcher starts, so the history shown next must
        // come from the database file, not from memory.
        c.pause().stop().destroy();
        l = start();
        swipeDown(l);
        assertTrue(shown(l.findViewById(R.id.search_history_grid_view)).contains("Mail"));
        assertTrue(shown(l.findViewById(R.id.contacts_history_result_grid_view))
                .contains("Alice"));
    }

    @Test
    public void searchOnlineOpensBrowserWithEncodedQuery() {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CONTACTS);
        Launcher l = start();
        swipeDown(l);
        type(l, "a b&c");
        l.findViewById(R.id.search_online_button).performClick();
        Intent web = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The query must be percent-encoded, with the space as %20 rather than "+" and the
        // ampersand as %26, so it cannot split into another parameter; the next line checks it
        // decodes back to the typed text.
        assertTrue(web.getDataString(), web.getDataString().endsWith("word=a%20b%26c"));
        assertEquals("a b&c", web.getData().getQueryParameter("word"));
    }

    @Test
    public void clearHistoryFromMenuEmptiesBoth() {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CONTACTS);
        seedHistory();
        Launcher l = start();
        swipeDown(l);
        chooseMenu(l, R.string.search_clear_history);
        // Clear history asks for confirmation first, and nothing is deleted until the dialog's
        // positive button is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        idle();
        assertEquals(0, rows("global_search_apps"));
        assertEquals(0, rows("global_search_contacts"));
        // Nothing under the history container is visible afterwards, not even headers or blank
        // cells.
        assertEquals(Arrays.asList(), shown(l.findViewById(R.id.search_history_container)));
    }

    @Test
    public void installingAndRemovingAppsUpdatesSearch() throws Exception {
        Launcher l = start();
        swipeDown(l);

        install("com.example.notes", "Notes");
        // The package-added broadcast is what tells the launcher to add the new app; installing in
        // the shadow package manager alone sends none.
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED,
                Uri.parse("package:com.example.notes")));
        idle();
        type(l, "nts");
        assertTrue(results(l).contains("Notes"));
        int inModel = 0;
        for (AppInfo app : LauncherAppState.getInstance().getModel().getAllAppsList()) {
            inModel += "Notes".contentEquals(app.title) ? 1 : 0;
        }
        // Exactly one Notes entry in the model shows the added app was not counted twice.
        assertEquals(1, inModel);
        clearQuery(l);

        // Mail goes while search stays open; "ma" then matches Maps alone.
        shadowOf(mApp.getPackageManager()).removePackage("com.example.mail");
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:com.example.mail")));
        idle();
        assertTrue(searchShown(l));
        type(l, "ma");
        List<String> shown = results(l);
        assertTrue(shown.contains("Maps"));
        assertFalse(shown.contains("Mail"));
        // After the removal, "ma" must still match Maps but no longer Mail, and the
        // Chinese-labelled app must not match at all.
        assertFalse(shown.contains("天气"));
    }

    @Test
    public void historyForgetsRemovedAppsAndDeletedContacts() {
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CONTACTS);
        seedHistory();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                mApp.getDatabasePath("search_history.db").getPath(), null, 0);
        // Contact 9 is not among the provider's rows, so this history entry points to a contact
        // that no longer exists.
        db.execSQL("INSERT INTO global_search_contacts VALUES (9, 'Carol Gone', NULL, 1, 900)");
        db.close();
        Launcher l = start();

        shadowOf(mApp.getPackageManager()).removePackage("com.example.mail");
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED,
                Uri.parse("package:com.example.mail")));
        idle();
        swipeDown(l);
        // The removed Mail app's history row is deleted, leaving the apps table empty.
        assertEquals(0, rows("global_search_apps"));
        // Only Alice stays, since contact 9 was not returned by the provider and its row was
        // removed.
        assertEquals(1, rows("global_search_contacts"));
        assertEquals(Arrays.asList(mApp.getString(R.string.search_history_contacts),
                "Alice", "", "", "", ""), shown(l.findViewById(R.id.search_history_container)));
    }

    @Test
    public void backClosesSearchInBothInputModes() {
        Launcher l = start();
        swipeDown(l);
        pressBack(l);
        assertFalse(searchShown(l));

        swipeDown(l);
        // The keypad mode is chosen while search is open, so the second back is sent with the T9
        // panel showing instead of the soft keyboard.
        chooseMenu(l, R.string.quick_search_input_method);
        pressBack(l);
        assertFalse(searchShown(l));
        // Back must take the launcher all the way to the workspace state, not to some other state.
        assertEquals(Launcher.State.WORKSPACE, l.getState());
    }
}
