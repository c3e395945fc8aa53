/*
 * Runs a one-time switch of the stored wallpaper tile to the current blur wallpaper component.
 * performMigration reads the last migrated component from preferences and does nothing if it
 * already equals LATEST_ONEPLUS_BLUR_WALLPAPER. Otherwise, when WallpaperUtils reports a legacy
 * blur wallpaper, the saved tile is saved again through onBeforeSave and then onSave. The latest
 * component is recorded whether or not a tile was saved again, so later calls stop at the first
 * check.
 */
package net.ixlalor.h2launcher.migrate;

import android.content.ComponentName;
import android.content.Context;

import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.WallpaperTileInfo;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.WallpaperUtils;

/**
 * A helper class for migrating to the latest version of OnePlus blur wallpaper.
 */
public class BlurWallpaperMigration {
    private static final String TAG = BlurWallpaperMigration.class.getSimpleName();

    private static final ComponentName LATEST_ONEPLUS_BLUR_WALLPAPER = WallpaperUtils.ONEPLUS_BLUR_WALLPAPER;

    static void performMigration(Context context) {
        boolean wallpaperMigrated = isWallpaperMigrated(context);

        Logger.d(TAG, "[performMigration] isWallpaperMigrated=%b", wallpaperMigrated);

        if (!wallpaperMigrated) {
            // check if an older version of blur wallpaper is set, and migrates to the newest one
            if (WallpaperUtils.isLegacyOnePlusBlurWallpaper(context)) {
                WallpaperTileInfo tileInfo = PreferencesHelper.getWallpaperTile(context);
                Logger.d(TAG, "[performMigration] migrate to latest blur wallpaper: tileInfo=%s", (tileInfo == null ? "null" : tileInfo));
                if (tileInfo != null) {
                    // onBeforeSave is given the tile's own orientation before onSave writes the
                    // tile with value 1; a null tile skips both calls.
                    tileInfo.onBeforeSave(tileInfo.getOrientation());
                    tileInfo.onSave(context, 1);
                }
            }

            // update migration status
            setWallpaperMigrated(context);
        }
    }

    private static boolean isWallpaperMigrated(Context context) {
        ComponentName lastMigratedWallpaper = PreferencesHelper.getLastMigratedWallpaper(context);
        // A null or any other stored component counts as not migrated, so changing the constant
        // makes the migration run again.
        return lastMigratedWallpaper != null && LATEST_ONEPLUS_BLUR_WALLPAPER.equals(lastMigratedWallpaper);
    }

    private static void setWallpaperMigrated(Context context) {
        Logger.d(TAG, "[performMigration] setWallpaperMigrated");
        PreferencesHelper.setLastMigratedWallpaper(context, LATEST_ONEPLUS_BLUR_WALLPAPER);
    }
}
