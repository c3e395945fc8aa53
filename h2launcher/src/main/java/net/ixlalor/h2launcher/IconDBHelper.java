/*
 * Owns the SQLite database of per-app icon data: cached and custom icons, dynamic icon configs,
 * sounds, custom labels and asset pack versions, each keyed by component and user profile.
 * onCreate builds all five tables, and onUpgrade moves older databases forward in steps. The step
 * from below 8 also moves custom labels and icons out of SharedPreferences into the tables. The
 * nested interfaces and classes only hold the table and column names and icon type codes used in
 * the SQL.
 */
package net.ixlalor.h2launcher;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.compat.UserManagerCompat;
import net.ixlalor.h2launcher.config.CustomInfoHelper;
import net.ixlalor.h2launcher.util.Logger;

public class IconDBHelper extends SQLiteOpenHelper {
    /**
     * Matches the literal version passed to the SQLiteOpenHelper constructor.
     */
    private static final int DB_VERSION = 10;
    private static final String TAG = IconDBHelper.class.getSimpleName();

    /**
     * Column names shared by the icons, dynamicIcon and sound tables; CustomLabel and AssetPack
     * repeat the ones they use.
     */
    public interface CommonColumn {
        public static final String COLUMN_ASSET_PACK = "assetPackName";
        public static final String COLUMN_COMPONENT = "componentName";
        public static final String COLUMN_ROWID = "rowid";
        public static final String COLUMN_USER = "profileId";
    }

    public interface Tables {
        public static final String ASSET_PACK = "assetPack";
        public static final String CUSTOM_LABEL = "customLabel";
        public static final String DYNAMIC_ICON = "dynamicIcon";
        public static final String ICON = "icons";
        public static final String SOUND = "sound";
    }

    /**
     * Columns of the icons table and the codes stored in its iconType column; migration writes 3
     * for custom icons, and the step from version 9 deletes types 1 and 4.
     */
    public abstract class Icon implements CommonColumn {
        public static final String COLUMN_ICON = "icon";
        public static final String COLUMN_ICON_LOW_RES = "icon_low_res";
        public static final String COLUMN_ICON_TYPE = "iconType";
        public static final String COLUMN_LABEL = "label";
        public static final String COLUMN_LAST_UPDATED = "lastUpdated";
        public static final String COLUMN_SYSTEM_STATE = "system_state";
        public static final String COLUMN_VERSION = "version";
        public static final int ICON_TYPE_CUSTOM = 3;
        public static final int ICON_TYPE_DEFAULT = 0;
        public static final int ICON_TYPE_DYNAMIC = 1;
        public static final int ICON_TYPE_DYNAMIC_ICON_CACHE = 4;
        public static final int ICON_TYPE_ICONPACK = 2;

        public Icon() {
        }
    }

    public abstract class DynamicIcon implements CommonColumn {
        public static final String COLUMN_CONFIG = "config";

        public DynamicIcon() {
        }
    }

    public abstract class Sound implements CommonColumn {
        public static final String COLUMN_SOUND = "sound";

        public Sound() {
        }
    }

    public interface CustomLabel {
        public static final String COLUMN_COMPONENT = "componentName";
        public static final String COLUMN_LABEL = "label";
        public static final String COLUMN_ROWID = "rowid";
        public static final String COLUMN_USER = "profileId";
    }

    public interface AssetPack {
        public static final String COLUMN_ASSET_PACK = "assetPackName";
        public static final String COLUMN_LAST_UPDATED = "lastUpdated";
        public static final String COLUMN_ROWID = "rowid";
        public static final String COLUMN_USER = "profileId";
        public static final String COLUMN_VERSION = "version";
    }

