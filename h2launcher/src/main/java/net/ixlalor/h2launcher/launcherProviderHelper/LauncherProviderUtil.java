package net.ixlalor.h2launcher.launcherProviderHelper;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.net.URISyntaxException;
import java.util.HashMap;

import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.compat.UserManagerCompat;
import net.ixlalor.h2launcher.oos.StyleManager;
import net.ixlalor.h2launcher.util.Logger;

/**
 * Table names and schema steps of the launcher database, shared by the provider and the upgrade
 * helpers.
 * <p>
 * Each layout style keeps its own home-screen tables ("simplified_favorites" and
 * "simplified_workspaceScreens", or the "standard_" pair). The older databases that the upgrade
 * helpers handle hold one "favorites" and one "workspaceScreens" table (the "org" tables); the
 * provider copies them into the layout tables once they are at the current version.
 */
public class LauncherProviderUtil {
    private static final String TAG = "LauncherProviderUtil";

    /** The single home-screen tables of the databases before the layout styles. */
    public static final String TABLE_ORG_FAVORITES = "favorites";
    public static final String TABLE_ORG_WORKSPACE_SCREENS = "workspaceScreens";

    public static final String TABLE_SIMPLIFIED_FAVORITES = "simplified_favorites";
    public static final String TABLE_STANDARD_FAVORITES = "standard_favorites";
    public static final String TABLE_SIMPLIFIED_WORKSPACE_SCREENS = "simplified_workspaceScreens";
    public static final String TABLE_STANDARD_WORKSPACE_SCREENS = "standard_workspaceScreens";
    public static final String TABLE_QUICK_PAGE = "quickPage";

    public static String getFavoritesTable() {
        return StyleManager.isSimplifiedLayout()
                ? TABLE_SIMPLIFIED_FAVORITES : TABLE_STANDARD_FAVORITES;
    }

    public static String getWorkspaceScreensTable() {
        return StyleManager.isSimplifiedLayout()
                ? TABLE_SIMPLIFIED_WORKSPACE_SCREENS : TABLE_STANDARD_WORKSPACE_SCREENS;
    }

    /**
     * The SQL that creates a favorites table of the current version under the given name.
     */
    public static String getCreateFavoritesTableSql(String table) {
        return "CREATE TABLE IF NOT EXISTS " + table + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "title TEXT,"
                + "intent TEXT,"
                + "container INTEGER,"
                + "screen INTEGER,"
                + "cellX INTEGER,"
                + "cellY INTEGER,"
                + "spanX INTEGER,"
                + "spanY INTEGER,"
                + "itemType INTEGER,"
                + "appWidgetId INTEGER NOT NULL DEFAULT -1,"
                + "isShortcut INTEGER,"
                + "iconType INTEGER,"
                + "iconPackage TEXT,"
                + "iconResource TEXT,"
                + "icon BLOB,"
                + "uri TEXT,"
                + "displayMode INTEGER,"
                + "appWidgetProvider TEXT,"
                + "modified INTEGER NOT NULL DEFAULT 0,"
                + "restored INTEGER NOT NULL DEFAULT 0,"
                + "profileId INTEGER DEFAULT 0,"
                + "rank INTEGER NOT NULL DEFAULT 0,"
                + "options INTEGER NOT NULL DEFAULT 0"
                + ");";
    }

    public static String getCreateWorkspaceScreensTableSql(String table, boolean withModified) {
        return "CREATE TABLE IF NOT EXISTS " + table + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "screenRank INTEGER"
                + (withModified ? ",modified INTEGER NOT NULL DEFAULT 0" : "")
                + ");";
    }

    /**
     * The component of an application row's intent, or null when the intent has none or can't be
     * parsed.
     */
    public static ComponentName getComponentNameForApplication(String intentUri) {
        if (TextUtils.isEmpty(intentUri)) {
            return null;
        }
        try {
            return Intent.parseUri(intentUri, 0).getComponent();
        } catch (URISyntaxException e) {
            Logger.w(TAG, "bad intent %s", intentUri);
            return null;
        }
    }

