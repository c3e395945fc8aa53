/*
 * Serves the launcher's SQLite database through a content provider, and also answers a few
 * settings calls that are backed by preferences. The DatabaseHelper is built lazily by getHelper,
 * which first initialises StyleManager because the table names depend on the current style.
 * Opening the helper runs either onCreate, which makes the tables and fills them from the default
 * workspace and quick page xml, or onUpgrade, which runs the upgrade helpers and then copies the
 * old single tables into both layouts' tables; onOpen then seeds the in-memory id counters. The
 * query, insert, bulkInsert, update and delete paths each turn the uri into a table and where
 * clause through SqlArguments, run on the writable database and notify the content resolver.
 * Inserts pass through dbInsertAndCheck, which hands out item and screen ids from the helper's
 * counters and keeps those counters at or above every id written.
 */
package net.ixlalor.h2launcher;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.compat.UserManagerCompat;
import net.ixlalor.h2launcher.config.ProviderConfig;
import net.ixlalor.h2launcher.launcherProviderHelper.DataBaseHelperCallback;
import net.ixlalor.h2launcher.launcherProviderHelper.H2UpgradeHelper;
import net.ixlalor.h2launcher.launcherProviderHelper.LauncherProviderUtil;
import net.ixlalor.h2launcher.launcherProviderHelper.O2UpgradeHelper;
import net.ixlalor.h2launcher.launcherProviderHelper.UpgradeHelper;
import net.ixlalor.h2launcher.oos.StyleManager;
import net.ixlalor.h2launcher.util.Logger;

/**
 * The launcher database: the home-screen items and screens of each layout style, and the quick
 * page, at content://net.ixlalor.h2launcher.settings/TABLE[/ID]. A new database is filled from
 * the default workspace and quick page xml; an older one is brought up to date by the upgrade
 * helpers.
 */
public class LauncherProvider extends ContentProvider {
    private static final String TAG = "LauncherProvider";

    /**
     * Handed to SQLiteOpenHelper as the schema version. onUpgrade counts an upgrade as done only
     * when the helpers report exactly this number, and resets the database otherwise.
     */
    public static final int DATABASE_VERSION = 27;

    /**
     * The tables a uri may name. SqlArguments rejects any other first path segment, so the older
     * single favorites and screens tables cannot be reached through a uri, even though
     * isFavoritesTable and isScreensTable know them.
     */
    private static final List<String> TABLES = Arrays.asList(
            LauncherProviderUtil.TABLE_SIMPLIFIED_FAVORITES,
            LauncherProviderUtil.TABLE_STANDARD_FAVORITES,
            LauncherProviderUtil.TABLE_SIMPLIFIED_WORKSPACE_SCREENS,
            LauncherProviderUtil.TABLE_STANDARD_WORKSPACE_SCREENS,
            LauncherProviderUtil.TABLE_QUICK_PAGE);

    /**
     * Element names that loadDefaultWorkspace acts on; any other element in the workspace xml is
     * passed over.
     */
    private static final String TAG_FAVORITE = "favorite";
    private static final String TAG_APPWIDGET = "appwidget";

    /**
     * Null until the first call to getHelper, which creates it once under the provider's lock.
     */
    private DatabaseHelper mOpenHelper;

    /**
     * No database work happens here. The helper, and with it any creation or upgrade, waits for
     * the first getHelper call; this only registers the instance with LauncherAppState.
     */
    @Override
    public boolean onCreate() {
        LauncherAppState.setLauncherProvider(this);
        return true;
    }

