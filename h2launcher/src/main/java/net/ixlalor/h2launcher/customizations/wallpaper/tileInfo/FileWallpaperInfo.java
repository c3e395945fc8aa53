/*
 * Wallpaper tile backed by an image file on disk. Both constructors record the file's absolute
 * path as the wallpaper value, along with mask color, orientation and name; only the first sets a
 * thumbnail. getWallpaperBitmap decodes the file through WallpaperUtils. onClick builds on it to
 * show a cached preview on the card, and onSave builds on it to save the image and record this
 * tile in preferences.
 */
package net.ixlalor.h2launcher.customizations.wallpaper.tileInfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;

import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.customizations.WallpaperCard;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.WallpaperUtils;

/**
 * Wallpaper tile that represents an image file.
 *
 */

public class FileWallpaperInfo extends WallpaperTileInfo {
    private static final String TAG = FileWallpaperInfo.class.getSimpleName();

    /** The image file of this wallpaper. */
    private File mFile;

    public FileWallpaperInfo(File file, Drawable thumb, int maskColor, int orientation, String name) {
        super();

        this.mFile = file;
        this.mThumb = thumb;
        init(Type.FILE, mFile.getAbsolutePath(), maskColor, orientation, name);
    }

    public FileWallpaperInfo(File file, int maskColor, int orientation, String name) {
        super();
        this.mFile = file;
        init(Type.FILE, mFile.getAbsolutePath(), maskColor, orientation, name);
    }

    private void init(Type type, String wallpaper, int maskColor, int orientation, String name) {
        this.mType = type;
        this.mWallpaper = wallpaper;
        this.mMaskColor = maskColor;
        this.mOrientation = orientation;
        this.mName = name;
    }

    /**
     * The key holds only the file path, so every inset type shares one cached preview for a given
     * file.
     */
    @Override
    public String getPreviewCacheKey(int insetType) {
        return "preview_file_" + mFile.getAbsolutePath();
    }

    @Override
    public void onClick(WallpaperCard wallpaperCard, int insetType, boolean isPostInflate) {
        // When isPostInflate is false, the click does nothing.
        if (isPostInflate) {
            final String cacheKey = getPreviewCacheKey(insetType);
            Bitmap bitmap = wallpaperCard.getImageFromCache(cacheKey);
            if (bitmap == null) {
                final Context context = wallpaperCard.getContext();
                bitmap = getWallpaperBitmap(context, insetType);
                if (bitmap == null) {
                    Logger.e(TAG, "failed to decode file: %s", mFile.getAbsolutePath());
                    return;
                }
                // Build the preview from a JPEG-compressed copy of the image.
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 70 of 100. The resulting bytes, not the file, go to createBackground
                // with its boolean argument set to true, unlike the false used in
                // getWallpaperBitmap.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, baos);
                final WallpaperUtils.CreateParams params = new WallpaperUtils.CreateParams(baos.toByteArray(), insetType, true, mOrientation);
                bitmap = WallpaperUtils.createBackground(context, params);
            }
            wallpaperCard.setWallpaper(insetType, cacheKey, bitmap);
        }
    }

    @Override
    public void onSave(Context ctx, int loc) {
        Bitmap wallpaperBitmap = getWallpaperBitmap(ctx, loc);
        // A file that fails to decode ends the save early, so nothing is written and no tile is
        // recorded in preferences.
        if (wallpaperBitmap == null) {
            return;
        }
        WallpaperUtils.saveWallpaperByInputStream(ctx, wallpaperBitmap, loc);

        if (wallpaperBitmap != null)
            wallpaperBitmap.recycle();
        // Location 1 records this tile through setWallpaperTile; every other value records it
        // through setLockWallpaperTile.
        if (loc == 1) {
            PreferencesHelper.setWallpaperTile(ctx, this);
        } else {
            PreferencesHelper.setLockWallpaperTile(ctx, this);
        }
    }

    @Override
    public Bitmap getWallpaperBitmap(final Context ctx, final int loc) {
        Uri wallpaperUri = Uri.fromFile(mFile);
        WallpaperUtils.CreateParams params = new WallpaperUtils.CreateParams(wallpaperUri, loc, false, mOrientation);
        Bitmap bitmap = WallpaperUtils.createBackground(ctx, params);
        if (bitmap == null) {
            Logger.e(TAG, "failed to get wallpaper bitmap");
        }

        return bitmap;
    }

}
