/*
 * Builds live-wallpaper tiles by asking PackageManager for every service that handles the
 * wallpaper-service intent. Each load starts from an empty tile list. It skips entries without
 * service info, the excluded blur component, and any service whose WallpaperInfo cannot be built.
 * Every other service gets a tile with its thumbnail (or its icon) and its label.
 */
package net.ixlalor.h2launcher.customizations.wallpaper.providers;

import android.app.WallpaperInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.service.wallpaper.WallpaperService;

import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.List;

import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.LiveWallpaperTileInfo;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.WallpaperUtils;

/**
 * Supplies a tile for each live wallpaper installed on the device, except this app's own blur
 * wallpaper, which the picker applies itself.
 */
public class LiveWallpaperProvider extends WallpaperTileInfoProvider {
    private static final String TAG = LiveWallpaperProvider.class.getSimpleName();

    private final Context mContext;

    public LiveWallpaperProvider(Context context) {
        mContext = context;
    }

    @Override
    public void loadTiles() {
        // Clearing first keeps repeated loads from adding duplicate tiles.
        clearTiles();

        PackageManager pm = mContext.getPackageManager();
        // GET_META_DATA is requested because the WallpaperInfo constructor reads the wallpaper XML
        // named in the service's meta-data.
        List<ResolveInfo> services = pm.queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        for (ResolveInfo ri : services) {
            if (ri.serviceInfo == null) {
                continue;
            }
            if (WallpaperUtils.ONEPLUS_BLUR_WALLPAPER.equals(
                    new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name))) {
                continue;
            }
            WallpaperInfo info;
            try {
                // A parse or read error skips only this service; the loop goes on with the rest.
                info = new WallpaperInfo(mContext, ri);
            } catch (XmlPullParserException | IOException e) {
                Logger.w(TAG, "skipping live wallpaper %s: %s", ri.serviceInfo.name, e.getMessage());
                continue;
            }
            Drawable thumb = info.loadThumbnail(pm);
            // When a service has no thumbnail, its icon is used as the tile picture instead.
            if (thumb == null) {
                thumb = info.loadIcon(pm);
            }
            String label = String.valueOf(info.loadLabel(pm));
            addTile(new LiveWallpaperTileInfo(thumb, label, info));
        }
    }
}