    public IconDBHelper(Context context) {
        // A null cursor factory gives the default cursors.
        super(context, "app_icons.db", (SQLiteDatabase.CursorFactory) null, 10);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key includes assetPackName and iconType, so one component and profile can
        // have several rows, one per pack and type.
        db.execSQL("CREATE TABLE IF NOT EXISTS icons (componentName TEXT NOT NULL, profileId INTEGER NOT NULL, lastUpdated INTEGER NOT NULL DEFAULT 0, version INTEGER NOT NULL DEFAULT 0, icon BLOB, icon_low_res BLOB, label TEXT, system_state TEXT, assetPackName TEXT, iconType INTEGER DEFAULT 0, PRIMARY KEY (componentName, profileId, assetPackName, iconType) );");
        db.execSQL("CREATE TABLE IF NOT EXISTS dynamicIcon (componentName TEXT NOT NULL, profileId INTEGER NOT NULL, assetPackName TEXT, config BLOB, PRIMARY KEY (componentName, profileId, assetPackName) );");
        db.execSQL("CREATE TABLE IF NOT EXISTS sound (componentName TEXT NOT NULL, profileId INTEGER NOT NULL, assetPackName TEXT, sound BLOB, PRIMARY KEY (componentName, profileId, assetPackName) );");
        db.execSQL("CREATE TABLE IF NOT EXISTS customLabel (componentName TEXT NOT NULL, profileId INTEGER NOT NULL, label TEXT, PRIMARY KEY (componentName, profileId) );");
        db.execSQL("CREATE TABLE IF NOT EXISTS assetPack (profileId INTEGER NOT NULL, assetPackName TEXT, version INTEGER NOT NULL DEFAULT 0, lastUpdated INTEGER NOT NULL DEFAULT 0, PRIMARY KEY (profileId, assetPackName) );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps chain by rewriting oldVersion: from 7, all three run; from 8, the last two; from
        // 9, only dynamic icon clearing.
        if (oldVersion < 8) {
            // clearDB drops only the icons table; the other tables keep their rows, because
            // onCreate uses CREATE TABLE IF NOT EXISTS.
            clearDB(db);
            migrateCustomInfo(db);
            oldVersion = 8;
        }
        if (oldVersion == 8) {
            alterTableToVersion9(db);
            oldVersion = 9;
        }
        if (oldVersion == 9) {
            clearDynamicIconResource(db);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any downgrade discards cached icon rows only; labels, sounds, dynamic configs and pack
        // versions survive.
        if (oldVersion != newVersion) {
            clearDB(db);
        }
    }

    private void migrateCustomInfo(SQLiteDatabase db) {
        // Uses the application-wide context from LauncherAppState rather than one passed to this
        // helper.
        Context context = LauncherAppState.getInstance().getContext();
        SharedPreferences labelPreferences = context.getSharedPreferences("custom_labels_shared_preferences", 0);
        Map<String, ?> labels = labelPreferences.getAll();
        ContentValues cv = new ContentValues();
        UserHandleCompat user = UserHandleCompat.myUserHandle();
        // Each migrated row is tagged with the serial number of the current user, not with the
        // profile the preference was written under.
        long userId = UserManagerCompat.getInstance(context).getSerialNumberForUser(user);
        for (String component : labels.keySet()) {
            String label = (String) labels.get(component);
            // One ContentValues object is reused, so it is cleared before each row.
            cv.clear();
            cv.put(CustomLabel.COLUMN_LABEL, label);
            cv.put(CustomLabel.COLUMN_COMPONENT, component);
            cv.put(CustomLabel.COLUMN_USER, Long.valueOf(userId));
            db.insert(Tables.CUSTOM_LABEL, null, cv);
        }
        // commit writes synchronously; the labels are removed only after every row has been
        // inserted.
        labelPreferences.edit().clear().commit();
        SharedPreferences iconPreferences = context.getSharedPreferences("custom_icons_shared_preferences", 0);
        Map<String, ?> icons = iconPreferences.getAll();
        for (String component : icons.keySet()) {
            String resourcePathWithPack = (String) icons.get(component);
            if (resourcePathWithPack != null) {
                try {
                    // The value is split on ':' and its first two pieces go to getCustomIcon. A
                    // value without ':' throws ArrayIndexOutOfBoundsException, which the catch
                    // logs before the loop moves on.
                    String[] parts = resourcePathWithPack.split(":");
                    Drawable drawable = CustomInfoHelper.getCustomIcon(context, parts[0], parts[1]);
                    if (drawable != null) {
                        // A drawable that is not a BitmapDrawable throws ClassCastException here,
                        // which the same catch handles.
                        Bitmap iconBitmap = ((BitmapDrawable) drawable).getBitmap();
                        if (iconBitmap != null) {
                            // The resized bitmap replaces the original only when one is returned.
                            Bitmap newIconBitmap = IconCache.checkAndResizeIcon(iconBitmap);
                            if (newIconBitmap != null) {
                                iconBitmap = newIconBitmap;
                            }
                        }
                        if (iconBitmap != null) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            // PNG is lossless, so the quality argument of 100 has no effect.
                            iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] iconData = stream.toByteArray();
                            if (iconData != null && iconData.length > 0) {
                                cv.clear();
                                cv.put(Icon.COLUMN_ICON, iconData);
                                cv.put(Icon.COLUMN_COMPONENT, component);
                                cv.put(Icon.COLUMN_USER, Long.valueOf(userId));
                                // Migrated icons go under the pack name "custom" with
                                // ICON_TYPE_CUSTOM.
                                cv.put(Icon.COLUMN_ASSET_PACK, "custom");
                                cv.put(Icon.COLUMN_ICON_TYPE, (Integer) 3);
                                db.insert(Tables.ICON, null, cv);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.e(TAG, "migrate custom icon error, component = " + component + ", resource path = " + resourcePathWithPack);
                }
            }
        }
        // Cleared even when some entries failed, so a failed icon is not tried again on a later
        // upgrade.
        iconPreferences.edit().clear().commit();
    }

    private void alterTableToVersion9(SQLiteDatabase db) {
        try {
            // When this upgrade began below 8, onCreate has already made assetPack with
            // lastUpdated if it was missing, and the ALTER then fails on the duplicate column; the
            // catch logs that and lets the upgrade continue.
            db.execSQL("ALTER TABLE assetPack ADD COLUMN lastUpdated INTEGER NOT NULL DEFAULT 0");
        } catch (Exception e) {
            Logger.w(TAG, "alert table warning = " + e.getMessage());
        }
    }

    private void clearDynamicIconResource(SQLiteDatabase db) {
        try {
            // Deletes ICON_TYPE_DYNAMIC and ICON_TYPE_DYNAMIC_ICON_CACHE rows, keeping default,
            // icon pack and custom icons.
            db.execSQL("delete from icons where iconType = 1 or iconType = 4");
        } catch (Exception e) {
            Logger.w(TAG, "clearDynamicIconResource warning = " + e.getMessage());
        }
    }

    private void clearDB(SQLiteDatabase db) {
        // Only the icons table is dropped before onCreate recreates whatever is missing.
        db.execSQL("DROP TABLE IF EXISTS icons");
        onCreate(db);
    }
}
