/*
 * Supplies the old launcher's wallpaper to the migration steps in MigrateWallpaperService.
 * getWallpaperForMigration reads a file Uri from the job's transient extras, decodes it into a
 * portrait background bitmap and records the bitmap's dominant color in mMaskColor.
 * createWallpaperTile and createBlurWallpaperSettings then carry that color and portrait
 * orientation into the new tile and the blur settings, with blur turned on. Cleanup removes
 * leftover image files and the old preferences file.
 */
package net.ixlalor.h2launcher.migrate;

import android.app.job.JobParameters;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.customizations.wallpaper.BlurWallpaperSettings;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.UriWallpaperInfo;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.WallpaperTileInfo;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.WallpaperUtils;

/**
 * A job service for migrating wallpaper from old Hydrogen launcher
 * to new version launcher.
 */
public class MigrateHydrogenWallpaperService extends MigrateWallpaperService {
    /**
     * Key under which the job's transient extras carry the wallpaper file's Uri; only its path is
     * used, and it is read as a local file.
     */
    public static final String EXTRA_WALLPAPER_URI = "extra_wallpaper_uri";

    /**
     * Set only when getWallpaperForMigration produces a bitmap, and stays 0 otherwise.
     * createWallpaperTile reads it afterwards, so the base class's call order carries the color
     * from one step to the next.
     */
    private int mMaskColor;

    public MigrateHydrogenWallpaperService() {
        super(MigrateHydrogenWallpaperService.class.getSimpleName());
    }

    @Override
    protected Bitmap getWallpaperForMigration() {
        Uri fileUri = null;
        JobParameters params = getJobParameters();
        if (params != null) {
            Bundle extras = params.getTransientExtras();
            if (extras != null) {
                fileUri = extras.getParcelable(EXTRA_WALLPAPER_URI);
            }
        }

        Bitmap bitmap = null;
        if (fileUri == null) {
            Logger.e(mTag, "cannot find hydrogen wallpaper file in intent");
        } else {
            Logger.d(mTag, "hydrogen wallpaper uri path: %s", fileUri.getPath());

            File hydrogenWallpaper = new File(fileUri.getPath());
            if (!hydrogenWallpaper.exists()) {
                Logger.e(mTag, "hydrogen wallpaper file doesn't exist");
            } else {
                Logger.d(mTag, "hydrogen wallpaper: %s", hydrogenWallpaper.getPath());

                Uri uri = Uri.fromFile(hydrogenWallpaper);
                WallpaperUtils.CreateParams createParams = new WallpaperUtils.CreateParams(uri,
                        1, false, WallpaperTileInfo.WALLPAPER_ORIENTATION_PORTRAIT);
                bitmap = WallpaperUtils.createBackground(mContext, createParams);

                // A null or recycled bitmap is returned as null, which makes the base class abort
                // the migration.
                if (bitmap == null || bitmap.isRecycled()) {
                    Logger.e(mTag, "failed to create wallpaper bitmap");
                    bitmap = null;
                } else {
                    mMaskColor = WallpaperUtils.getDominantColor(bitmap);
                }
            }
        }

        return bitmap;
    }

    @Override
    protected UriWallpaperInfo createWallpaperTile(File output) {
        Uri input = Uri.fromFile(output);
        return new UriWallpaperInfo(input, input, mMaskColor, WallpaperTileInfo.WALLPAPER_ORIENTATION_PORTRAIT);
    }

    @Override
    protected BlurWallpaperSettings createBlurWallpaperSettings(UriWallpaperInfo info) {
        BlurWallpaperSettings settings = PreferencesHelper.getBlurWallpaperSettings(mContext);
        // Starts from the stored settings and overrides only these three fields.
        settings.blurEnabled = true;
        settings.maskColor = info.getMaskColor();
        settings.orientation = info.getOrientation();
        return settings;
    }

    @Override
    protected void cleanUpMigratedPreferencesAndFiles() {
        File dir = mContext.getFilesDir();

        // Exact names match the migrated and current wallpaper files, and substrings match temp
        // image and thumbnail files; a failed delete is logged and the loop continues.
        for (File file : dir.listFiles()) {
            String filename = file.getName();

            if (filename.equals(MIGRATED_WALLPAPER_FILENAME) ||
                    filename.equals("current_wallpaper") ||
                    filename.contains("temp_img_filename") ||
                    filename.contains("temp_thumb_filename")) {
                boolean result = file.delete();
                if (!result) {
                    Logger.d(mTag, "failed to delete file: %s", file.getAbsolutePath());
                }
            }
        }

        final String HYDROGEN_PREFERENCES_FILENAME_STRING = "com.ixlalor.hydrogen.launcher_preferences";
        MigrationManager.deletePref(mContext, HYDROGEN_PREFERENCES_FILENAME_STRING);
    }
}
