/*
 * Rewrites the stored wallpaper tile preference when its stored version differs from
 * WALLPAPER_PREFERENCE_VERSION. MigrationManager.migrateWallpaperPreference calls onUpgrade. From
 * version 0, updateResourceEntryName runs, and for one device tag it renames the resource entry in
 * the saved tile JSON using a fixed old-to-new name table. The tile is read as a raw string and
 * its old package name corrected. It is then parsed to check its type and name, rewritten as text,
 * deserialized and saved back.
 */
package net.ixlalor.h2launcher.migrate;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.WallpaperTileInfo;
import net.ixlalor.h2launcher.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class WallpaperPreferenceMigration {
    private static final String TAG = WallpaperPreferenceMigration.class.getSimpleName();

    /**
     * Target version of the stored wallpaper preference; a higher value needs a matching case in
     * onUpgrade.
     */
    static final int WALLPAPER_PREFERENCE_VERSION = 1;

    /**
     * Keys are matched as suffixes of the tile's name. Targets overlap with keys, e.g. wallpaper_6
     * -> wallpaper_1 while wallpaper_1 -> wallpaper_19, so a name must be mapped only once.
     */
    private static final Map<String, String> sOnePlus3TWallpaperResEntryNameMap = new HashMap<>();

    static {
        // Maps old OnePlus 3T wallpaper resource entry names to their new names
        sOnePlus3TWallpaperResEntryNameMap.put("wallpaper_0", "wallpaper_18");
        sOnePlus3TWallpaperResEntryNameMap.put("wallpaper_1", "wallpaper_19");
        sOnePlus3TWallpaperResEntryNameMap.put("wallpaper_2", "wallpaper_20");
        sOnePlus3TWallpaperResEntryNameMap.put("wallpaper_3", "wallpaper_21");
        sOnePlus3TWallpaperResEntryNameMap.put("wallpaper_4", "wallpaper_22");
        sOnePlus3TWallpaperResEntryNameMap.put("wallpaper_5", "wallpaper_23");
        sOnePlus3TWallpaperResEntryNameMap.put("wallpaper_6", "wallpaper_1");
        sOnePlus3TWallpaperResEntryNameMap.put("wallpaper_7", "wallpaper_2");
        sOnePlus3TWallpaperResEntryNameMap.put("wallpaper_8", "wallpaper_3");
        sOnePlus3TWallpaperResEntryNameMap.put("wallpaper_9", "wallpaper_4");
        sOnePlus3TWallpaperResEntryNameMap.put("wallpaper_10", "wallpaper_5");
        sOnePlus3TWallpaperResEntryNameMap.put("wallpaper_11", "wallpaper_16");
        sOnePlus3TWallpaperResEntryNameMap.put("wallpaper_12", "wallpaper_6");
        sOnePlus3TWallpaperResEntryNameMap.put("wallpaper_13", "wallpaper_8");
        sOnePlus3TWallpaperResEntryNameMap.put("wallpaper_14", "wallpaper_9");
        sOnePlus3TWallpaperResEntryNameMap.put("wallpaper_15", "wallpaper_10");
        sOnePlus3TWallpaperResEntryNameMap.put("wallpaper_16", "wallpaper_13");
    }

    static void onUpgrade(Context context, int oldVersion, int newVersion) {
        Logger.d(TAG, "onUpgrade: oldVersion=%d, newVersion=%d", oldVersion, newVersion);
        switch (oldVersion) {
            // Falls through into case 1 on purpose, so the rename runs and the success log
            // follows.
            case 0:
                updateResourceEntryName(context);
            case 1:
                Logger.d(TAG, "wallpaper preference migrated successfully");
                break;
            // Any other version, e.g. 2 or -1, changes nothing and only logs a warning.
            default:
                Logger.w(TAG, "wallpaper preference migration failed");
                break;
        }
    }

    private static void updateResourceEntryName(Context context) {
        final String device = Utilities.getDeviceTag();
        Logger.d(TAG, "device is %s", device);
        // Any other device tag leaves the preference untouched.
        switch (device) {
            // OnePlus 3T
            case "15811":
                updateOnePlus3TResourceEntryName(context);
        }
    }

    private static void updateOnePlus3TResourceEntryName(Context context) {
        String oldTileInfoStr = PreferencesHelper.getRawWallpaperTile(context);
        Logger.d(TAG, "current wallpaper tile info is %s", oldTileInfoStr);

        if (TextUtils.isEmpty(oldTileInfoStr)) {
            Logger.d(TAG, "current wallpaper tile is empty, skip update res entry name");
            return;
        }

        // The package name is corrected before parsing, so the deserialized new tile refers to
        // this package. The corrected string is saved only if a rename below matches.
        oldTileInfoStr = MigrationManager.correctLauncherPackageName(context, oldTileInfoStr);
        JSONObject oldTileInfoJson;
        try {
            oldTileInfoJson = new JSONObject(oldTileInfoStr);
        } catch (JSONException e) {
            Logger.e(TAG, "cannot create wallpaper tile info from JSON, error=" + e);
            return;
        }

        // optString returns "" when the key is missing.
        final String state = oldTileInfoJson.optString("type");
        final WallpaperTileInfo.Type type = WallpaperTileInfo.Type.fromString(state);
        // Only resource tiles carry a resource entry name to rename; tiles of any other type are
        // left as stored.
        if (!WallpaperTileInfo.Type.RESOURCE.equals(type)) {
            Logger.d(TAG, "no need to update res entry name for type %s, skip migration", type);
            return;
        }

        final String resEntryName = oldTileInfoJson.optString("name");
        if (TextUtils.isEmpty(resEntryName)) {
            Logger.w(TAG, "empty wallpaper name, skip migration");
            return;
        }

        // No key is a suffix of another key, so at most one entry can match even though HashMap
        // order is unspecified. If none matches, the stored preference stays as it was.
        for (Map.Entry<String, String> entry : sOnePlus3TWallpaperResEntryNameMap.entrySet()) {
            final String oldResEntryName = entry.getKey();
            if (resEntryName.endsWith(oldResEntryName)) {
                final String newResEntryName = entry.getValue();
                // Replaces every occurrence in the whole JSON string. For example, a name ending
                // in wallpaper_6 ends in wallpaper_1 afterwards.
                final String newTileInfoStr = oldTileInfoStr.replace(oldResEntryName, newResEntryName);
                final WallpaperTileInfo newTileInfo = WallpaperTileInfo.deserialize(context, newTileInfoStr);
                // When the rewritten JSON cannot be deserialized, nothing is stored and the old
                // tile string remains.
                if (newTileInfo == null) {
                    Logger.w(TAG, "failed to migrate wallpaper preference");
                    return;
                }
                PreferencesHelper.setWallpaperTile(context, newTileInfo);
                return;
            }
        }
    }
}
