/*
 * Tile for another app's wallpaper activity, described by a ResolveInfo; a click launches that
 * activity directly.
 */
package net.ixlalor.h2launcher.customizations.wallpaper.tileInfo;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import net.ixlalor.h2launcher.customizations.WallpaperCard;

/**
 * Wallpaper tile that launches a third party wallpaper picker.
 *
 */
public class ThirdPartyWallpaperTile extends ExternalWallpaperTileInfo {
    ResolveInfo mResolveInfo;

    public ThirdPartyWallpaperTile(Drawable thumb, String label, ResolveInfo info) {
        super();

        this.mThumb = thumb;
        this.mLabel = label;
        this.mResolveInfo = info;

        // Sets the inherited third-party flag; the type stays EXTERNAL, as set by the superclass
        // constructor.
        this.mIsThirdParty = true;
    }

    @Override
    public void onClick(WallpaperCard wallpaperCard, int insetType, boolean isPostInflate) {
        // An explicit component built from the activity's package and class name sends
        // ACTION_SET_WALLPAPER to that one activity, with the request code 26 also used by
        // LiveWallpaperTileInfo.
        final ComponentName itemComponentName = new ComponentName(mResolveInfo.activityInfo.packageName, mResolveInfo.activityInfo.name);
        final Intent launchIntent = new Intent(Intent.ACTION_SET_WALLPAPER);
        launchIntent.setComponent(itemComponentName);
        wallpaperCard.startActivityForResult(launchIntent, 26);
    }

    public ResolveInfo getResolveInfo() {
        return mResolveInfo;
    }
}
