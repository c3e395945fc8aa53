/*
 * Upgrades the launcher database schema from version 25 or 26 to 27 through upgradeToOOS. That
 * step creates the quick page table, inserts a built-in clock widget on the workspace and adds the
 * rank and options columns to favorites. Then, if screen ids start above zero, it shifts every
 * workspace screen id and every desktop item's screen down by one. Changes to the highest item id
 * and screen id go out through the callback, so the caller can update its own counters.
 */
package net.ixlalor.h2launcher.launcherProviderHelper;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import net.ixlalor.h2launcher.util.Logger;

public class H2UpgradeHelper {

    private final static String TAG = "H2UpgradeHelper";

    /**
     * No steps are defined here, so the version comes back unchanged.
     */
    public static int upgrade(int oldVersion) {
        return oldVersion;
    }

    public static int upgradeToOOS(SQLiteDatabase db, int oldVersion, DataBaseHelperCallback dataBaseHelperCallback) {
        int version = oldVersion;
        // Versions 25 and 26 share one path; any other version matches no case and is returned as
        // given, with nothing changed.
        switch (version) {
            case 25:
            case 26:
                Logger.d(TAG, "add quickPageTable and column{RANK , OPTIONS} of favorites");
                LauncherProviderUtil.addQuickPageTable(db);
                // The widget is inserted on screen 1 before the id shift below, so when the shift
                // runs it ends up on screen 0.
                AddInternalClockWidget(db, dataBaseHelperCallback);
                if (!LauncherProviderUtil.addIntegerColumn(db, "rank", 0) ||
                        !LauncherProviderUtil.addIntegerColumn(db, "options", 0)) {
                    // A failed column add returns -100 instead of a version; the quick page table
                    // and clock widget added above are not undone.
                    return -100;
                }
                updateScreenId(db, dataBaseHelperCallback);
                version = 27;
                return version;
        }
        return version;
    }

    /**
     * Returns true only when both the lowest desktop screen among favorites (container -100) and
     * the lowest workspaceScreens _id are above zero, e.g. 1 and 1; a 0 in either, or an
     * SQLException, gives false and no shift.
     */
    private static boolean isNeedUpdateScreenId(SQLiteDatabase db) {
        Logger.d(TAG, "isNeedUpdateScreenId (+) ");
        boolean needUpdate = false;
        db.beginTransaction();
        try {
            String sqlQuery = String.format("SELECT MIN(%s) FROM %s where %s = %d", "screen", "favorites", "container", -100);
            Cursor cursorFavorites = db.rawQuery(sqlQuery, null);
            int min_screenIDFavorites = -1;
            if (cursorFavorites != null && cursorFavorites.moveToNext()) {
                min_screenIDFavorites = cursorFavorites.getInt(0);
            }
            if (cursorFavorites != null) {
                cursorFavorites.close();
            }

            sqlQuery = String.format("SELECT MIN(%s) FROM %s ", "_id", "workspaceScreens");
            Cursor cursorWorkspaceScreen = db.rawQuery(sqlQuery, null);
            int min_screenIDWorkspaceScreen = -1;
            if (cursorWorkspaceScreen != null && cursorWorkspaceScreen.moveToNext()) {
                min_screenIDWorkspaceScreen = cursorWorkspaceScreen.getInt(0);
            }
            if (cursorWorkspaceScreen != null) {
                cursorWorkspaceScreen.close();
            }
            needUpdate = min_screenIDFavorites > 0 && min_screenIDWorkspaceScreen > 0;
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Logger.e(TAG, e.getMessage(), e);
        } finally {
            db.endTransaction();
        }
        Logger.d(TAG, "isNeedUpdateScreenId (-) needupdate = %b", needUpdate);
        return needUpdate;
    }

