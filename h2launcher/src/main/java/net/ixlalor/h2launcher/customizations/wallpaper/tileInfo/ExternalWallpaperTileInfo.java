package net.ixlalor.h2launcher.customizations.wallpaper.tileInfo;

/**
 * Wallpaper tile that can link to a device third party wallpaper or device live wallpapers.
 * These wallpapers are displayed in the WallpaperPicker but are selected and set differently to
 * wallpapers handled directly by Launcher.
 *
 */
public class ExternalWallpaperTileInfo extends WallpaperTileInfo {

    /** The text to display in the tile. */
    protected String mLabel;

    /**
     * Subclasses set mLabel; getLabel returns null until they do.
     */
    public ExternalWallpaperTileInfo() {
        super();
        mType = Type.EXTERNAL;
    }

    /**
     * Returns the text label for this tile.
     * @return The label for this wallpaper tile.
     */
    public String getLabel() {
        return mLabel;
    }
}
