/*
 * Binds a grid tile that shows a picture and, for external wallpaper tiles, a text label. The base
 * holder's setupItemView runs first, then the thumbnail and label are set.
 */
package net.ixlalor.h2launcher.customizations.wallpaper;

import android.view.View;
import android.widget.TextView;

import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.customizations.WallpaperCard;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.ExternalWallpaperTileInfo;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.WallpaperTileInfo;

/** A live wallpaper or another app's wallpaper picker: its picture and its name. */
public class ExternalTileViewHolder extends WallpapersGridAdapter.BaseWallpaperTileViewHolder {
    private final TextView mLabel;

    public ExternalTileViewHolder(View itemView, WallpaperCard wallpaperCard) {
        super(itemView, wallpaperCard);
        // The label view may be absent from the layout, so this can be null; bind checks before
        // using it.
        mLabel = (TextView) itemView.findViewById(R.id.wallpaper_item_label);
    }

    @Override
    protected void bind(WallpaperTileInfo info) {
        setupItemView(info);
        mImageView.setImageDrawable(info.mThumb);
        // For tiles that are not ExternalWallpaperTileInfo, the label is left untouched and keeps
        // whatever text this holder had before.
        if (mLabel != null && info instanceof ExternalWallpaperTileInfo) {
            mLabel.setText(((ExternalWallpaperTileInfo) info).getLabel());
        }
    }
}
