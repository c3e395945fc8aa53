/*
 * Takes the wallpaper currently set on the device through WallpaperManager and feeds it to the
 * migration steps in MigrateWallpaperService. The tile gets mask color 0 and orientation 0, the
 * blur settings are used as stored, and cleanup deletes only the migrated wallpaper file.
 */
package net.ixlalor.h2launcher.migrate;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.File;

import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.customizations.wallpaper.BlurWallpaperSettings;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.UriWallpaperInfo;
import net.ixlalor.h2launcher.util.Logger;

/**
 * A job service for migrating wallpaper from old stock launcher to
 * new version launcher.
 */
public class MigrateOxygenWallpaperService extends MigrateWallpaperService {
    public MigrateOxygenWallpaperService() {
        super(MigrateOxygenWallpaperService.class.getSimpleName());
    }

    @Override
    protected Bitmap getWallpaperForMigration() {
        WallpaperManager wm = WallpaperManager.getInstance(mContext);
        Drawable drawable = wm.getDrawable();

        Bitmap bitmap = null;
        // Only a BitmapDrawable yields a bitmap; any other drawable type, or null, leaves bitmap
        // null, and the base class then aborts the migration.
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable)drawable).getBitmap();
        }

        if (bitmap == null || bitmap.isRecycled()) {
            Logger.e(mTag, "failed to create wallpaper bitmap");
            bitmap = null;
        }

        return bitmap;
    }

    @Override
    protected UriWallpaperInfo createWallpaperTile(File output) {
        // With mask color 0 here, the WallpaperColor that the base class stores later also carries
        // 0.
        final int maskColor = 0;
        final int orientation = 0;
        Uri input = Uri.fromFile(output);
        return new UriWallpaperInfo(input, input, maskColor, orientation);
    }

    @Override
    protected BlurWallpaperSettings createBlurWallpaperSettings(UriWallpaperInfo info) {
        // Returned unchanged, so the blurEnabled flag written into the wallpaper color is whatever
        // was saved before.
        return PreferencesHelper.getBlurWallpaperSettings(mContext);
    }

    @Override
    protected void cleanUpMigratedPreferencesAndFiles() {
        File dir = mContext.getFilesDir();

        for (File file : dir.listFiles()) {
            if (file.getName().equals(MIGRATED_WALLPAPER_FILENAME)) {
                boolean result = file.delete();
                if (!result) {
                    Logger.d(mTag, "failed to delete file: %s", file.getAbsolutePath());
                }
            }
        }
    }
}
