/*
 * Builds the picker tiles for wallpapers bundled as resources of the current style. loadTiles
 * clears the inherited tile list. findBundledWallpapers then asks StyleManager for the resource
 * IDs of the name, image, overlay and thumbnail arrays. loadWallpapers reads those arrays index by
 * index into Wallpaper records, and addWallpapers turns each record that has a thumbnail into a
 * ResourceWallpaperInfo tile. The arrays are matched by position, so the name, image, thumbnail
 * and overlay at the same index describe one wallpaper.
 */
package net.ixlalor.h2launcher.customizations.wallpaper.providers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.ResourceWallpaperInfo;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.WallpaperTileInfo;
import net.ixlalor.h2launcher.oos.StyleManager;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.WallpaperUtils;

public class ImageWallpaperProvider extends WallpaperTileInfoProvider {
    private static final String TAG = ImageWallpaperProvider.class.getSimpleName();

    private final Resources mResources;
    private Context mContext;

    public ImageWallpaperProvider(Context context) {
        mResources = context.getResources();
        mContext = context;
    }

    @Override
    public void loadTiles() {
        clearTiles();

        findBundledWallpapers();
    }

    private void findBundledWallpapers() {
        final StyleManager styleManager = StyleManager.getInstance();
        final List<Wallpaper> wallpapers = new ArrayList<>();
        // One name array serves both the portrait and the landscape lists. Each loadWallpapers
        // call reads it from index 0, so the nth landscape wallpaper takes the same name as the
        // nth portrait one.
        final int wallpaperNameResList = styleManager.getResourceId("wallpaper_names");
        final boolean wallpaperScrollable = styleManager.isWallpaperScrollable();
        // A scrollable wallpaper style lists only the portrait images, without overlays, each
        // marked with orientation 0.
        if (wallpaperScrollable) {
            final int inWallpaperImageRes = styleManager.getResourceId("portrait_wallpapers");
            final int inWallpaperThumbRes = styleManager.getResourceId("wallpaper_thumbnails");
            loadWallpapers(wallpapers, inWallpaperImageRes, 0, inWallpaperThumbRes, wallpaperNameResList, 0);
        } else {
            final int inWallpaperImageRes = styleManager.getResourceId("portrait_wallpapers");
            final int outWallpaperImageRes = styleManager.getResourceId("portrait_overlay_wallpapers");
            final int horizWallpaperImageRes = styleManager.getResourceId("landscape_wallpapers");
            final int wallpaperThumbRes = styleManager.getResourceId("wallpaper_thumbnails");
            final int orientation = getCurrentOrientation();

            // List the wallpapers of the current orientation first.
            if (orientation == 1) {
                // With a saved orientation of 1, or no saved tile (see getCurrentOrientation), the
                // landscape list comes first with its entries marked 1 and no overlays, and the
                // portrait list follows marked 0 with overlays. Any other value gives the reverse
                // order.
                loadWallpapers(wallpapers, horizWallpaperImageRes, 0, wallpaperThumbRes, wallpaperNameResList, 1);
                loadWallpapers(wallpapers, inWallpaperImageRes, outWallpaperImageRes, wallpaperThumbRes, wallpaperNameResList, 0);
            } else {
                loadWallpapers(wallpapers, inWallpaperImageRes, outWallpaperImageRes, wallpaperThumbRes, wallpaperNameResList, 0);
                loadWallpapers(wallpapers, horizWallpaperImageRes, 0, wallpaperThumbRes, wallpaperNameResList, 1);
            }
        }
        addWallpapers(wallpapers);
    }

