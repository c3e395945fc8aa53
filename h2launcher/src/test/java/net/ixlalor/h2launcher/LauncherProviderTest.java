/*
 * Checks that the launcher's content provider fills a new database with a default workspace,
 * upgrades databases left by earlier schema versions, and replaces one too old to upgrade. Each
 * test first sets up its starting state: installed apps through Robolectric's shadow package
 * manager, or an old database file written with oldDatabase and closed. It then reads back only
 * through the content resolver, so every expectation is about what the provider made of that file.
 * The query helper orders by _id unless told otherwise, which keeps cursor positions in the
 * assertions stable.
 */
package net.ixlalor.h2launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The launcher database, read through its content provider. */
@RunWith(RobolectricTestRunner.class)
public class LauncherProviderTest {
    /**
     * Columns of the old favorites table; oldDatabase adds appWidgetProvider, modified, restored
     * and profileId after them for every version used here.
     */
    private static final String FAVORITES_V12_COLUMNS = "_id INTEGER PRIMARY KEY, title TEXT,"
            + " intent TEXT, container INTEGER, screen INTEGER, cellX INTEGER, cellY INTEGER,"
            + " spanX INTEGER, spanY INTEGER, itemType INTEGER,"
            + " appWidgetId INTEGER NOT NULL DEFAULT -1, iconType INTEGER, iconPackage TEXT,"
            + " iconResource TEXT, icon BLOB";
    /**
     * Intent URI of a launcher activity as stored in favorites.intent; APP_B is the same URI with
     * only the package changed.
     */
    private static final String APP_A = "#Intent;action=android.intent.action.MAIN;"
            + "category=android.intent.category.LAUNCHER;component=com.example.a/.Main;end";
    private static final String APP_B = APP_A.replace("com.example.a", "com.example.b");

