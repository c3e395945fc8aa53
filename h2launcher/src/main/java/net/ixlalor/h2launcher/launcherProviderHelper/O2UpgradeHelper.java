/*
 * Steps the launcher database schema from any version 12 through 26 up to 27. The switch in
 * upgrade has no breaks, so entering at the old version runs that step and every later one in
 * order. The steps add tables and columns to favorites, workspaceScreens and quickPage, prune
 * orphaned items, renumber workspace screen ranks, convert shortcuts and set first-run and
 * folder-creation flags through the context. A failing checked step returns -100 at once and
 * leaves earlier steps applied. Screen id changes reach the caller through DataBaseHelperCallback.
 */
package net.ixlalor.h2launcher.launcherProviderHelper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import net.ixlalor.h2launcher.LauncherClings;
import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.compat.UserManagerCompat;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.ManagedProfileHeuristic;

public class O2UpgradeHelper {

    private static final String TAG = "O2UpgradeHelper";

    public static int upgrade(Context context, SQLiteDatabase db, int oldVersion, DataBaseHelperCallback dataBaseHelperCallback) {
        Logger.d(TAG, "onUpgrade triggered: " + oldVersion);
        int version = oldVersion;
        // Versions outside 12 to 26 match no case and come back unchanged.
        switch (version) {
            case 12:
                dataBaseHelperCallback.onMaxScreenIdChange(0);
                LauncherProviderUtil.addOrgWorkspacesTable(db);
            case 13:
                db.beginTransaction();
                try {
                    db.execSQL("ALTER TABLE favorites ADD COLUMN appWidgetProvider TEXT;");
                    db.setTransactionSuccessful();
                } catch (SQLException ex) {
                    Logger.e(TAG, ex.getMessage(), ex);
                    return -100;
                } finally {
                    db.endTransaction();
                }
            case 14:
                db.beginTransaction();
                try {
                    db.execSQL("ALTER TABLE favorites ADD COLUMN modified INTEGER NOT NULL DEFAULT 0;");
                    db.execSQL("ALTER TABLE workspaceScreens ADD COLUMN modified INTEGER NOT NULL DEFAULT 0;");
                    db.setTransactionSuccessful();
                } catch (SQLException ex) {
                    Logger.e(TAG, ex.getMessage(), ex);
                    return -100;
                } finally {
                    db.endTransaction();
                }
            case 15:

                if (!LauncherProviderUtil.addIntegerColumn(db, "restored", 0)) {
                    return -100;
                }
            case 16:
                // Runs for every start version up to 16, since each case falls through into this
                // one.
                LauncherClings.markFirstRunClingDismissed(context);
            case 17:
            case 18:
                removeOrphanedItems(db);
            case 19:
                if (!addProfileColumn(db, context)) {
                    return -100;
                }
            case 20:
                if (!LauncherProviderUtil.updateFolderItemsRank(db, true)) {
                    return -100;
                }
            case 21:
                if (!recreateWorkspaceTable(db, dataBaseHelperCallback)) {
                    return -100;
                }
            case 22:
                if (!LauncherProviderUtil.addIntegerColumn(db, "options", 0)) {
                    return -100;
                }
            case 23:
            case 24:
                ManagedProfileHeuristic.markExistingUsersForNoFolderCreation(context);
            case 25:
                LauncherProviderUtil.convertShortcutsToLauncherActivities(db, "favorites", context);
            // Both quickPage columns are added here, and size defaults to 1 for rows that already
            // exist.
            case 26:
                addSizeColumn(db);
                addContentColumn(db);
                version = 27;
        }
        return version;
    }

    /**
     * Gives the new profileId column the current user's serial number, so rows written before this
     * step are tied to that user.
     */
    private static boolean addProfileColumn(SQLiteDatabase db, Context context) {
        UserManagerCompat userManager = UserManagerCompat.getInstance(context);
        long serialNumber = userManager.getSerialNumberForUser(UserHandleCompat.myUserHandle());
        return LauncherProviderUtil.addIntegerColumn(db, "profileId", serialNumber);
    }

    /**
     * Desktop rows have container -100; the second delete keeps rows in container -100 or -101 and
     * any row whose container is the _id of a favorites row with itemType 2.
     */
    private static void removeOrphanedItems(SQLiteDatabase db) {
        // Delete items directly on the workspace whose screen id doesn't exist
        String removeOrphanedDesktopItems = "DELETE FROM favorites WHERE screen NOT IN (SELECT _id FROM workspaceScreens) AND container = -100";
        db.execSQL(removeOrphanedDesktopItems);

        // Delete items contained in folders which no longer exist (after above statement)
        String removeOrphanedFolderItems = "DELETE FROM favorites WHERE container <> -100 AND container <> -101 AND container NOT IN (SELECT _id FROM favorites WHERE itemType = 2)";
        db.execSQL(removeOrphanedFolderItems);
    }

    // Recreates the workspace table, ordering by screen rank and without gaps.
    public static boolean recreateWorkspaceTable(SQLiteDatabase db, DataBaseHelperCallback dataBaseHelperCallback) {
        db.beginTransaction();
        try {
            // Ids are read in screenRank order before the table is dropped, so the old order
            // survives the rebuild.
            Cursor c = db.query(
                    "workspaceScreens",
                    new String[]{"_id"},
                    null, null, null, null, "screenRank");
            ArrayList<Long> sortedIDs = new ArrayList<>();
            long maxId = 0;
            try {
                while (c.moveToNext()) {
                    Long id = c.getLong(0);

                    // A duplicate id keeps only its first, lowest-ranked position; maxId starts at
                    // 0, so it is never reported below 0.
                    if (!sortedIDs.contains(id)) {
                        sortedIDs.add(id);
                        maxId = Math.max(maxId, id);
                    }
                }
            } finally {
                c.close();
            }
            // The drop, the recreate and the inserts share this transaction, so a failed
            // insertOrThrow rolls back to the old table.
            db.execSQL("DROP TABLE IF EXISTS workspaceScreens");
            LauncherProviderUtil.addOrgWorkspacesTable(db);
            int total = sortedIDs.size();
            // The list index becomes the new rank, e.g. ranks 0, 2 and 5 on ids 7, 3 and 9 become
            // ranks 0, 1 and 2 on the same ids.
            for (int i = 0; i < total; i++) {
                ContentValues values = new ContentValues();
                values.put("_id", sortedIDs.get(i));
                values.put("screenRank", i);
                LauncherProviderUtil.addModifiedTime(values);
                db.insertOrThrow("workspaceScreens", null, values);
            }
            db.setTransactionSuccessful();
            // The callback runs only after every insert succeeds and reports the largest kept id,
            // 9 in the example above.
            dataBaseHelperCallback.onMaxScreenIdChange(maxId);
        } catch (SQLException ex) {
            Log.e(TAG, ex.getMessage(), ex);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Adds the size column to quickPage with default 1; an SQLException rolls back and returns
     * false.
     */
    private static boolean addSizeColumn(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("ALTER TABLE quickPage ADD COLUMN size INTEGER NOT NULL DEFAULT 1;");
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.e(TAG, ex.getMessage(), ex);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }

    /**
     * Adds a nullable content text column to quickPage, with the same failure handling as
     * addSizeColumn.
     */
    private static boolean addContentColumn(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL("ALTER TABLE quickPage ADD COLUMN content TEXT;");
            db.setTransactionSuccessful();
        } catch (SQLException ex) {
            Log.e(TAG, ex.getMessage(), ex);
            return false;
        } finally {
            db.endTransaction();
        }
        return true;
    }
}
