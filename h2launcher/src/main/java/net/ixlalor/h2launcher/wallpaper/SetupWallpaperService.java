/*
 * Writes the default blur wallpaper once. The job stops early if setup is already marked done or
 * if no default tile can be built from the style's resources. Otherwise it saves a default lock
 * wallpaper when switching layout and none exists, writes the default blur settings and saves the
 * home tile. It then stores the wallpaper's predefined color, clears the image cache and finally
 * marks setup done. The default color is read from the tile's palette and cached in a field for
 * the rest of the run.
 */
package net.ixlalor.h2launcher.wallpaper;

import android.app.WallpaperManager;
import android.app.job.JobParameters;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;

import com.ixlalor.sdk.wrapper.android.app.OpWallpaperManager;

import java.util.List;

import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.customizations.wallpaper.BlurWallpaperSettings;
import net.ixlalor.h2launcher.customizations.wallpaper.WallpaperColor;
import net.ixlalor.h2launcher.customizations.wallpaper.WallpaperImageCache;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.ResourceWallpaperInfo;
import net.ixlalor.h2launcher.oos.StyleManager;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.WallpaperUtils;

public class SetupWallpaperService extends SetWallpaperService {
    private static final String TAG = SetupWallpaperService.class.getSimpleName();

    public static final String EXTRA_SWITCHING_LAYOUT = "switching_layout";

    /**
     * Marks the default color as not yet found; getDefaultWallpaperColor also returns it when the
     * palette yields nothing.
     */
    private static final int INVALID_COLOR = 0x80000000;

    private int mDefaultWallpaperColor = INVALID_COLOR;
    private ResourceWallpaperInfo mDefaultWallpaperTile;

    private Context mContext;
    private StyleManager mStyleManager;

