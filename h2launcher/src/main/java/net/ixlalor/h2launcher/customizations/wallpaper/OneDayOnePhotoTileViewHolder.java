package net.ixlalor.h2launcher.customizations.wallpaper;

import android.view.View;

import net.ixlalor.h2launcher.customizations.WallpaperCard;

/**
 * The tile that opens the one-day-one-photo picker; like the gallery tile, its icon comes from
 * the layout.
 */
public class OneDayOnePhotoTileViewHolder extends GalleryTileViewHolder {

    public OneDayOnePhotoTileViewHolder(View itemView, WallpaperCard wallpaperCard) {
        super(itemView, wallpaperCard);
    }
}