    /**
     * Synchronized so that binder threads arriving together build a single helper. Later calls
     * return the same instance, and getWritableDatabase is not called again here.
     */
    private synchronized DatabaseHelper getHelper() {
        if (mOpenHelper == null) {
            Context context = getContext();
            // Providers start before the application; the style is needed to name the tables.
            StyleManager.init(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
            mOpenHelper = new DatabaseHelper(context);
            // Opening runs the creation or the upgrades, then the ids are read.
            mOpenHelper.getWritableDatabase();
        }
        return mOpenHelper;
    }

    /**
     * Goes through getHelper, so the database is open and the counter has been seeded by onOpen
     * before the first id is handed out.
     */
    public long generateNewItemId() {
        return getHelper().generateNewItemId();
    }

    /**
     * Works as for items but uses the screen counter, which screen rows from the default workspace
     * and from upgrades also raise.
     */
    public long generateNewScreenId() {
        return getHelper().generateNewScreenId();
    }

    // ---- Content provider ----------------------------------------------------------------------

    /** The table and row a uri names, checked against the tables the provider holds. */
    private static class SqlArguments {
        /**
         * The table named by the first path segment, one of TABLES.
         */
        final String table;
        /**
         * Null for a table uri given no selection; getType relies on this to tell a directory from
         * a single row.
         */
        final String where;
        final String[] args;

        SqlArguments(Uri uri, String where, String[] args) {
            List<String> segments = uri.getPathSegments();
            if (segments.isEmpty() || segments.size() > 2 || !TABLES.contains(segments.get(0))) {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
            table = segments.get(0);
            if (segments.size() == 2) {
                if (!TextUtils.isEmpty(where)) {
                    throw new UnsupportedOperationException("WHERE clause not supported: " + uri);
                }
                // The id is parsed as a long before it goes into the clause, so the clause holds a
                // number taken from the uri, never raw uri text.
                this.where = "_id=" + ContentUris.parseId(uri);
                this.args = null;
            } else {
                this.where = where;
                this.args = args;
            }
        }
    }

    /**
     * Passing no selection makes where null for a table uri and "_id=N" for a row uri. The first
     * maps to vnd.android.cursor.dir/TABLE and the second to vnd.android.cursor.item/TABLE.
     */
    @Override
    public String getType(Uri uri) {
        SqlArguments args = new SqlArguments(uri, null, null);
        return TextUtils.isEmpty(args.where)
                ? "vnd.android.cursor.dir/" + args.table
                : "vnd.android.cursor.item/" + args.table;
    }

    /**
     * Reads also ask for the writable database, so the first query may run database creation or
     * upgrade. Group-by and having are passed as null. The cursor watches the request uri, so
     * notifyChange on that uri from the write paths below reaches it.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(args.table);
        SQLiteDatabase db = getHelper().getWritableDatabase();
        Cursor result = qb.query(db, projection, args.where, args.args, null, null, sortOrder);
        result.setNotificationUri(getContext().getContentResolver(), uri);
        return result;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        SqlArguments args = new SqlArguments(uri, null, null);
        SQLiteDatabase db = getHelper().getWritableDatabase();
        long rowId = dbInsertAndCheck(db, args.table, initialValues);
        if (rowId < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(Uri.parse("content://" + ProviderConfig.AUTHORITY
                + "/" + args.table), rowId);
    }

    /**
     * All rows go in one transaction. A row whose insert throws is logged and skipped, so the
     * count holds only the rows written, e.g. 3 of 5. The change is announced once at the end,
     * even when the count is zero.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SqlArguments args = new SqlArguments(uri, null, null);
        SQLiteDatabase db = getHelper().getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                if (dbInsertAndCheck(db, args.table, v) >= 0) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyChange(uri);
        return count;
    }

    /**
     * Observers are told only when at least one row went away. A row uri deletes by its id and a
     * table uri by the selection; a null selection removes every row of the table.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        SQLiteDatabase db = getHelper().getWritableDatabase();
        int count = db.delete(args.table, args.where, args.args);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * Follows the same rules as delete: notification only when rows changed, and a row uri updates
     * just that id.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SqlArguments args = new SqlArguments(uri, selection, selectionArgs);
        SQLiteDatabase db = getHelper().getWritableDatabase();
        int count = db.update(args.table, values, args.where, args.args);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * Rows of the home-screen tables without an id get a new one; the id counters follow the ids
     * written.
     */
    private long dbInsertAndCheck(SQLiteDatabase db, String table, ContentValues values) {
        // Works on a copy, so the caller's ContentValues keep no generated _id. Example: with the
        // item counter at 40, a favorites row without _id gets 41, while a row carrying _id 100
        // lifts the counter to 100 so the next generated id is 101. Quick page rows get no id here
        // and are left to SQLite. The counter moves before the insert runs, so an id taken for a
        // row that then fails is not handed out again.
        ContentValues v = new ContentValues(values);
        DatabaseHelper helper = getHelper();
        if (isFavoritesTable(table)) {
            if (!v.containsKey("_id")) {
                v.put("_id", helper.generateNewItemId());
            }
            helper.onMaxItemIdChange(v.getAsLong("_id"));
        } else if (isScreensTable(table)) {
            if (!v.containsKey("_id")) {
                v.put("_id", helper.generateNewScreenId());
            }
            helper.onMaxScreenIdChange(v.getAsLong("_id"));
        }
        // insertOrThrow turns constraint errors, such as a repeated _id, into an exception, which
        // is logged and returned as -1.
        try {
            return db.insertOrThrow(table, null, v);
        } catch (SQLException e) {
            Logger.e(TAG, "insert into " + table + " failed", e);
            return -1;
        }
    }

    /**
     * A null observer means every registered observer of the uri is told.
     */
    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    /**
     * True for either layout's favorites table and for the older single favorites table.
     */
    private static boolean isFavoritesTable(String table) {
        return LauncherProviderUtil.TABLE_SIMPLIFIED_FAVORITES.equals(table)
                || LauncherProviderUtil.TABLE_STANDARD_FAVORITES.equals(table)
                || LauncherProviderUtil.TABLE_ORG_FAVORITES.equals(table);
    }

    /**
     * True for either layout's screens table and for the older single screens table.
     */
    private static boolean isScreensTable(String table) {
        return LauncherProviderUtil.TABLE_SIMPLIFIED_WORKSPACE_SCREENS.equals(table)
                || LauncherProviderUtil.TABLE_STANDARD_WORKSPACE_SCREENS.equals(table)
                || LauncherProviderUtil.TABLE_ORG_WORKSPACE_SCREENS.equals(table);
    }

    /**
     * The settings calls: boolean settings (key in arg) and the colours extracted from the
     * wallpaper, kept in the launcher's preferences.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // These settings live in the preferences file whose name LauncherAppState supplies, not in
        // the database.
        SharedPreferences prefs = getContext().getSharedPreferences(
                LauncherAppState.getSharedPreferencesKey(), Context.MODE_PRIVATE);
        Bundle result = new Bundle();
        switch (method) {
            case LauncherSettings.Settings.METHOD_GET_BOOLEAN: {
                // Without extras, or without a default in them, a missing key reads as false.
                boolean defaultValue = extras != null && extras.getBoolean(
                        LauncherSettings.Settings.EXTRA_DEFAULT_VALUE);
                result.putBoolean(LauncherSettings.Settings.EXTRA_VALUE,
                        prefs.getBoolean(arg, defaultValue));
                return result;
            }
            case LauncherSettings.Settings.METHOD_SET_BOOLEAN: {
                // A set call without extras stores false.
                boolean value = extras != null
                        && extras.getBoolean(LauncherSettings.Settings.EXTRA_VALUE);
                // apply updates the in-memory preferences at once and writes to disk in the
                // background; the value set is echoed back in the result.
                prefs.edit().putBoolean(arg, value).apply();
                result.putBoolean(LauncherSettings.Settings.EXTRA_VALUE, value);
                return result;
            }
            case LauncherSettings.Settings.METHOD_SET_EXTRACTED_COLORS_AND_WALLPAPER_ID: {
                // Without extras nothing is written and null is returned. Otherwise the colours
                // string, possibly null, and the wallpaper id, 0 when absent, are written in one
                // edit.
                if (extras == null) {
                    return null;
                }
                prefs.edit()
                        .putString(LauncherSettings.Settings.EXTRA_EXTRACTED_COLORS,
                                extras.getString(LauncherSettings.Settings.EXTRA_EXTRACTED_COLORS))
                        .putInt(LauncherSettings.Settings.EXTRA_WALLPAPER_ID,
                                extras.getInt(LauncherSettings.Settings.EXTRA_WALLPAPER_ID))
                        .apply();
                return result;
            }
        }
        // An unknown method gets null rather than an empty bundle.
        return null;
    }

    // ---- Database ------------------------------------------------------------------------------

    private static class DatabaseHelper extends SQLiteOpenHelper implements DataBaseHelperCallback {
        /**
         * Used for resources, the package manager and the upgrade helpers.
         */
        private final Context mContext;
        /**
         * Highest item id handed out or seen. It is -1 until onCreate sets it to 0 or onOpen reads
         * the table maximum.
         */
        private long mMaxItemId = -1;
        /**
         * Highest screen id handed out or seen, with the same starting rules as the item counter.
         */
        private long mMaxScreenId = -1;

        DatabaseHelper(Context context) {
            // The file name comes from LauncherFiles. DATABASE_VERSION decides whether onCreate,
            // onUpgrade or onDowngrade runs when the database is first opened.
            super(context, LauncherFiles.LAUNCHER_DB, null, DATABASE_VERSION);
            mContext = context;
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            // Runs after onCreate or onUpgrade within the same getWritableDatabase call. Taking
            // the maximum means a counter already raised during creation or upgrade is not lowered
            // by the value read here.
            super.onOpen(db);
            mMaxItemId = Math.max(mMaxItemId,
                    maxId(db, LauncherProviderUtil.getFavoritesTable()));
            mMaxScreenId = Math.max(mMaxScreenId,
                    maxId(db, LauncherProviderUtil.getWorkspaceScreensTable()));
        }

        private static long maxId(SQLiteDatabase db, String table) {
            // A missing table counts as 0, so the first id generated for it is 1.
            if (!LauncherProviderUtil.isTableExists(db, table)) {
                return 0;
            }
            // MAX yields a single row; moveToFirst is checked before reading it.
            try (Cursor c = db.rawQuery("SELECT MAX(_id) FROM " + table, null)) {
                return c.moveToFirst() ? c.getLong(0) : 0;
            }
        }

        /**
         * Pre-increment returns the new value, so a counter at 0 yields 1 and then holds 1.
         * Synchronized together with the onMax methods, so two callers never receive the same id.
         */
        synchronized long generateNewItemId() {
            return ++mMaxItemId;
        }

        /**
         * Uses the same scheme as item ids, on the screen counter.
         */
        synchronized long generateNewScreenId() {
            return ++mMaxScreenId;
        }

        /**
         * Called by dbInsertAndCheck and by this helper, and this helper is also handed to the
         * upgrade helpers as their DataBaseHelperCallback. It only raises the counter: an id of 7
         * against a counter of 20 changes nothing.
         */
        @Override
        public synchronized void onMaxScreenIdChange(long id) {
            mMaxScreenId = Math.max(mMaxScreenId, id);
        }

        /**
         * Follows the same raise-only rule for item ids.
         */
        @Override
        public synchronized void onMaxItemIdChange(long id) {
            mMaxItemId = Math.max(mMaxItemId, id);
        }

        /**
         * The order matters: the tables exist before rows go in, and the counters are set to 0 so
         * the default items get ids 1, 2, and so on, while the screen counter follows the screen
         * ids found in the xml.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Logger.d(TAG, "creating new launcher database");
            createTables(db);
            mMaxItemId = 0;
            mMaxScreenId = 0;
            loadDefaultWorkspace(db);
            loadDefaultQuickPage(db);
        }

        private void createTables(SQLiteDatabase db) {
            // Makes both layouts' favorites and screens tables plus the quick page table. It is
            // also run during upgrade, before the old rows are copied in.
            db.execSQL(LauncherProviderUtil.getCreateFavoritesTableSql(
                    LauncherProviderUtil.TABLE_SIMPLIFIED_FAVORITES));
            db.execSQL(LauncherProviderUtil.getCreateFavoritesTableSql(
                    LauncherProviderUtil.TABLE_STANDARD_FAVORITES));
            db.execSQL(LauncherProviderUtil.getCreateWorkspaceScreensTableSql(
                    LauncherProviderUtil.TABLE_SIMPLIFIED_WORKSPACE_SCREENS, true));
            db.execSQL(LauncherProviderUtil.getCreateWorkspaceScreensTableSql(
                    LauncherProviderUtil.TABLE_STANDARD_WORKSPACE_SCREENS, true));
            LauncherProviderUtil.addQuickPageTable(db);
        }

        /**
         * Versions 12 to 26 of the single-table database are brought to 27 by the helpers (the
         * hydrogen database of 25/26 lacks the quick page table that the oxygen one has), then
         * their rows move into the layout tables. Anything else starts anew.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // oldVersion is below DATABASE_VERSION here; SQLiteOpenHelper calls onDowngrade for
            // the opposite case.
            Logger.d(TAG, "onUpgrade %d -> %d", oldVersion, newVersion);
            // Without the old single favorites table there is nothing to bring forward, and the
            // check below resets the database.
            boolean hasOrgTables = LauncherProviderUtil.isTableExists(db,
                    LauncherProviderUtil.TABLE_ORG_FAVORITES);
            // Tracks the version the helpers reach. Left at oldVersion, it fails the check below
            // and forces a reset.
            int version = oldVersion;
            boolean fromHydrogen = false;
            if (hasOrgTables && oldVersion < DATABASE_VERSION) {
                // A version 25 or 26 database without the quick page table is taken as the
                // hydrogen kind.
                if ((oldVersion == 25 || oldVersion == 26) && !LauncherProviderUtil.isTableExists(
                        db, LauncherProviderUtil.TABLE_QUICK_PAGE)) {
                    fromHydrogen = true;
                    // fromHydrogen later keeps a second clock widget from being added.
                    version = H2UpgradeHelper.upgradeToOOS(db, oldVersion, this);
                } else {
                    if (!LauncherProviderUtil.isTableExists(db,
                            LauncherProviderUtil.TABLE_QUICK_PAGE)) {
                        // A database older than the quick page gets the table as it was before
                        // version 26, whose step adds the size and content columns. A failed
                        // step would roll back the whole upgrade.
                        db.execSQL("CREATE TABLE " + LauncherProviderUtil.TABLE_QUICK_PAGE + " ("
                                + "_id INTEGER PRIMARY KEY, type INTEGER NOT NULL DEFAULT 0,"
                                + " component TEXT, widgetId INTEGER NOT NULL DEFAULT -1,"
                                + " reminderId INTEGER NOT NULL DEFAULT -1,"
                                + " reminderTime INTEGER NOT NULL DEFAULT -1, packageName TEXT,"
                                + " className TEXT, title TEXT,"
                                + " modified INTEGER NOT NULL DEFAULT 0);");
                    }
                    // By this point the quick page table exists, as the oxygen steps expect.
                    version = O2UpgradeHelper.upgrade(mContext, db, oldVersion, this);
                }
            }
            // Example: a database without the old favorites table keeps version at oldVersion, so
            // both tests send it here, and the defaults replace its content.
            if (version != DATABASE_VERSION || !hasOrgTables) {
                Logger.w(TAG, "can't upgrade from %d, starting anew", oldVersion);
                resetDatabase(db);
                return;
            }
            // Rows of apps renamed since are mapped or dropped while they sit in "favorites".
            UpgradeHelper.convertAppComponentName(mContext, db);
            // After this step the old single tables are gone, and both layouts' tables hold the
            // same items.
            moveOrgTablesToLayoutTables(db);
            if (!fromHydrogen) {
                // The hydrogen steps added the clock widget already. Items under it move to free
                // cells when the model loads.
                UpgradeHelper.addInternalClockWidget(db, this);
            }
            if (StyleManager.isStandardLayout()) {
                // The search bar takes the top row of the first screen.
                UpgradeHelper.moveAllItemsDown(db);
                UpgradeHelper.addGoogleSearchBarWidget(db, this,
                        StyleManager.getInstance().getWorkspaceColumns(), mContext);
            }
            LauncherSettings.reloadTable();
        }

        /**
         * Any downgrade drops all tables and reloads the defaults, instead of throwing as
         * SQLiteOpenHelper's own onDowngrade does.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            resetDatabase(db);
        }

        private void resetDatabase(SQLiteDatabase db) {
            // Lists every user table, leaving out SQLite's internal tables and android_metadata,
            // which Android keeps for the database locale. The old single tables go as well as the
            // current ones.
            try (Cursor c = db.rawQuery(
                    "SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%'"
                            + " AND name <> 'android_metadata'", null)) {
                while (c.moveToNext()) {
                    db.execSQL("DROP TABLE IF EXISTS " + c.getString(0));
                }
            }
            // onCreate then rebuilds the schema and default content and sets both counters back to
            // 0.
            onCreate(db);
        }

        /**
         * Copies the single favorites and screens tables into both layouts' tables and drops
         * them.
         */
        private void moveOrgTablesToLayoutTables(SQLiteDatabase db) {
            // The layout tables are created first so the INSERT ... SELECT statements below have
            // targets.
            createTables(db);
            // The column lists are worked out against the simplified tables and are used for the
            // standard tables too.
            String favoritesColumns = commonColumns(db, LauncherProviderUtil.TABLE_ORG_FAVORITES,
                    LauncherProviderUtil.TABLE_SIMPLIFIED_FAVORITES);
            String screensColumns = commonColumns(db, LauncherProviderUtil.TABLE_ORG_WORKSPACE_SCREENS,
                    LauncherProviderUtil.TABLE_SIMPLIFIED_WORKSPACE_SCREENS);
            // The copies and the drops commit together; an exception before
            // setTransactionSuccessful rolls back all of them.
            db.beginTransaction();
            try {
                for (String table : new String[] {LauncherProviderUtil.TABLE_SIMPLIFIED_FAVORITES,
                        LauncherProviderUtil.TABLE_STANDARD_FAVORITES}) {
                    db.execSQL("INSERT INTO " + table + " (" + favoritesColumns + ") SELECT "
                            + favoritesColumns + " FROM " + LauncherProviderUtil.TABLE_ORG_FAVORITES);
                }
                // The list is empty when the old screens table is missing or shares no column, and
                // then no screens are copied.
                if (screensColumns.length() > 0) {
                    for (String table : new String[] {
                            LauncherProviderUtil.TABLE_SIMPLIFIED_WORKSPACE_SCREENS,
                            LauncherProviderUtil.TABLE_STANDARD_WORKSPACE_SCREENS}) {
                        db.execSQL("INSERT INTO " + table + " (" + screensColumns + ") SELECT "
                                + screensColumns + " FROM "
                                + LauncherProviderUtil.TABLE_ORG_WORKSPACE_SCREENS);
                    }
                }
                db.execSQL("DROP TABLE IF EXISTS " + LauncherProviderUtil.TABLE_ORG_FAVORITES);
                db.execSQL("DROP TABLE IF EXISTS "
                        + LauncherProviderUtil.TABLE_ORG_WORKSPACE_SCREENS);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // After the copy, the ids in the layout tables can exceed the counters, so the
            // counters are raised from the tables' maxima.
            onMaxItemIdChange(maxId(db, LauncherProviderUtil.getFavoritesTable()));
            onMaxScreenIdChange(maxId(db, LauncherProviderUtil.getWorkspaceScreensTable()));
        }

        private static String commonColumns(SQLiteDatabase db, String from, String to) {
            // Returns the columns of from that also exist in to, comma-separated and in from's
            // order. Example: from (_id, title, intent, oldCol) and to (_id, title, intent, rank)
            // give "_id,title,intent". A missing from table gives "".
            if (!LauncherProviderUtil.isTableExists(db, from)) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            // table_info gives one row per column, with the column's name in the "name" field.
            try (Cursor c = db.rawQuery("PRAGMA table_info(" + from + ")", null)) {
                int nameIndex = c.getColumnIndexOrThrow("name");
                while (c.moveToNext()) {
                    String column = c.getString(nameIndex);
                    if (LauncherProviderUtil.hasColumn(db, to, column)) {
                        if (sb.length() > 0) {
                            sb.append(',');
                        }
                        sb.append(column);
                    }
                }
            }
            return sb.toString();
        }

        // ---- Default workspace -----------------------------------------------------------------

        /**
         * Reads the default workspace xml that the style names:
         * &lt;favorite packageName className | action [category] container screen x y/&gt; for apps
         * (the first that resolves), &lt;appwidget packageName className screen x y spanX spanY/&gt; for
         * widgets. A favorite whose app is missing is skipped.
         */
        private void loadDefaultWorkspace(SQLiteDatabase db) {
            // The style chooses which xml layout is loaded.
            int xmlId = StyleManager.getInstance().getResourceId("workspace_xml");
            String table = LauncherProviderUtil.getFavoritesTable();
            // Every default item is stored under the serial number of the current user.
            long userSerial = UserManagerCompat.getInstance(mContext)
                    .getSerialNumberForUser(UserHandleCompat.myUserHandle());
            PackageManager pm = mContext.getPackageManager();
            // Collects the distinct desktop screen ids in ascending order. Example: desktop items
            // on screens 3, 0, 3 and 1 give the screen rows (0, rank 0), (1, rank 1) and (3, rank
            // 2); hotseat items add no screen.
            TreeSet<Long> screens = new TreeSet<>();
            // A parse or I/O error skips setTransactionSuccessful, so every row this method
            // inserted is rolled back and the workspace starts empty.
            db.beginTransaction();
            try (XmlResourceParser parser = mContext.getResources().getXml(xmlId)) {
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String name = parser.getName();
                        ContentValues values = null;
                        if (TAG_FAVORITE.equals(name)) {
                            values = parseFavorite(parser, pm);
                        } else if (TAG_APPWIDGET.equals(name)) {
                            values = parseAppWidget(parser);
                        }
                        if (values != null) {
                            // Ids come from the item counter, which onCreate has just set to 0, so
                            // the first item gets 1.
                            values.put("_id", generateNewItemId());
                            values.put("profileId", userSerial);
                            LauncherProviderUtil.addModifiedTime(values);
                            // db.insert reports failure by returning -1 rather than throwing; a
                            // rejected row's screen is still counted below.
                            db.insert(table, null, values);
                            // positionValues sets container on every row, so this Integer is not
                            // null when it is unboxed.
                            if (values.getAsInteger("container")
                                    == LauncherSettings.Favorites.CONTAINER_DESKTOP) {
                                screens.add(values.getAsLong("screen"));
                            }
                        }
                    }
                    eventType = parser.next();
                }
                int rank = 0;
                for (long screenId : screens) {
                    ContentValues values = new ContentValues();
                    // Screen ids come from the xml, not from the counter, so the counter is raised
                    // to match after each row.
                    values.put("_id", screenId);
                    values.put("screenRank", rank++);
                    LauncherProviderUtil.addModifiedTime(values);
                    db.insert(LauncherProviderUtil.getWorkspaceScreensTable(), null, values);
                    onMaxScreenIdChange(screenId);
                }
                db.setTransactionSuccessful();
            } catch (XmlPullParserException | IOException e) {
                Logger.e(TAG, "bad default workspace", e);
            } finally {
                db.endTransaction();
            }
        }

        private static String attr(XmlResourceParser parser, String name) {
            // Attributes are read without a namespace; an absent attribute gives null.
            return parser.getAttributeValue(null, name);
        }

        private static int intAttr(XmlResourceParser parser, String name, int defaultValue) {
            // A missing or empty attribute gives the default. Any other text goes to
            // Integer.parseInt, which throws NumberFormatException if it is not a decimal int.
            String value = attr(parser, name);
            return TextUtils.isEmpty(value) ? defaultValue : Integer.parseInt(value);
        }

        private static ContentValues positionValues(XmlResourceParser parser) {
            // A container of "hotseat" selects the hotseat; any other value, or none, selects the
            // desktop. Screen, x, y, spanX and spanY default to 0, 0, 0, 1 and 1.
            ContentValues values = new ContentValues();
            String container = attr(parser, "container");
            values.put("container", "hotseat".equals(container)
                    ? LauncherSettings.Favorites.CONTAINER_HOTSEAT
                    : LauncherSettings.Favorites.CONTAINER_DESKTOP);
            values.put("screen", intAttr(parser, "screen", 0));
            values.put("cellX", intAttr(parser, "x", 0));
            values.put("cellY", intAttr(parser, "y", 0));
            values.put("spanX", intAttr(parser, "spanX", 1));
            values.put("spanY", intAttr(parser, "spanY", 1));
            return values;
        }

        private ContentValues parseFavorite(XmlResourceParser parser, PackageManager pm) {
            // An explicit component is used only if the package manager knows the activity.
            // Otherwise, or if no component is given, the action with its optional category is
            // resolved instead.
            ComponentName cn = null;
            String packageName = attr(parser, "packageName");
            String className = attr(parser, "className");
            if (packageName != null && className != null) {
                cn = new ComponentName(packageName, className);
                try {
                    pm.getActivityInfo(cn, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    cn = null;
                }
            }
            String action = attr(parser, "action");
            if (cn == null && action != null) {
                Intent intent = new Intent(action);
                String category = attr(parser, "category");
                if (category != null) {
                    intent.addCategory(category);
                }
                cn = resolveLauncherActivity(pm, intent);
            }
            if (cn == null) {
                return null;
            }
            ContentValues values = positionValues(parser);
            values.put("itemType", LauncherSettings.Favorites.ITEM_TYPE_APPLICATION);
            values.put("intent", LauncherProviderUtil.createAppIntent(0, cn).toUri(0));
            // Apps take one cell whatever spans the xml gives.
            values.put("spanX", 1);
            values.put("spanY", 1);
            return values;
        }

        /**
         * The launcher activity of the app that handles the intent (such as a browsable
         * category); when several could, only a default choice counts.
         */
        private ComponentName resolveLauncherActivity(PackageManager pm, Intent intent) {
            // If several apps match with no default set, resolveActivity returns the system
            // chooser from the "android" package, which is not used. A single match from
            // queryIntentActivities is taken instead; no match or several matches give null.
            ResolveInfo resolved = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            List<ResolveInfo> all = pm.queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            ActivityInfo activity = null;
            if (resolved != null && resolved.activityInfo != null
                    && !"android".equals(resolved.activityInfo.packageName)) {
                activity = resolved.activityInfo;
            } else if (all.size() == 1) {
                activity = all.get(0).activityInfo;
            }
            if (activity == null) {
                return null;
            }
            // The result is the package's launch activity, not the matched one, so an app found
            // through an action is placed by its main launcher entry. A package with no launch
            // intent gives null.
            Intent launch = pm.getLaunchIntentForPackage(activity.packageName);
            return launch != null ? launch.getComponent() : null;
        }

        private ContentValues parseAppWidget(XmlResourceParser parser) {
            // Both packageName and className are required; without either, the element is skipped.
            String packageName = attr(parser, "packageName");
            String className = attr(parser, "className");
            if (packageName == null || className == null) {
                return null;
            }
            ContentValues values = positionValues(parser);
            // Widgets from this app's own package are stored as custom widgets with no
            // system-bound id. appWidgetId defaults to -100 when the xml gives none.
            if (mContext.getPackageName().equals(packageName)) {
                // The app's own widgets (the clock) need no widget id.
                values.put("itemType", LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_APPWIDGET);
                values.put("appWidgetId", intAttr(parser, "appWidgetId", -100));
            } else {
                // Widgets of other apps need a bound id; without the bind permission none is
                // placed.
                LauncherAppWidgetHost host = new LauncherAppWidgetHost(mContext,
                        LauncherAppWidgetHost.APPWIDGET_HOST_ID);
                // The id is allocated before binding. If binding is refused or throws, the id is
                // deleted from the host so it is not left allocated.
                int id = host.allocateAppWidgetId();
                ComponentName cn = new ComponentName(packageName, className);
                boolean bound = false;
                try {
                    bound = AppWidgetManager.getInstance(mContext)
                            .bindAppWidgetIdIfAllowed(id, cn);
                } catch (RuntimeException e) {
                    Logger.e(TAG, "bind failed", e);
                }
                if (!bound) {
                    host.deleteAppWidgetId(id);
                    return null;
                }
                values.put("itemType", LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET);
                values.put("appWidgetId", id);
            }
            // Stored as "package/class" for both kinds of widget.
            values.put("appWidgetProvider", packageName + "/" + className);
            return values;
        }

        /**
         * Reads the quick page's default cards: &lt;quickpage type size [content]/&gt;, stored with
         * ids 0, 1, ...
         */
        private void loadDefaultQuickPage(SQLiteDatabase db) {
            // There is no transaction here, so rows inserted before a parse error stay.
            int xmlId = StyleManager.getInstance().getQuickPageDefaultTiles();
            // Ids count from 0 in document order, separately from the item counter; for example,
            // three cards get 0, 1 and 2.
            int id = 0;
            try (XmlResourceParser parser = mContext.getResources().getXml(xmlId)) {
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Only quickpage elements become rows; all others are skipped.
                    if (eventType == XmlPullParser.START_TAG
                            && LauncherSettings.QuickPage.TAG_QUICKPAGE.equals(parser.getName())) {
                        ContentValues values = new ContentValues();
                        values.put("_id", id++);
                        values.put(LauncherSettings.QuickPage.TYPE,
                                intAttr(parser, LauncherSettings.QuickPage.TYPE, 0));
                        values.put(LauncherSettings.QuickPage.SIZE,
                                intAttr(parser, LauncherSettings.QuickPage.SIZE, 0));
                        // content and component may be absent and are then stored as null, while
                        // type and size default to 0.
                        values.put(LauncherSettings.QuickPage.CONTENT,
                                attr(parser, LauncherSettings.QuickPage.CONTENT));
                        values.put(LauncherSettings.QuickPage.COMPONENT,
                                attr(parser, LauncherSettings.QuickPage.COMPONENT));
                        LauncherProviderUtil.addModifiedTime(values);
                        db.insert(LauncherSettings.QuickPage.TABLE_NAME, null, values);
                    }
                    eventType = parser.next();
                }
            } catch (XmlPullParserException | IOException e) {
                Logger.e(TAG, "bad default quick page", e);
            }
        }
    }
}