    private static void updateScreenId(SQLiteDatabase db, DataBaseHelperCallback dataBaseHelperCallback) {
        Logger.d(TAG, "updateScreenId + ");
        if (isNeedUpdateScreenId(db)) {
            db.beginTransaction();
            try {
                int deltaid = -1;
                // With deltaid -1 the "%s %d" pair renders as "screen -1", so each desktop row's
                // screen drops by one, e.g. 1 becomes 0.
                String sqlUpdate = String.format("UPDATE %s SET %s = %s %d where %s = %d",
                        "favorites",
                        "screen",
                        "screen",
                        deltaid,
                        "container",
                        -100);
                db.execSQL(sqlUpdate);

                // Screen ids shift by the same amount as the favorites update above, in the same
                // transaction, so desktop items keep pointing at their screens.
                sqlUpdate = String.format("UPDATE %s SET %s = %s %d",
                        "workspaceScreens",
                        "_id",
                        "_id",
                        deltaid);
                db.execSQL(sqlUpdate);

                // The maximum comes from workspaceScreens, so it covers empty screens and no hotseat rows.
                String sqlQuery = String.format("SELECT MAX(%s) FROM %s ", "_id", "workspaceScreens");
                Cursor cursorWorkspaceScreen = db.rawQuery(sqlQuery, null);
                int updatedMaxId = -1;
                if (cursorWorkspaceScreen != null && cursorWorkspaceScreen.moveToNext()) {
                    updatedMaxId = cursorWorkspaceScreen.getInt(0);
                }
                if (cursorWorkspaceScreen != null) {
                    cursorWorkspaceScreen.close();
                }
                db.setTransactionSuccessful();
                // The reported maximum is the shifted one, e.g. ids 1 to 3 become 0 to 2 and 2 is
                // reported.
                dataBaseHelperCallback.onMaxScreenIdChange(updatedMaxId);
                Logger.d(TAG, "success updateScreenId - ");
            } catch (SQLException e) {
                Logger.e(TAG, e.getMessage(), e);
            } finally {
                db.endTransaction();
            }
            Logger.d(TAG, "updateScreenId - ");
        }
    }

    /**
     * Places the widget at cell 0,0 spanning 3 by 2 under the next free favorites _id, and reports
     * that id as the new item maximum only after the insert is marked successful. An SQLException
     * is logged and rolls the insert back; the RuntimeException from getMaxId is not caught and
     * leaves this method once endTransaction has run.
     */
    private static void AddInternalClockWidget(SQLiteDatabase db, DataBaseHelperCallback dataBaseHelperCallback) {
        db.beginTransaction();
        try {
            long id = getMaxId(db, "favorites") + 1;
            ContentValues values = new ContentValues();
            values.put("_id", id);
            values.put("container", -100);
            values.put("screen", 1);
            values.put("cellX", 0);
            values.put("cellY", 0);
            values.put("spanX", 3);
            values.put("spanY", 2);
            values.put("itemType", 5);
            values.put("appWidgetId", -100);
            values.put("appWidgetProvider", "net.ixlalor.h2launcher/net.ixlalor.h2launcher.internalwidget.clock.ClockWidget");
            db.insert("favorites", null, values);
            db.setTransactionSuccessful();
            dataBaseHelperCallback.onMaxItemIdChange(id);
        } catch (SQLException e) {
            Logger.e(TAG, e.getMessage(), e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns the largest _id in the table; -1 remains only when the cursor is null or has no row,
     * and that case throws instead of returning a value that callers would add 1 to.
     */
    static long getMaxId(SQLiteDatabase db, String table) {
        Cursor c = db.rawQuery("SELECT MAX(_id) FROM " + table, null);
        // get the result
        final int maxIdIndex = 0;
        long id = -1;
        if (c != null && c.moveToNext()) {
            id = c.getLong(maxIdIndex);
        }
        if (c != null) {
            c.close();
        }
        if (id == -1) {
            throw new RuntimeException("Error: could not query max id in " + table);
        }
        return id;
    }
}