    /**
     * Appends one Wallpaper per entry of the image array, taking the thumbnail and name at the
     * same index. When the owning package can't be resolved, nothing is appended and the call only
     * logs. Overlays are attached by position while the overlay array lasts: with five images and
     * three overlays, the first three get an overlay ID and the last two keep 0.
     */
    private void loadWallpapers(List<Wallpaper> wallpapers, int inWallpaperImageRes, int outWallpaperImageRes, int inWallpaperThumbRes, int wallpaperNameResList, int wallpaperOrientation) {
        String packageName = getWallpaperResourcePackageName();
        if (null == packageName) {
            Logger.d(TAG, "packageName is null");
        } else {
            final String[] nameForSet = mResources.getStringArray(wallpaperNameResList);
            final int[] imageIds = WallpaperUtils.getWallpaperResourceIds(mResources, inWallpaperImageRes);
            // An overlay array ID of 0 means no overlays, which is what the landscape and
            // scrollable calls pass.
            final int[] overLayImageIds = outWallpaperImageRes > 0 ? WallpaperUtils.getWallpaperResourceIds(mResources, outWallpaperImageRes) : null;
            final int[] thumbnailIds = WallpaperUtils.getWallpaperResourceIds(mResources, inWallpaperThumbRes);
            int index = 0;
            for (int resId : imageIds) {
                final int thumbnailId = thumbnailIds[index];
                final String name = nameForSet[index];
                Logger.d(TAG, "wallpaperResId=%d", resId);
                final Wallpaper wallpaper = new Wallpaper(resId, thumbnailId, name, wallpaperOrientation);
                if (overLayImageIds != null) {
                    if (index < overLayImageIds.length) {
                        wallpaper.setOverlayResId(overLayImageIds[index]);
                    }
                }
                wallpapers.add(wallpaper);
                index++;
            }
        }
    }

    /**
     * Converts each record into a ResourceWallpaperInfo tile, in list order; records whose
     * thumbnail ID is 0 are logged and left out. Each added tile notifies the registered observer
     * once.
     */
    private void addWallpapers(List<Wallpaper> wallpapers) {
        for (Wallpaper w : wallpapers) {
            if (w.thumbResId != 0) {
                //Create the wallpaper tile info and add it to the list.
                final ResourceWallpaperInfo wallpaperInfo = new ResourceWallpaperInfo(mResources, w.name, w.resId, w.orientation);
                wallpaperInfo.mThumb = mContext.getDrawable(w.thumbResId);
                if (w.overlayResId > 0) {
                    wallpaperInfo.setOverlayResId(w.overlayResId);
                }
                addTile(wallpaperInfo);
                Logger.d(TAG, "wallpaper added: %s", w);
            } else {
                Logger.e(TAG, "couldn't find wallpaper: %s", w);
            }
        }
    }

    /**
     * Looks up the package that owns the style's portrait_wallpapers resource and checks through
     * PackageManager that it is installed, returning null when it is not found. loadWallpapers
     * only tests the result against null.
     */
    private String getWallpaperResourcePackageName() {
        int resId = StyleManager.getInstance().getResourceId("portrait_wallpapers");

        String packageName = mContext.getResources().getResourcePackageName(resId);
        try {
            ApplicationInfo applicationInfo = mContext.getPackageManager().getApplicationInfo(packageName, 0);
            packageName = applicationInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(TAG, "failed to get wallpaper resource package name, error: %s", e);
            packageName = null;
        }
        return packageName;
    }

    /**
     * Reads the orientation of the saved wallpaper tile, defaulting to 1 when none is saved.
     */
    private int getCurrentOrientation() {
        WallpaperTileInfo tileInfo = PreferencesHelper.getWallpaperTile(mContext);
        int orientation = 1;
        if (tileInfo != null) {
            orientation = tileInfo.getOrientation();
        }
        return orientation;
    }

    /**
     * Record of one bundled wallpaper's resource IDs, name and orientation marker; overlayResId
     * stays 0 unless an overlay was found at the same index.
     */
    private class Wallpaper {
        protected int resId;
        protected int overlayResId = 0;
        protected int thumbResId;
        protected String name;
        protected int orientation;

        public Wallpaper(int resId, int thumbResId, String name, int wallpaperOrientation) {
            this.resId = resId;
            this.thumbResId = thumbResId;
            this.name = name;
            this.orientation = wallpaperOrientation;
        }

        public void setOverlayResId(int overlayResId) {
            this.overlayResId = overlayResId;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "resId=%d, overlayResId=%d, thumbResId=%d, name=%s, orientation=%d", resId, overlayResId, thumbResId, name, orientation);
        }
    }
}
