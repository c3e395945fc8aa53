/*
 * Builds one tile per activity that handles ACTION_SET_WALLPAPER, passing the resolved icon, label
 * and ResolveInfo to the tile. Each load clears earlier tiles. Entries without activity info, or
 * from this app's own package, are left out so the picker does not list itself.
 */
package net.ixlalor.h2launcher.customizations.wallpaper.providers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.ThirdPartyWallpaperTile;

/**
 * Supplies a tile for each other app that offers to set the wallpaper (ACTION_SET_WALLPAPER).
 */
public class ThirdPartyWallpaperProvider extends WallpaperTileInfoProvider {

    private final Context mContext;

    public ThirdPartyWallpaperProvider(Context context) {
        mContext = context;
    }

    @Override
    public void loadTiles() {
        clearTiles();

        PackageManager pm = mContext.getPackageManager();
        List<ResolveInfo> apps = pm.queryIntentActivities(new Intent(Intent.ACTION_SET_WALLPAPER), 0);
        String myPackage = mContext.getPackageName();
        for (ResolveInfo ri : apps) {
            if (ri.activityInfo == null || myPackage.equals(ri.activityInfo.packageName)) {
                continue;
            }
            String label = String.valueOf(ri.loadLabel(pm));
            addTile(new ThirdPartyWallpaperTile(ri.loadIcon(pm), label, ri));
        }
    }
}
