/*
 * Supplies the picker with wallpapers the user saved earlier, each loaded by SavedWallpaperManager
 * as a SavedWallpaperTile and added in the order that list returns.
 */
package net.ixlalor.h2launcher.customizations.wallpaper.providers;

import android.content.Context;

import java.util.List;

import net.ixlalor.h2launcher.customizations.wallpaper.SavedWallpaperDatabaseHelper;
import net.ixlalor.h2launcher.customizations.wallpaper.SavedWallpaperManager;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.SavedWallpaperTile;

public class SavedWallpaperProvider extends WallpaperTileInfoProvider {

    private Context mContext;

    public SavedWallpaperProvider(Context context) {
        // Move saved wallpapers out of the cache directory if needed.
        SavedWallpaperDatabaseHelper.moveFromCacheDirectoryIfNecessary(context);
        mContext = context;
    }

    @Override
    public void loadTiles() {
        clearTiles();

        // Each tile added below notifies the registered observer once.
        final List<SavedWallpaperTile> infos = SavedWallpaperManager.loadThumbnailsAndImageIdList(mContext);
        for (SavedWallpaperTile info : infos) {
            addTile(info);
        }
    }
}
