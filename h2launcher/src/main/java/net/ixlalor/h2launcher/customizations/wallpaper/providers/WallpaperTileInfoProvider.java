/*
 * Base list of wallpaper tiles that concrete providers fill in loadTiles, with positional access
 * for the picker and a single change observer.
 */
package net.ixlalor.h2launcher.customizations.wallpaper.providers;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.List;

import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.WallpaperTileInfo;

/**
 * Holds a list of wallpaper tile infos. Subclasses fill the list in {@link #loadTiles()};
 * a registered observer is notified whenever a tile is added.
 */

public abstract class WallpaperTileInfoProvider {
    private List<WallpaperTileInfo> mTiles;
    private DataSetObserver mDataSetObserver;

    public WallpaperTileInfoProvider(){
        mTiles = new ArrayList<>();
    }

    public abstract void loadTiles();

    /**
     * Only one observer is kept; registering again replaces the earlier one.
     */
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObserver = observer;
    }

    /**
     * Notifies on every add, so loading ten tiles fires onChanged ten times.
     */
    public void addTile(WallpaperTileInfo wallpaper) {
        mTiles.add(wallpaper);
        if (mDataSetObserver != null) {
            mDataSetObserver.onChanged();
        }
    }

    /**
     * Out-of-range positions, negative ones included, return null instead of throwing.
     */
    public WallpaperTileInfo getTile(int position) {
        if (position >= 0 && position < mTiles.size()) {
            return mTiles.get(position);
        } else {
            return null;
        }
    }

    /**
     * Drops each tile's thumbnail drawable before emptying the list; clearing does not notify the
     * observer.
     */
    public void clearTiles() {
        if (mTiles != null) {
            if (!mTiles.isEmpty()) {
                for (WallpaperTileInfo tile : mTiles) {
                    tile.mThumb = null;
                }
                mTiles.clear();
            }
        }
    }

    public int getTileCount() {
        return mTiles.size();
    }
}
