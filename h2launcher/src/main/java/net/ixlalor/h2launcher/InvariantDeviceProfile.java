package net.ixlalor.h2launcher;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.oos.StyleManager;

/**
 * The grid and icon sizes of this device, independent of orientation. The workspace grid comes
 * from the style configuration, the apps grid from the grid size preference; the sizes are in dp
 * and sp. {@link #getDeviceProfile(Context)} turns them into pixels for the current orientation.
 */
public class InvariantDeviceProfile {
    private static final int DEFAULT_ROWS = 5;
    private static final int DEFAULT_COLUMNS = 4;

    /** Icon size in dp. */
    public static final float DEFAULT_ICON_SIZE_DP = 56f;
    /** Label size in sp. */
    public static final float DEFAULT_ICON_TEXT_SIZE_SP = 13f;
    /** Hotseat icons, including the all-apps button. */
    public static final int DEFAULT_HOTSEAT_ICONS = 5;

    public int numRows;
    public int numColumns;
    public int numHotseatIcons;
    public int numAppsColumns;

    public float iconSize;
    public float iconTextSize;
    public float hotseatIconSize;
    /** Size in px of the icon bitmaps, for the display density. */
    public int iconBitmapSize;
    /** Density in dpi to load full resolution icons at. */
    public int fillResIconDpi;

    public DeviceProfile landscapeProfile;
    public DeviceProfile portraitProfile;

    public InvariantDeviceProfile(Context context) {
        context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        StyleManager.init(context);
        StyleManager style = StyleManager.getInstance();
        numRows = style.getWorkspaceRows() > 0 ? style.getWorkspaceRows() : DEFAULT_ROWS;
        numColumns = style.getWorkspaceColumns() > 0 ? style.getWorkspaceColumns() : DEFAULT_COLUMNS;
        numHotseatIcons = DEFAULT_HOTSEAT_ICONS;

        int[] appsGrid = PreferencesHelper.getGridSize(context);
        if (appsGrid != null && appsGrid.length >= 2) {
            numAppsColumns = appsGrid[0];
        } else {
            numAppsColumns = numColumns;
        }

        iconSize = DEFAULT_ICON_SIZE_DP;
        iconTextSize = DEFAULT_ICON_TEXT_SIZE_SP;
        hotseatIconSize = DEFAULT_ICON_SIZE_DP;

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        iconBitmapSize = dpToPx(iconSize, dm);
        fillResIconDpi = getLauncherIconDensity(iconBitmapSize);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point realSize = new Point();
        display.getRealSize(realSize);
        int smallSide = Math.min(realSize.x, realSize.y);
        int largeSide = Math.max(realSize.x, realSize.y);
        landscapeProfile = new DeviceProfile(context, this, largeSide, smallSide, true);
        portraitProfile = new DeviceProfile(context, this, smallSide, largeSide, false);
    }

    /** The profile of the current orientation. */
    public DeviceProfile getDeviceProfile(Context context) {
        return context.getResources().getConfiguration().orientation
                == android.content.res.Configuration.ORIENTATION_LANDSCAPE
                ? landscapeProfile : portraitProfile;
    }

    /** The smallest standard density whose launcher icon is at least the given size. */
    private static int getLauncherIconDensity(int requiredSize) {
        int[] densityBuckets = {
                DisplayMetrics.DENSITY_LOW,
                DisplayMetrics.DENSITY_MEDIUM,
                DisplayMetrics.DENSITY_TV,
                DisplayMetrics.DENSITY_HIGH,
                DisplayMetrics.DENSITY_XHIGH,
                DisplayMetrics.DENSITY_XXHIGH,
                DisplayMetrics.DENSITY_XXXHIGH
        };
        int density = DisplayMetrics.DENSITY_XXXHIGH;
        for (int i = densityBuckets.length - 1; i >= 0; i--) {
            // A launcher icon is 48dp.
            float expectedSize = 48f * densityBuckets[i] / DisplayMetrics.DENSITY_DEFAULT;
            if (expectedSize >= requiredSize) {
                density = densityBuckets[i];
            }
        }
        return density;
    }

    static int dpToPx(float dp, DisplayMetrics dm) {
        return Math.round(dp * dm.density);
    }
}