    /**
     * The intent that starts an app from the home screen.
     */
    public static Intent createAppIntent(int flags, ComponentName cn) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(cn);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | flags);
        return intent;
    }

    public static boolean isTableExists(SQLiteDatabase db, String table) {
        try (Cursor c = db.rawQuery(
                "SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                new String[] {table})) {
            return c != null && c.getCount() > 0;
        }
    }

    public static boolean hasColumn(SQLiteDatabase db, String table, String column) {
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            int nameIndex = c.getColumnIndexOrThrow("name");
            while (c.moveToNext()) {
                if (column.equals(c.getString(nameIndex))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Creates the quick page table with every column of the current version.
     */
    public static void addQuickPageTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_QUICK_PAGE + " ("
                + "_id INTEGER PRIMARY KEY,"
                + "type INTEGER NOT NULL DEFAULT 0,"
                + "size INTEGER NOT NULL DEFAULT 1,"
                + "component TEXT,"
                + "widgetId INTEGER NOT NULL DEFAULT -1,"
                + "reminderId INTEGER NOT NULL DEFAULT -1,"
                + "reminderTime INTEGER NOT NULL DEFAULT -1,"
                + "content TEXT,"
                + "packageName TEXT,"
                + "className TEXT,"
                + "title TEXT,"
                + "modified INTEGER NOT NULL DEFAULT 0"
                + ");");
    }

    /**
     * Adds an integer column to the org favorites table. False when the ALTER fails.
     */
    public static boolean addIntegerColumn(SQLiteDatabase db, String columnName,
            long defaultValue) {
        db.beginTransaction();
        try {
            db.execSQL("ALTER TABLE " + TABLE_ORG_FAVORITES + " ADD COLUMN " + columnName
                    + " INTEGER NOT NULL DEFAULT " + defaultValue + ";");
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Logger.e(TAG, ex.getMessage(), ex);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Creates the org workspaceScreens table. Its "modified" column arrives with the same upgrade
     * step as the favorites one, so the table gets it only when favorites already has it.
     */
    public static void addOrgWorkspacesTable(SQLiteDatabase db) {
        boolean withModified = isTableExists(db, TABLE_ORG_FAVORITES)
                && hasColumn(db, TABLE_ORG_FAVORITES, "modified");
        db.execSQL(getCreateWorkspaceScreensTableSql(TABLE_ORG_WORKSPACE_SCREENS, withModified));
    }

    public static void addModifiedTime(ContentValues values) {
        values.put("modified", System.currentTimeMillis());
    }

    /**
     * Gives the items of each folder of the org favorites table a rank in reading order
     * (row, then column). With addRankColumn the rank column is added first.
     */
    public static boolean updateFolderItemsRank(SQLiteDatabase db, boolean addRankColumn) {
        db.beginTransaction();
        try {
            if (addRankColumn) {
                db.execSQL("ALTER TABLE " + TABLE_ORG_FAVORITES
                        + " ADD COLUMN rank INTEGER NOT NULL DEFAULT 0;");
            }
            HashMap<Long, Integer> nextRank = new HashMap<>();
            ContentValues values = new ContentValues();
            try (Cursor c = db.rawQuery("SELECT _id, container FROM " + TABLE_ORG_FAVORITES
                    + " WHERE container IN (SELECT _id FROM " + TABLE_ORG_FAVORITES
                    + " WHERE itemType = 2) ORDER BY container, cellY, cellX", null)) {
                while (c.moveToNext()) {
                    long id = c.getLong(0);
                    long container = c.getLong(1);
                    Integer rank = nextRank.get(container);
                    int r = rank == null ? 0 : rank;
                    nextRank.put(container, r + 1);
                    values.clear();
                    values.put("rank", r);
                    db.update(TABLE_ORG_FAVORITES, values, "_id=?",
                            new String[] {Long.toString(id)});
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Logger.e(TAG, ex.getMessage(), ex);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Shortcut rows of the current user whose intent just starts an app's launcher activity
     * become application rows.
     */
    public static void convertShortcutsToLauncherActivities(SQLiteDatabase db, String table,
            Context context) {
        long userSerial = UserManagerCompat.getInstance(context)
                .getSerialNumberForUser(UserHandleCompat.myUserHandle());
        boolean hasProfile = hasColumn(db, table, "profileId");
        db.beginTransaction();
        try {
            String where = "itemType=1" + (hasProfile ? " AND profileId=" + userSerial : "");
            try (Cursor c = db.query(table, new String[] {"_id", "intent"}, where,
                    null, null, null, null)) {
                ContentValues values = new ContentValues();
                while (c.moveToNext()) {
                    String intentUri = c.getString(1);
                    if (!isLauncherAppIntent(intentUri)) {
                        continue;
                    }
                    values.clear();
                    values.put("itemType", 0);
                    db.update(table, values, "_id=?", new String[] {Long.toString(c.getLong(0))});
                }
            }
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Logger.e(TAG, ex.getMessage(), ex);
        } finally {
            db.endTransaction();
        }
    }

    private static boolean isLauncherAppIntent(String intentUri) {
        if (TextUtils.isEmpty(intentUri)) {
            return false;
        }
        try {
            Intent intent = Intent.parseUri(intentUri, 0);
            return Intent.ACTION_MAIN.equals(intent.getAction())
                    && intent.getCategories() != null
                    && intent.hasCategory(Intent.CATEGORY_LAUNCHER)
                    && intent.getCategories().size() == 1
                    && intent.getComponent() != null
                    && intent.getData() == null
                    && (intent.getExtras() == null || intent.getExtras().isEmpty());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * True when the cursor holds a row; the cursor is then on its first row.
     */
    public static boolean isCursorDataAvailable(Cursor c) {
        return c != null && c.moveToFirst();
    }
}
