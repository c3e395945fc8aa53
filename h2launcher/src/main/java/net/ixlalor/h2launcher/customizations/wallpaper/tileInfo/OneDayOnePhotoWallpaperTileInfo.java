/*
 * Tile whose click opens the OneDayOnePhoto picker, passing the card's context and the inset type;
 * isPostInflate is not checked, so every click opens it.
 */
package net.ixlalor.h2launcher.customizations.wallpaper.tileInfo;

import net.ixlalor.h2launcher.customizations.WallpaperCard;
import net.ixlalor.h2launcher.onedayonephoto.OneDayOnePhotoHelper;

/**
 * Wallpaper tile that launches the OneDayOnePhoto picker.
 *
 */
public class OneDayOnePhotoWallpaperTileInfo extends WallpaperTileInfo {

    public static final String TAG = OneDayOnePhotoWallpaperTileInfo.class.getSimpleName();

    public OneDayOnePhotoWallpaperTileInfo() {
        super();
        mType = Type.ONEDAYONEPHOTO;
    }

    @Override
    public void onClick(WallpaperCard wallpaperCard, int insetType, boolean isPostInflate) {
        OneDayOnePhotoHelper.startOneDayOnePhotoPicker(wallpaperCard.getContext(), insetType);
    }
}
