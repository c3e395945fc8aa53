/*
 * Binds a choosable wallpaper tile. The tile info gets the item view and a description string
 * built from its 1-based grid position. The thumbnail is shown, and the selection mark is set when
 * the info equals the card's selected tile. A long-press delete is attached only to saved
 * wallpapers; it goes through a confirmation dialog, then the tile's onDelete, then a reload of
 * the card's thumbnails.
 */
package net.ixlalor.h2launcher.customizations.wallpaper;

import android.app.AlertDialog;
import android.view.View;

import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.customizations.Selection;
import net.ixlalor.h2launcher.customizations.WallpaperCard;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.SavedWallpaperTile;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.WallpaperTileInfo;

/**
 * A wallpaper the user can choose (bundled, saved or just picked). It shows its thumbnail and
 * whether it is the chosen one; a saved wallpaper is deleted on a long press.
 */
public class SelectableTileViewHolder extends WallpapersGridAdapter.BaseWallpaperTileViewHolder {
    private final Selection mSelection;

    public SelectableTileViewHolder(View itemView, WallpaperCard wallpaperCard) {
        super(itemView, wallpaperCard);
        mSelection = (Selection) itemView.findViewById(R.id.selection);
    }

    @Override
    protected void bind(final WallpaperTileInfo info) {
        info.setView(itemView);
        // The adapter position is 0-based, so the first tile gets 1 in its description.
        info.onIndexUpdated(itemView.getResources().getString(
                R.string.wallpaper_tile_description, getAdapterPosition() + 1));
        setupItemView(info);
        mImageView.setImageDrawable(info.mThumb);
        if (mSelection != null) {
            mSelection.setSelected(info.equals(mWallpaperCard.getSelectedTile()));
        }

        // Holders are reused for other tiles, so the else branch must clear the listener;
        // otherwise a reused holder could offer delete on a tile that is not saved.
        if (info instanceof SavedWallpaperTile) {
            itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The chosen wallpaper stays: it may be saved when the picker closes.
                    if (info.equals(mWallpaperCard.getSelectedTile())) {
                        // Returning false leaves the long press unconsumed, so nothing happens for
                        // the selected tile.
                        return false;
                    }
                    confirmDelete(info);
                    return true;
                }
            });
        } else {
            itemView.setOnLongClickListener(null);
        }
    }

    private void confirmDelete(final WallpaperTileInfo info) {
        new AlertDialog.Builder(itemView.getContext())
                .setMessage(R.string.delete_saved_wallpaper_message)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.delete_saved_wallpaper_confirm, (dialog, which) -> {
                    info.onDelete(mWallpaperCard);
                    // The thumbnails are reloaded after the delete so the grid no longer shows the
                    // removed tile.
                    mWallpaperCard.performLoadThumbnails();
                })
                .show();
    }
}