    /**
     * Robolectric's application; its database path is where the old file goes and its resolver
     * reaches the provider.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * No database exists here, so the provider builds one and fills it from the installed apps.
     */
    @Test
    public void firstRunFillsTheDefaultWorkspaceWithInstalledApps() throws Exception {
        // A gallery app is installed; no calendar, contacts, ... app is.
        ShadowPackageManager spm = shadowOf(mContext.getPackageManager());
        ComponentName gallery = new ComponentName("com.example.gallery", "com.example.gallery.Main");
        // The MAIN/LAUNCHER filter makes the gallery a launchable app; the second filter lets it
        // match an implicit MAIN intent with the APP_GALLERY category.
        spm.addActivityIfNotPresent(gallery);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        spm.addIntentFilterForActivity(gallery, launcher);
        IntentFilter galleryFilter = new IntentFilter(Intent.ACTION_MAIN);
        galleryFilter.addCategory(Intent.CATEGORY_APP_GALLERY);
        galleryFilter.addCategory(Intent.CATEGORY_DEFAULT);
        spm.addIntentFilterForActivity(gallery, galleryFilter);

        // itemType=0 keeps only application items, so the added widget and other item types are
        // not counted.
        try (Cursor c = query(LauncherSettings.Favorites.CONTENT_URI, "itemType=0")) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            // The stored intent is parsed back so its component can be compared with the installed
            // gallery.
            assertEquals(gallery, Intent.parseUri(string(c, "intent"), 0).getComponent());
            assertEquals(LauncherSettings.Favorites.CONTAINER_DESKTOP, integer(c, "container"));
            assertEquals(0, integer(c, "screen"));
        }
        try (Cursor c = query(LauncherSettings.WorkspaceScreens.CONTENT_URI, null)) {
            assertEquals(1, c.getCount());
        }
    }

    /**
     * Screens 1 and 2 (ranks 0 and 1) and one app on screen 2; expected: screens renumbered to 0
     * and 1, app on screen 1, a clock widget added on screen 0, an empty quick page table.
     */
    @Test
    public void hydrogenDatabaseIsUpgraded() {
        // Version 26 without the quick page table: screens numbered from 1.
        SQLiteDatabase db = oldDatabase(26,
                "INSERT INTO workspaceScreens VALUES (1, 0, 0), (2, 1, 0)",
                "INSERT INTO favorites (_id, intent, container, screen, cellX, cellY, spanX, spanY,"
                        + " itemType) VALUES (5, '" + APP_A + "', -100, 2, 0, 3, 1, 1, 0)");
        db.close();

        // With order by _id, the app (5) comes first and the added widget, with a higher _id,
        // second.
        try (Cursor c = query(LauncherSettings.Favorites.CONTENT_URI, null)) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(5, integer(c, "_id"));
            // Screen ids shift down by one: 1 becomes 0 and 2 becomes 1.
            assertEquals(1, integer(c, "screen"));
            c.moveToNext();
            // The clock widget on the first screen.
            assertEquals(LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_APPWIDGET, integer(c, "itemType"));
            assertEquals(0, integer(c, "screen"));
        }
        // screenIds lists ids in screenRank order.
        assertEquals("[0, 1]", screenIds());
        try (Cursor c = query(LauncherSettings.QuickPage.CONTENT_URI, null)) {
            assertEquals(0, c.getCount());
        }
    }

    /**
     * Folder 7 holds item 8 (type 1, cell 1,0) and item 9 (type 0, cell 0,0); cell 0,0 ranks
     * first, so 9 precedes 8, and 8 is expected back as an application.
     */
    @Test
    public void oxygenDatabaseIsUpgraded() {
        // Version 20: a folder with a shortcut and an app, ranked by cell when upgraded.
        SQLiteDatabase db = oldDatabase(20,
                "INSERT INTO workspaceScreens VALUES (3, 0, 0)",
                "INSERT INTO favorites (_id, title, container, screen, cellX, cellY, spanX, spanY,"
                        + " itemType) VALUES (7, 'F', -100, 3, 0, 0, 1, 1, 2)",
                "INSERT INTO favorites (_id, intent, container, screen, cellX, cellY, spanX, spanY,"
                        + " itemType) VALUES (8, '" + APP_A + "', 7, 0, 1, 0, 1, 1, 1),"
                        + " (9, '" + APP_B + "', 7, 0, 0, 0, 1, 1, 0)");
        db.close();

        // Sorted by the rank column the upgrade adds.
        try (Cursor c = query(LauncherSettings.Favorites.CONTENT_URI, "container=7", "rank")) {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(9, integer(c, "_id"));
            c.moveToNext();
            assertEquals(8, integer(c, "_id"));
            assertEquals(LauncherSettings.Favorites.ITEM_TYPE_APPLICATION, integer(c, "itemType"));
        }
        try (Cursor c = query(LauncherSettings.Favorites.CONTENT_URI, "itemType="
                + LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_APPWIDGET)) {
            assertEquals(1, c.getCount());
        }
        try (Cursor c = query(LauncherSettings.QuickPage.CONTENT_URI, null)) {
            // Only checks that the quick page table has size and content columns; its rows are not
            // examined.
            assertTrue(c.getColumnIndex("size") >= 0 && c.getColumnIndex("content") >= 0);
        }
    }

    /**
     * Version 11 is expected to be discarded: the old app row must be gone and the quick page
     * filled with default content.
     */
    @Test
    public void databaseTooOldToUpgradeStartsAnew() {
        // Closed at once so the provider is the next to open the file.
        oldDatabase(11, "INSERT INTO favorites (_id, intent, container, screen, cellX, cellY,"
                + " spanX, spanY, itemType) VALUES (5, '" + APP_A + "', -100, 0, 0, 3, 1, 1, 0)")
                .close();

        try (Cursor c = query(LauncherSettings.Favorites.CONTENT_URI, "_id=5 AND itemType=0")) {
            assertEquals(0, c.getCount());
        }
        try (Cursor c = query(LauncherSettings.QuickPage.CONTENT_URI, null)) {
            assertTrue(c.getCount() > 0);
        }
    }

    /** An old single-table database as an earlier version left it. */
    private SQLiteDatabase oldDatabase(int version, String... inserts) {
        // Writes straight to the provider's database file, named LauncherFiles.LAUNCHER_DB.
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
                mContext.getDatabasePath(LauncherFiles.LAUNCHER_DB), null);
        db.execSQL("CREATE TABLE favorites (" + FAVORITES_V12_COLUMNS
                + ", appWidgetProvider TEXT, modified INTEGER NOT NULL DEFAULT 0,"
                + " restored INTEGER NOT NULL DEFAULT 0, profileId INTEGER DEFAULT 0)");
        // Three columns, matching the three-value rows the tests insert.
        db.execSQL("CREATE TABLE workspaceScreens (_id INTEGER PRIMARY KEY, screenRank INTEGER,"
                + " modified INTEGER NOT NULL DEFAULT 0)");
        for (String insert : inserts) {
            db.execSQL(insert);
        }
        // The version is set after the inserts; callers close the returned handle before the first
        // query.
        db.setVersion(version);
        return db;
    }

    /**
     * Renders screen ids in rank order, e.g. ids 0 and 1 give "[0, 1]".
     */
    private String screenIds() {
        StringBuilder ids = new StringBuilder("[");
        try (Cursor c = query(LauncherSettings.WorkspaceScreens.CONTENT_URI, null, "screenRank")) {
            while (c.moveToNext()) {
                // The separator is added only once something follows the opening bracket.
                ids.append(ids.length() > 1 ? ", " : "").append(integer(c, "_id"));
            }
        }
        return ids.append("]").toString();
    }

    private Cursor query(android.net.Uri uri, String where) {
        return query(uri, where, "_id");
    }

    private Cursor query(android.net.Uri uri, String where, String order) {
        // A null projection returns all columns; where has no selection arguments.
        return mContext.getContentResolver().query(uri, null, where, null, order);
    }

    /**
     * getColumnIndexOrThrow throws IllegalArgumentException if the column is missing, so an
     * upgrade that drops a column fails the test.
     */
    private static int integer(Cursor c, String column) {
        return c.getInt(c.getColumnIndexOrThrow(column));
    }

    private static String string(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }
}
