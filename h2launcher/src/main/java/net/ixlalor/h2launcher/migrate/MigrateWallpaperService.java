/*
 * Defines the wallpaper migration steps shared by subclasses, which supply the source bitmap, the
 * tile info, the blur settings and the cleanup. onSetWallpaper gets the bitmap, writes it as a PNG
 * named migrated_wallpaper in the app's files directory and builds a UriWallpaperInfo on that
 * file. It then invalidates the preview model, stores the blur settings, loads and saves the tile,
 * stores the wallpaper color and marks setup complete. A failed step throws, the error is logged
 * and later steps are skipped, while cleanup runs either way.
 */
package net.ixlalor.h2launcher.migrate;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.customizations.WallpaperPreview;
import net.ixlalor.h2launcher.customizations.wallpaper.BlurWallpaperSettings;
import net.ixlalor.h2launcher.customizations.wallpaper.WallpaperColor;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.UriWallpaperInfo;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.wallpaper.SetWallpaperService;

/**
 * A service class to do the actual wallpaper migration in the migration job.
 *
 * <p>This is the base class for other wallpaper migration services that defines common
 * migration procedures. Subclass should implement some additional callback methods.
 */
public abstract class MigrateWallpaperService extends SetWallpaperService {
    protected static final String MIGRATED_WALLPAPER_FILENAME = "migrated_wallpaper";

    protected final String mTag;
    /**
     * Application context assigned in onCreate; every hook and saveWallpaperToFile read it, so
     * none of them can run before onCreate.
     */
    protected Context mContext;

    public MigrateWallpaperService(String name) {
        super(name);
        mTag = name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(mTag, "onCreate");

        mContext = getApplicationContext();
    }

    @Override
    protected void onSetWallpaper() {
        try {
            Bitmap bitmap = getWallpaperForMigration();
            if (bitmap == null || bitmap.isRecycled()) {
                throw new RuntimeException("failed to get wallpaper for migration");
            }

            File output = saveWallpaperToFile(bitmap);
            if (output == null || !output.exists()) {
                throw new RuntimeException("failed to create wallpaper file");
            }

            UriWallpaperInfo info = createWallpaperTile(output);
            if (info == null) {
                throw new RuntimeException("failed to create uri wallpaper tile info");
            }

            WallpaperPreview.Model model = WallpaperPreview.Model.getInstance(mContext);
            model.invalidateWallpaper(mContext, 1);

            // Blur settings are stored before the tile is saved, and settings.blurEnabled then
            // feeds the WallpaperColor below.
            BlurWallpaperSettings settings = createBlurWallpaperSettings(info);
            PreferencesHelper.setBlurWallpaperSettings(mContext, settings);
            info.loadImage(mContext, 1);
            info.onBeforeSave(info.getOrientation());
            info.onSave(mContext, 1);

            int maskColor = info.getMaskColor();
            WallpaperColor wallpaperColor = new WallpaperColor(0,
                    maskColor, settings.blurEnabled);
            PreferencesHelper.setWallpaperColor(mContext, wallpaperColor);

            PreferencesHelper.setWallpaperSetupCompleted(mContext);
        } catch (Exception ex) {
            Logger.e(mTag, "error while migrating wallpaper: %s", ex.getMessage());
        } finally {
            // Runs after success and failure alike; both subclasses' cleanups delete the
            // migrated_wallpaper file even after the tile was saved from it.
            cleanUpMigratedPreferencesAndFiles();
        }
    }

    // Get the wallpaper to migrate.
    protected abstract Bitmap getWallpaperForMigration();

    // Create the new wallpaper tile info.
    protected abstract UriWallpaperInfo createWallpaperTile(File output);

    // Create the wallpaper blur setting.
    protected abstract BlurWallpaperSettings createBlurWallpaperSettings(UriWallpaperInfo info);

    // Clean up wallpaper migration preferences keys and files.
    protected abstract void cleanUpMigratedPreferencesAndFiles();

    /**
     * Compresses the bitmap to PNG in memory, where the quality value 100 has no effect because
     * PNG is lossless. It then writes the bytes with openFileOutput under the same name, so the
     * returned File points to the written file. Returns null if compression or writing fails, and
     * onSetWallpaper turns that into an abort.
     */
    private File saveWallpaperToFile(Bitmap bitmap) {
        File output = new File(mContext.getFilesDir(), MIGRATED_WALLPAPER_FILENAME);

        ByteArrayOutputStream stream = new ByteArrayOutputStream(2048);
        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
            byte[] bytes = stream.toByteArray();
            try (FileOutputStream fos = mContext.openFileOutput(output.getName(), Context.MODE_PRIVATE)) {
                fos.write(bytes);
            } catch (IOException e) {
                Logger.e(mTag, "Failed writing images to storage " + e);
                output = null;
            }
        } else {
            Logger.w(mTag, "Cannot compress bitmap.");
            output = null;
        }

        return output;
    }
}
