package net.ixlalor.h2launcher.customizations.wallpaper.tileInfo;

import android.graphics.drawable.Drawable;

import java.io.File;

import net.ixlalor.h2launcher.customizations.WallpaperCard;
import net.ixlalor.h2launcher.customizations.wallpaper.SavedWallpaperManager;

/**
 * A wallpaper that can be removed in the picker. It stores its database id so the saved
 * image can be deleted.
 *
 */
public class SavedWallpaperTile extends FileWallpaperInfo {
    private int mDbId;
    public SavedWallpaperTile(int dbId, File file, Drawable Thumb, int maskColor, int orientation, String name) {
        super(file, Thumb, maskColor, orientation, name);

        // mDbId is the only link to the saved record, and onDelete needs it.
        this.mDbId = dbId;
    }

    @Override
    public void onDelete(WallpaperCard wallpaperCard) {
        // Removes the stored image; this class does not touch the provider's tile list.
        SavedWallpaperManager.deleteImage(wallpaperCard.getContext(), mDbId);
    }

    @Override
    public boolean isSelectable() {
        return true;
    }
}
