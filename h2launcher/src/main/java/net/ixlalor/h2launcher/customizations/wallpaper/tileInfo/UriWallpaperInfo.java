/*
 * Represents a wallpaper tile backed by an image URI, marked as a FILE type, whose path starts as
 * the URI's path. loadImage renders a preview from mUri and caches it in WallpaperImageCache under
 * a key built only from mUri. It also builds a thumbnail from mSourceUri. onClick later reads that
 * preview back through the card's cache, so loadImage must run first for a click to apply
 * anything. onSave renders a full bitmap, writes wallpaper files, may pass the bitmap to the
 * wallpaper service, records the tile in preferences and recycles the bitmap.
 */
package net.ixlalor.h2launcher.customizations.wallpaper.tileInfo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Size;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.customizations.WallpaperCard;
import net.ixlalor.h2launcher.customizations.wallpaper.BitmapUtils;
import net.ixlalor.h2launcher.customizations.wallpaper.WallpaperImageCache;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.WallpaperUtils;

public class UriWallpaperInfo extends WallpaperTileInfo {

    private static final String TAG = UriWallpaperInfo.class.getSimpleName();
    /**
     * The source URI supplies the name, the EXIF rotation and the thumbnail; mUri is what gets
     * rendered and what the preview cache key is built from.
     */
    private Uri mSourceUri;
    private Uri mUri;
    private Bitmap mThumbnail;
    public UriWallpaperInfo(Uri sourceUri, Uri uri, int maskColor, int orientation) {
        mSourceUri = sourceUri;
        mUri = uri;
        mWallpaper = uri.getPath();
        mType = Type.FILE;
        mMaskColor = maskColor;
        mOrientation = orientation;
        // The name is the source URI string, or null when no source URI is given.
        mName = mSourceUri != null ? mSourceUri.toString() : null;
    }

    /**
     * Appends the same serial number to both the path and the name, so "/a/b" with serial "7"
     * becomes "/a/b7".
     */
    public void updateMetaData(String serialNumber) {
        mWallpaper += serialNumber;
        mName += serialNumber;
    }

    public void loadImage(Context context, int orientation) {

        // The third argument is true only here; onSave and getWallpaperBitmap pass false for their
        // full renders.
        WallpaperUtils.CreateParams params = new WallpaperUtils.CreateParams(
                mUri, orientation, true, mOrientation);
        Bitmap bitmap = WallpaperUtils.createBackground(context, params);
        String previewCacheKey = getPreviewCacheKey(orientation);
        // Only the first bitmap rendered for a URI is cached; later calls keep the existing entry
        // even though they render a new bitmap.
        if (WallpaperImageCache.getImage(previewCacheKey) == null) {
            WallpaperImageCache.cacheImage(previewCacheKey, bitmap);
        }

        if(bitmap != null){
            // The thumbnail comes from the source URI rather than mUri and is rotated by the angle
            // read from that URI's EXIF data.
            int rotation = BitmapUtils.getRotationFromExif(context, mSourceUri);
            Size defaultThumbnailSize = WallpaperCard.getDefaultThumbnailSize(context.getResources());
            mThumbnail = WallpaperUtils.createThumbnail(
                    defaultThumbnailSize,
                    context,
                    mSourceUri,
                    null,
                    null,
                    0,
                    rotation,
                    false);
            // mThumbnail stays null until a load succeeds, and onSave passes it to
            // saveWallpaperFiles as it stands.
            mThumb = new BitmapDrawable(context.getResources(), mThumbnail);

        }
    }

    public Bitmap getThumbnail(){
        return mThumbnail;
    }

    @Override
    public String getPreviewCacheKey(int orientation) {
        // The orientation argument is ignored, so all orientations share one cache entry per URI.
        return "preview_uri_" + mUri.toString();
    }

    @Override
    public void onClick(WallpaperCard card, int orientation, boolean portrait) {

        // Non-portrait clicks do nothing.
        if (portrait) {
            String previewCacheKey = getPreviewCacheKey(orientation);
            Bitmap bitmap = card.getImageFromCache(previewCacheKey);
            if (bitmap != null) {
                card.setWallpaper(orientation, previewCacheKey, bitmap);
            } else {

                Logger.w(TAG, "Couldn't get bitmap");
            }
        }
    }

    @Override
    public void onSave(Context context, int orientation) {
        final WallpaperUtils.CreateParams params = new WallpaperUtils.CreateParams(
                mUri, orientation, false, mOrientation);

        final Bitmap wallpaper = WallpaperUtils.createBackground(context, params);
        if (wallpaper == null) {
            Logger.w(TAG, "cannot apply the wallpaper cause the bitmap is null object.");
            return;
        }

        Logger.d(TAG, "apply wallpaper size width = %d , height = %d",
                wallpaper.getWidth(), wallpaper.getHeight());

        // mWallpaper is replaced by the value saveWallpaperFiles returns, so a later serialize
        // stores that value instead of the URI path.
        mWallpaper = WallpaperUtils.saveWallpaperFiles(
                context, wallpaper, mThumbnail, orientation, mMaskColor, mOrientation, mName);


        // We need to sent the wallpaper bitmap to wallpaper manager service
        // for the home screen or lock screen application.
        if (orientation == 0
                || orientation == 1
                && mOrientation == mHomeScreenOrientation) {
            // Because && binds before ||, this runs for orientation 0 whatever the tile
            // orientation is, and for orientation 1 only when the tile orientation equals the
            // mHomeScreenOrientation set by onBeforeSave.
            long start = System.currentTimeMillis();
            WallpaperUtils.saveWallpaperByInputStream(context, wallpaper, orientation);
            long end = System.currentTimeMillis();
            Logger.d(TAG, "apply to wallpaperManager spend %d ms", (end - start));
        }

        // Orientation 1 with a matching tile orientation records the home tile, and orientation 0
        // records the lock-screen tile; any other combination leaves preferences unchanged.
        if (orientation == 1 && mOrientation == mHomeScreenOrientation) {
            PreferencesHelper.setWallpaperTile(context, this);
        } else if (orientation == 0) {
            PreferencesHelper.setLockWallpaperTile(context, this);
        }

        // Recycling comes only after both the file save and the service call have used the bitmap.
        wallpaper.recycle();
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public boolean isNamelessWallpaper() {
        return true;
    }

    @Override
    public Bitmap getWallpaperBitmap(Context context, int orientation) {
        WallpaperUtils.CreateParams params = new WallpaperUtils.CreateParams(
                mUri, orientation, false, mOrientation);
        Bitmap bitmap = WallpaperUtils.createBackground(context, params);
        if (bitmap == null) {
            Logger.e(TAG, "failed to get wallpaper bitmap");
            return null;
        }

        // The bitmap is encoded as quality-100 JPEG in memory and decoded again, so callers get a
        // freshly decoded bitmap, not the one createBackground returned; 2048 is only the starting
        // buffer size.
        ByteArrayOutputStream stream = new ByteArrayOutputStream(2048);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        ByteArrayInputStream sbs = new ByteArrayInputStream(stream.toByteArray());
        return BitmapFactory.decodeStream(sbs);
    }
}
