/*
 * Binds the gallery tile with the base holder's shared setup, then sets a thumbnail only if the
 * tile info carries one. A null thumb leaves the icon the layout already shows.
 */
package net.ixlalor.h2launcher.customizations.wallpaper;

import android.view.View;

import net.ixlalor.h2launcher.customizations.WallpaperCard;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.WallpaperTileInfo;

/** The "pick from gallery" tile; its icon comes from the layout. */
public class GalleryTileViewHolder extends WallpapersGridAdapter.BaseWallpaperTileViewHolder {

    public GalleryTileViewHolder(View itemView, WallpaperCard wallpaperCard) {
        super(itemView, wallpaperCard);
    }

    @Override
    protected void bind(WallpaperTileInfo info) {
        setupItemView(info);
        if (mImageView != null && info.mThumb != null) {
            mImageView.setImageDrawable(info.mThumb);
        }
    }
}
