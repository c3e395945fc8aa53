package net.ixlalor.h2launcher.customizations.wallpaper;

import android.view.View;

import net.ixlalor.h2launcher.customizations.WallpaperCard;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.WallpaperTileInfo;

/** The tile that opens the one-day-one-photo picker; its icon comes from the layout. */
public class OneDayOnePhotoTileViewHolder extends WallpapersGridAdapter.BaseWallpaperTileViewHolder {

    public OneDayOnePhotoTileViewHolder(View itemView, WallpaperCard wallpaperCard) {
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
