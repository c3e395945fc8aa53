/*
 * Upgrade steps for the launcher's SQLite database, each run in its own transaction on a
 * SQLiteDatabase passed in by the caller. convertAppComponentName reads every favorites row
 * through getFavoriteItemFromDB, then deletes or rewrites application rows whose component appears
 * in a mapping table. addInternalClockWidget and addGoogleSearchBarWidget each insert one widget
 * row whose _id is getMaxId plus one and report that id through the callback; the search bar row
 * also takes its screen from getFirstScreenIdFromDB. moveAllItemsDown shifts items in container
 * -100 down one cell row. Caught failures are logged and leave the transaction unmarked, so its
 * changes roll back.
 */
package net.ixlalor.h2launcher.launcherProviderHelper;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.ixlalor.h2launcher.LauncherAppWidgetHost;
import net.ixlalor.h2launcher.util.Logger;

/**
 * To do the real transaction for the different upgrade request and also provide some helper api
 */
public class UpgradeHelper {
    private static final boolean LOGD = false;
    private static final String TAG = UpgradeHelper.class.getSimpleName();

    /**
     * Each application row's intent is parsed to a ComponentName. If the mapping table has that
     * name as a key, a null value deletes the row and a non-null value replaces the intent with a
     * new app intent for the mapped component. Rows with itemType other than 0, an unparsable
     * intent, or a component absent from the table are left unchanged.
     */
    public static void convertAppComponentName(Context context, SQLiteDatabase db) {
        Logger.d(TAG, "convertAppComponentName+");

        // Reading happens before the write transaction opens, because getFavoriteItemFromDB runs
        // its own separate transaction.
        HashMap<ComponentName, ComponentName> table = MappingTableHelper.createAppMappingTable(context);
        List<FavoriteItem> favoriteItems = getFavoriteItemFromDB(db);

        if (favoriteItems == null) {
            Logger.d(TAG, "convertAppComponentName favoriteItems == null");
            return;
        }

        // All deletes and updates share this one transaction, so an exception on any row skips
        // setTransactionSuccessful and endTransaction rolls back every change made in the loop,
        // not only the failing one.
        db.beginTransaction();
        try {
            int nRet = 0;
            for (FavoriteItem favoriteItem : favoriteItems) {
                // item type 0: application
                if (favoriteItem.getItemType() == 0) {
                    String strIntent = favoriteItem.getIntent();
                    ComponentName oldComponentName = LauncherProviderUtil.getComponentNameForApplication(strIntent);
                    // Example: with a table entry A -> B and a row with _id 7 whose intent names
                    // A, the row is updated WHERE _id=? bound to "7" with an intent built for B;
                    // with an entry A -> null, the same row is deleted instead.
                    if (oldComponentName != null && table.containsKey(oldComponentName)) {
                        String whereClause = "_id" + "=?";
                        // containsKey was already checked, so a null here means the key maps to
                        // null, which this code treats as a removal.
                        if (table.get(oldComponentName) == null) {
                            Logger.d(TAG, "+delete Favorite: " + favoriteItem);

                            nRet = db.delete("favorites", whereClause,
                                    new String[] {Integer.toString(favoriteItem.getId())});

                            Logger.d(TAG, "-delete Favorite: %d", nRet);
                        } else {
                            ComponentName newComponentName = table.get(oldComponentName);
                            favoriteItem.setIntent(LauncherProviderUtil.createAppIntent(0, newComponentName).toUri(0));
                            Logger.d(TAG, "Update item from " + oldComponentName + ", to " + newComponentName);
                            ContentValues values = new ContentValues();
                            values.put("intent", favoriteItem.getIntent());
                            Logger.d(TAG, "+Update Favorite: " + favoriteItem);
                            nRet = db.update("favorites", values, whereClause,
                                    new String[] {Integer.toString(favoriteItem.getId())});
                            Logger.d(TAG, "-update Favorite: %d", nRet);
                        }
                    }
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "update Favorite fail", e);
        } finally {
            db.endTransaction();
        }

        Logger.d(TAG, "convertAppComponentName-");
    }

    /**
     * Loads every favorites row into FavoriteItem objects holding _id, intent, appWidgetProvider
     * and itemType; getColumnIndexOrThrow throws if any of these columns is missing.
     */
    private static List<FavoriteItem> getFavoriteItemFromDB(SQLiteDatabase db) {
        List<FavoriteItem> favoriteItems = new ArrayList<>();
        Cursor c = null;
        db.beginTransaction();
        try {
            c = db.query("favorites", null, null, null, null, null, null);

            final int idIndex = c.getColumnIndexOrThrow("_id");
            final int intentIndex = c.getColumnIndexOrThrow("intent");
            final int appWidgetProviderIndex = c.getColumnIndexOrThrow("appWidgetProvider");
            final int itemTypeIndex = c.getColumnIndexOrThrow("itemType");
            while (c.moveToNext()) {
                FavoriteItem favoriteItem = new FavoriteItem();
                int id = c.getInt(idIndex);
                String strIntent = c.getString(intentIndex);
                String strAppWidgetProvider = c.getString(appWidgetProviderIndex);
                int itemType = c.getInt(itemTypeIndex);

                favoriteItem.setId(id);
                favoriteItem.setIntent(strIntent);
                favoriteItem.setAppWidgetProvider(strAppWidgetProvider);
                favoriteItem.setItemType(itemType);
                favoriteItems.add(favoriteItem);
            }
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            // A query failure yields an empty list, so the caller changes nothing.
            favoriteItems.clear();
        } finally {
            db.endTransaction();
            if (c != null) {
                c.close();
            }
            // returning here also swallows any other failure and hands back what was read so far
            return favoriteItems;
        }
    }

    /**
     * Does nothing unless the simplified_favorites table exists; otherwise inserts a 3 by 2 clock
     * widget row at screen 0, cell (0,0).
     */
    public static void addInternalClockWidget(SQLiteDatabase db,
            DataBaseHelperCallback dataBaseHelperCallback) {
        boolean hasSimplify = LauncherProviderUtil.isTableExists(db, "simplified_favorites");
        if (hasSimplify) {
            db.beginTransaction();
            try {
                // Example: if the largest _id is 41, the row gets 42. The RuntimeException
                // getMaxId can throw is not taken by this catch, so finally ends the unmarked
                // transaction and the exception reaches the caller.
                long maxItemId = getMaxId(db, "simplified_favorites") + 1;
                ContentValues values = new ContentValues();
                values.put("_id", maxItemId);
                values.put("container", -100);
                values.put("screen", 0);
                values.put("cellX", 0);
                values.put("cellY", 0);
                values.put("spanX", 3);
                values.put("spanY", 2);
                values.put("itemType", 5);
                values.put("appWidgetId", -100);
                values.put("appWidgetProvider",
                        "net.ixlalor.h2launcher/net.ixlalor.h2launcher.internalwidget.clock.ClockWidget");

                db.insert("simplified_favorites", null, values);
                db.setTransactionSuccessful();
                // The callback runs only once the insert returned without an SQLException, and
                // before endTransaction commits.
                dataBaseHelperCallback.onMaxItemIdChange(maxItemId);
            } catch (SQLException ex) {
                Logger.e(TAG, ex.getMessage(), ex);
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Runs UPDATE <favorites table> SET cellY=cellY + 1 WHERE container=-100, so an item at cellY
     * 0 moves to 1 and every item in that container shifts down one row. The table name comes from
     * LauncherProviderUtil.getFavoritesTable().
     */
    public static void moveAllItemsDown(SQLiteDatabase db) {
        Logger.d(TAG, "moveAllItemsDown +");
        db.beginTransaction();
        try {
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append("UPDATE ").append(LauncherProviderUtil.getFavoritesTable()).append(" SET ")
                    .append("cellY").append("=").append("cellY" + " + 1").append(" WHERE ")
                    .append("container").append("=").append(-100);
            Logger.d(TAG, "[moveAllItemsDown] strBuilder: " + strBuilder.toString());
            db.execSQL(strBuilder.toString());
            db.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.e(TAG, "moveAllItemsDown fail", e);
        } finally {
            db.endTransaction();
        }
        Logger.d(TAG, "moveAllItemsDown -");
    }

    /**
     * Stores a search widget in standard_favorites as a row at cell (0,0) of the first workspace
     * screen, spanning all workspaceColumns (5 columns gives spanX 5) and one row. The widget id
     * is allocated and bound before any database work, so the stored appWidgetId refers to an
     * already bound widget.
     */
    public static void addGoogleSearchBarWidget(SQLiteDatabase db,
            DataBaseHelperCallback dataBaseHelperCallback, int workspaceColumns, Context context) {

        String googleApp = "com.google.android.googlequicksearchbox";
        String googleWidgetName =  "com.google.android.googlequicksearchbox.SearchWidgetProvider";

        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        LauncherAppWidgetHost widgetHost = new LauncherAppWidgetHost(context, 1024);
        int id = widgetHost.allocateAppWidgetId();
        ComponentName updateWidgetComponent = new ComponentName(googleApp, googleWidgetName);
        // If binding is not permitted, the allocated id is released and no row is written.
        if (!manager.bindAppWidgetIdIfAllowed(id, updateWidgetComponent )) {
            Logger.w(TAG, "Unable to bind google quick search box");
            widgetHost.deleteAppWidgetId(id);
            return;
        }

        db.beginTransaction();
        try {
            long maxItemId = getMaxId(db, "standard_favorites") + 1;
            ContentValues values = new ContentValues();
            values.put("_id", maxItemId);
            values.put("container", -100);
            // The first row of the workspace screens table, or 0 when that table is empty or the
            // query fails.
            values.put("screen", getFirstScreenIdFromDB(db));
            values.put("cellX", 0);
            values.put("cellY", 0);
            values.put("spanX", workspaceColumns);
            values.put("spanY", 1);
            values.put("itemType", 4);
            values.put("appWidgetId", id);

            values.put("appWidgetProvider",  googleApp + "/" + googleWidgetName);

            db.insert("standard_favorites", null, values);
            db.setTransactionSuccessful();
            dataBaseHelperCallback.onMaxItemIdChange(maxItemId);
        } catch (SQLException ex) {
            Logger.e(TAG, ex.getMessage(), ex);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the largest _id in tableName; callers add one to get a new id. The -1 sentinel
     * survives only when no row comes back, and a RuntimeException is thrown in that case.
     */
    static long getMaxId(SQLiteDatabase db, String tableName) {
        Cursor c = db.rawQuery("SELECT MAX(_id) FROM " + tableName, null);
        long id = -1;
        if (c != null && c.moveToNext()) {
            id = c.getLong(0);
        }
        if (c != null) {
            c.close();
        }

        if (id == -1) {
            throw new RuntimeException("Error: could not query max id in " + tableName);
        }

        return id;
    }

    /**
     * Returns the _id of the first row the unordered query yields, or 0 by default. Any exception
     * is logged at debug level, and the return in finally hands back the current value.
     */
    private static int getFirstScreenIdFromDB(SQLiteDatabase db) {
        Cursor c = null;
        int firstScreenId = 0;
        try {
            c = db.query(LauncherProviderUtil.getWorkspaceScreensTable(),
                    null, null, null, null, null, null);

            final int idIndex = c.getColumnIndexOrThrow("_id");
            if (c.moveToFirst()) {
                firstScreenId = c.getInt(idIndex);
            }
        } catch (Exception ex) {
            Logger.d(TAG, "[getFirstScreenIdFromDB] ex: " + ex.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
            Logger.d(TAG, "[getFirstScreenIdFromDB] firstScreenId: " + firstScreenId);
            return firstScreenId;
        }
    }
}