    public SetupWallpaperService() {
        super(SetupWallpaperService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(TAG, "onCreate");
        // onSetWallpaper depends on these, and onCreate runs before any job starts.
        mContext = getApplicationContext();
        StyleManager.init(mContext);
        mStyleManager = StyleManager.getInstance();
    }

    @Override
    protected void onSetWallpaper() {
        boolean wallpaperSetupCompleted = PreferencesHelper.hasWallpaperSetupCompleted(mContext);
        if (wallpaperSetupCompleted) {
            Logger.d(TAG, "wallpaper has been setup, skip setup wallpaper");
            return;
        }
        // Screen 1 builds the home tile; it must exist before getDefaultWallpaperColor, which
        // reads its name.
        mDefaultWallpaperTile = createDefaultWallpaperTile(1);
        if (mDefaultWallpaperTile == null) {
            Logger.w(TAG, "failed to create default wallpaper tile");
            return;
        }

        boolean switchingLayout = false;

        JobParameters jobParameters = getJobParameters();
        if (jobParameters != null) {
            Bundle bundle = jobParameters.getTransientExtras();
            if (bundle != null) {
                // Example: a job scheduled with this extra set to true, and with no keyguard
                // bitmap, also gets a default lock wallpaper saved for screen 0.
                switchingLayout = bundle.getBoolean(EXTRA_SWITCHING_LAYOUT, false);
            }
        }

        WallpaperManager wallpaperManager = WallpaperManager.getInstance(mContext);
        Bitmap lockWallpaper = OpWallpaperManager.getKeyguardBitmap(wallpaperManager);
        if (switchingLayout && lockWallpaper == null) {
            Logger.d(TAG, "lock wallpaper bitmap is null, set default lock wallpaper");
            ResourceWallpaperInfo defaultLockWallpaperTile = createDefaultWallpaperTile(0);
            if (defaultLockWallpaperTile != null) {
                defaultLockWallpaperTile.onSave(mContext, 0);
            }
        }

        BlurWallpaperSettings settings = getBlurWallpaperSettings();
        Logger.d(TAG, "write blur wallpaper settings: %s", settings);
        // The settings are written before the tile is saved.
        PreferencesHelper.setBlurWallpaperSettings(mContext, settings);

        mDefaultWallpaperTile.onSave(mContext, 1);

        // Built from 0, the cached default color and the blur flag from the settings just written.
        WallpaperColor wallpaperColor = new WallpaperColor(0, getDefaultWallpaperColor(), settings.blurEnabled);

        PreferencesHelper.setWallpaperColor(mContext, wallpaperColor);

        WallpaperImageCache.clear();

        // Marked last, so a run that returns early leaves the flag unset and the next setup job
        // tries again.
        PreferencesHelper.setWallpaperSetupCompleted(mContext);
    }

    /**
     * Screen 0 selects the lock-screen index and wallpaper arrays, and any other value selects the
     * home-screen ones; names and thumbnails each come from one shared array. Returns null on any
     * bad index or missing entry.
     */
    private ResourceWallpaperInfo createDefaultWallpaperTile(int screen) {
        boolean isLockScreen = screen == 0;
        Resources resources = mContext.getResources();

        int wallpaperIndexResId = mStyleManager.getResourceId(isLockScreen ? "default_lock_wallpaper_index" : "default_wallpaper_index");
        int wallpaperIndex = resources.getInteger(wallpaperIndexResId);
        // A negative index is rejected before any array is read.
        if (wallpaperIndex < 0) {
            Logger.e(TAG, "invalid wallpaper index");
            return null;
        }

        int wallpaperNamesArray = mStyleManager.getResourceId("wallpaper_names");
        String[] names = resources.getStringArray(wallpaperNamesArray);
        // Bounds check: with index 3 and only two names this gives null, which the empty check
        // then rejects.
        String defaultWallpaperName = names.length > wallpaperIndex ? names[wallpaperIndex] : null;
        if (TextUtils.isEmpty(defaultWallpaperName)) {
            Logger.e(TAG, "invalid wallpaper names");
            return null;
        }

        int wallpaperArray = mStyleManager.getResourceId(isLockScreen ? "default_lock_wallpapers" : "default_wallpapers");
        int[] wallpaperResIds = WallpaperUtils.getWallpaperResourceIds(resources, wallpaperArray);
        // A zero resource id counts as missing, as does an index past the end of the array.
        int wallpaperResId = wallpaperResIds.length > wallpaperIndex ? wallpaperResIds[wallpaperIndex] : 0;
        if (wallpaperResId == 0) {
            Logger.e(TAG, "cannot find resource id for default wallpaper");
            return null;
        }

        int wallpaperThumbArray = mStyleManager.getResourceId("wallpaper_thumbnails");
        int[] wallpaperThumbResIds = WallpaperUtils.getWallpaperResourceIds(resources, wallpaperThumbArray);
        // The thumbnail must exist too, or no tile is built.
        int wallpaperThumbResId = wallpaperThumbResIds.length > wallpaperIndex ? wallpaperThumbResIds[wallpaperIndex] : 0;
        if (wallpaperThumbResId == 0) {
            Logger.e(TAG, "cannot find resource id for default wallpaper thumbnail");
            return null;
        }

        // Layout index 0 for the standard layout, 1 otherwise.
        int layoutIndex = StyleManager.isStandardLayout() ? 0 : 1;
        return new ResourceWallpaperInfo(resources, defaultWallpaperName, wallpaperResId, layoutIndex);
    }

    private BlurWallpaperSettings getBlurWallpaperSettings() {
        BlurWallpaperSettings settings = BlurWallpaperSettings.emptySettings();

        // Only the simplified layout gets the default mask color; other layouts keep the empty
        // settings' value.
        if (StyleManager.isSimplifiedLayout()) {
            settings.maskColor = getDefaultWallpaperColor();
        }
        return settings;
    }

    private int getDefaultWallpaperColor() {
        // Returns the cached value once set; otherwise it takes the first predefined swatch's rgb.
        // With no swatches the field stays INVALID_COLOR and the lookup repeats on the next call.
        if (mDefaultWallpaperColor != INVALID_COLOR) {
            return mDefaultWallpaperColor;
        }
        String wallpaperName = mDefaultWallpaperTile.getName();
        List<Palette.Swatch> colors = WallpaperUtils.loadWallpaperPredefinedColors(mContext, wallpaperName);
        if (colors != null && !colors.isEmpty()) {
            mDefaultWallpaperColor = colors.get(0).getRgb();
            Logger.d(TAG, "mDefaultWallpaperColor=%d", mDefaultWallpaperColor);
        }
        return mDefaultWallpaperColor;
    }
}
