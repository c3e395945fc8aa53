/*
 * Tile for a system live wallpaper: it holds the wallpaper's WallpaperInfo and, when clicked,
 * hands that wallpaper's component to the system live wallpaper preview.
 */
package net.ixlalor.h2launcher.customizations.wallpaper.tileInfo;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import net.ixlalor.h2launcher.customizations.WallpaperCard;

/**
 * Wallpaper tile that opens the system live wallpaper preview.
 *
 */
public class LiveWallpaperTileInfo extends ExternalWallpaperTileInfo {

    /** The description of this live wallpaper. */
    WallpaperInfo mInfo;

    public LiveWallpaperTileInfo(Drawable thumbnail, String label, WallpaperInfo info) {
        super();

        this.mThumb = thumbnail;
        this.mLabel = label;
        this.mInfo = info;

        // Sets the inherited live flag; the type stays EXTERNAL, as set by the superclass
        // constructor.
        this.mIsLive = true;
    }

    @Override
    public void onClick(WallpaperCard wallpaperCard, int insetType, boolean isPostInflate) {
        final Intent preview = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        preview.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, mInfo.getComponent());
        // Starts on every click, whatever the inset type or inflate state; request code 26 is the
        // same one ThirdPartyWallpaperTile uses.
        wallpaperCard.startActivityForResult(preview, 26);
    }

    public Drawable getThumbnail() {
        return mThumb;
    }

    public WallpaperInfo getInfo() {
        return mInfo;
    }
}
