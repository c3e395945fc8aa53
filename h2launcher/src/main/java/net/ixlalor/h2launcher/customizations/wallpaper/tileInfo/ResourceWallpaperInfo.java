/*
 * Tile for a wallpaper bundled as an image resource, optionally paired with an overlay image. The
 * constructor records the resource name as the wallpaper value, which throws
 * Resources.NotFoundException for an unknown ID. hasOverlay picks the overlay image for location
 * 1, and both the preview in onClick and the bitmap in getWallpaperBitmap use that choice.
 */
package net.ixlalor.h2launcher.customizations.wallpaper.tileInfo;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.customizations.WallpaperCard;
import net.ixlalor.h2launcher.util.WallpaperUtils;

/**
 * Wallpaper tile/item that represents a bundled wallpaper resource.
 *
 */
public class ResourceWallpaperInfo extends WallpaperTileInfo {

    /** Resources the wallpaper images are loaded from. */
    private Resources mResources;
    private int mResId;
    private int mOverlayResId;

    public ResourceWallpaperInfo(Resources res, String name, int resId, int orientation) {
        super();

        this.mResources = res;
        this.mResId = resId;
        this.mType = Type.RESOURCE;
        this.mOrientation = orientation;
        this.mWallpaper = mResources.getResourceName(mResId);
        this.mName = name;
    }

    /**
     * An ID of 0 stores no overlay name, and hasOverlay then picks the base image for every
     * location.
     */
    public void setOverlayResId(int overlayResId) {
        this.mOverlayResId = overlayResId;
        if (mOverlayResId != 0) {
            this.mOverlayWallpaper = mResources.getResourceName(mOverlayResId);
        }
    }

    /**
     * True only for location 1 with a positive overlay ID. With an overlay set, 1 yields the
     * overlay and 0 the base image.
     */
    private boolean hasOverlay(int whichWallpaper) {
        if (whichWallpaper == 1 && mOverlayResId > 0)
            return true;
        return false;
    }

    /**
     * Includes the inset type, so resource 42 gives preview_res_42_0 and preview_res_42_1 as
     * separate cache entries.
     */
    @Override
    public String getPreviewCacheKey(int insetType) {
        return "preview_res_" + mResId + "_" + insetType;
    }

    @Override
    public void onClick(WallpaperCard wallpaperCard, int insetType, boolean isPostInflate) {
        if (isPostInflate) {
            final String cacheKey = getPreviewCacheKey(insetType);
            Bitmap bitmap = wallpaperCard.getImageFromCache(cacheKey);
            if (bitmap == null) {
                int wallpaperResId = hasOverlay(insetType) ? mOverlayResId : mResId;
                final WallpaperUtils.CreateParams params = new WallpaperUtils.CreateParams(wallpaperResId, insetType, true, mOrientation);
                bitmap = WallpaperUtils.createBackground(wallpaperCard.getContext(), params);
            }
            wallpaperCard.setWallpaper(insetType, cacheKey, bitmap);
        }
    }

    @Override
    public void onSave(Context ctx, int loc) {
        Bitmap wallpaperBitmap = getWallpaperBitmap(ctx, loc);
        WallpaperUtils.saveWallpaperByInputStream(ctx, wallpaperBitmap, loc);

        if (wallpaperBitmap != null)
            wallpaperBitmap.recycle();
        // Location 1 records this tile through setWallpaperTile; any other value records it
        // through setLockWallpaperTile.
        if (loc == 1) {
            PreferencesHelper.setWallpaperTile(ctx, this);
        } else {
            PreferencesHelper.setLockWallpaperTile(ctx, this);
        }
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
    public Bitmap getWallpaperBitmap(final Context ctx, final int loc) {
        int wallpaperResId = hasOverlay(loc) ? mOverlayResId : mResId;
        // Decodes the full image from the Resources given at construction, not from the caller's
        // context.
        return BitmapFactory.decodeResource(mResources, wallpaperResId);
    }

}
