package net.ixlalor.h2launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import net.ixlalor.h2launcher.compat.LauncherAppsCompat;
import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.customizations.IconCustomizationCard;
import net.ixlalor.h2launcher.util.Logger;

import java.lang.reflect.Method;

/**
 * Static helpers shared across the app.
 */
public final class Utilities {
    private static final String TAG = "Utilities";

    public static final boolean ATLEAST_JB_MR1 =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    public static final boolean ATLEAST_MARSHMALLOW =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

    /** Settings.System key: the user's answer to letting the launcher use the network (0: no). */
    static final String ONEPLUS_PERMISSION_STATE = "oneplus_launcher_permission_state";
    /** Settings.System key: 1 when the user joined the user-experience plan. */
    static final String USER_JOIN_PLAN = "oneplus_user_join_plan";
    /** Settings.System key of the system-wide dark theme: 1 is dark. */
    private static final String DARK_MODE = "oem_black_mode";
    /** Settings.Secure key of the navigation mode; 2 is gesture navigation. */
    private static final String NAVIGATION_MODE = "navigation_mode";
    private static final int NAVIGATION_MODE_GESTURAL = 2;

    /** The system property naming the hardware project; it picks the wallpaper set. */
    private static final String PROP_PROJECT_NAME = "ro.boot.project_name";
    private static final String DEVICE_TAG_DEFAULT = "16859";
    private static final String DEVICE_TAG_17801 = "17801";

    /** Dimensions of folders are given for a screen of this width, in dp. */
    private static final float NORMALIZED_SCREEN_WIDTH_DP = 360f;

    static final String ICON_PACK_PREFS = "icon_pack_shared_preferences";
    private static final String HAS_SHOWN_REQUEST_WINDOW = "hasShowRequestWindow";

    /** The size the icon customization card previews, or ICON_SIZE_UNKNOWN for the saved one. */
    private static int sSelectedIconSize = IconCustomizationCard.ICON_SIZE_UNKNOWN;

    private static final Rect sOldBounds = new Rect();
    private static final Canvas sCanvas = new Canvas();

    private Utilities() {
    }

    public static int getOneplusPermissionState(Context context) {
        return Settings.System.getInt(context.getContentResolver(), ONEPLUS_PERMISSION_STATE, 0);
    }

    public static boolean isUserJoinPlan(Context context) {
        return Settings.System.getInt(context.getContentResolver(), USER_JOIN_PLAN, 0) == 1;
    }

    public static float boundToRange(float value, float lowerBound, float upperBound) {
        return Math.max(lowerBound, Math.min(value, upperBound));
    }

    public static boolean isRtl(Resources res) {
        return res.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isDarkModeTheme(Context context) {
        return Settings.System.getInt(context.getContentResolver(), DARK_MODE, 0) == 1;
    }

    /** True while the system navigates by gestures instead of on-screen buttons. */
    public static boolean isGestureButtonEnabled(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), NAVIGATION_MODE, 0)
                == NAVIGATION_MODE_GESTURAL;
    }

    /** "17801" or "16859" (the default), from the hardware project property. */
    public static String getDeviceTag() {
        String project = getSystemProperty(PROP_PROJECT_NAME);
        if (project != null && project.contains(DEVICE_TAG_17801)) {
            return DEVICE_TAG_17801;
        }
        return DEVICE_TAG_DEFAULT;
    }

    private static String getSystemProperty(String key) {
        try {
            Class<?> props = Class.forName("android.os.SystemProperties");
            Method get = props.getMethod("get", String.class);
            return (String) get.invoke(null, key);
        } catch (Exception | LinkageError e) {
            Logger.w(TAG, "getSystemProperty %s failed: %s", key, e);
            return null;
        }
    }

    /** The display size in portrait; the full screen with real, else the app area. */
    public static Point getScreenDimensions(Context context, boolean real) {
        Point size = new Point();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm != null ? wm.getDefaultDisplay() : null;
        if (display == null) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            size.set(dm.widthPixels, dm.heightPixels);
        } else if (real) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }
        if (size.x > size.y) {
            size.set(size.y, size.x);
        }
        return size;
    }

    /** Width over height of the screen in portrait. */
    public static float getScreenAspectRatio(Context context, boolean real) {
        Point size = getScreenDimensions(context, real);
        return size.y == 0 ? 1f : (float) size.x / size.y;
    }

    /**
     * A dimension given for a screen NORMALIZED_SCREEN_WIDTH_DP wide, scaled to the width of
     * this screen so that it keeps its share of the width.
     */
    public static int getDimensionPixelNormalized(Context context, int dimenResId) {
        Resources res = context.getResources();
        float value = res.getDimension(dimenResId);
        float normalizedWidth = NORMALIZED_SCREEN_WIDTH_DP * res.getDisplayMetrics().density;
        int width = getScreenDimensions(context, true).x;
        if (normalizedWidth <= 0 || width <= 0) {
            return Math.round(value);
        }
        return Math.round(value * width / normalizedWidth);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPackageInstalled(Context context, ComponentName componentName) {
        return componentName != null && isPackageInstalled(context, componentName.getPackageName());
    }

    public static boolean isPackageEnabled(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return info.enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Installed, enabled and not suspended. */
    public static boolean isPackageValid(Context context, String packageName) {
        if (packageName == null) {
            return false;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return info.enabled && (info.flags & ApplicationInfo.FLAG_SUSPENDED) == 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Whether an item of the given type still points at something the user can start: an
     * application (type 0) needs its launchable activity, a shortcut or deep shortcut its
     * package.
     */
    public static boolean isValidComponent(Context context, int itemType, ComponentName cn,
            UserHandleCompat user) {
        if (cn == null) {
            return false;
        }
        if (itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION) {
            return LauncherAppsCompat.getInstance(context).isActivityEnabledForProfile(cn, user);
        }
        UserHandleCompat me = UserHandleCompat.myUserHandle();
        if (user == null || user.equals(me)) {
            return isPackageInstalled(context, cn.getPackageName());
        }
        return LauncherAppsCompat.getInstance(context)
                .isPackageEnabledForProfile(cn.getPackageName(), user);
    }

    /**
     * Draws the drawable into a bitmap of the launcher icon size, keeping its aspect ratio and
     * centring it.
     */
    public static Bitmap createIconBitmap(Drawable icon, Context context) {
        return createIconBitmap(icon, getIconBitmapSize(context));
    }

    static int getIconBitmapSize(Context context) {
        return Math.round(InvariantDeviceProfile.DEFAULT_ICON_SIZE_DP
                * context.getResources().getDisplayMetrics().density);
    }

    static Bitmap createIconBitmap(Drawable icon, int iconSize) {
        synchronized (sCanvas) {
            int width = iconSize;
            int height = iconSize;
            int sourceWidth = icon.getIntrinsicWidth();
            int sourceHeight = icon.getIntrinsicHeight();
            if (sourceWidth > 0 && sourceHeight > 0) {
                float ratio = (float) sourceWidth / sourceHeight;
                if (sourceWidth > sourceHeight) {
                    height = (int) (width / ratio);
                } else if (sourceHeight > sourceWidth) {
                    width = (int) (height * ratio);
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = sCanvas;
            canvas.setBitmap(bitmap);
            int left = (iconSize - width) / 2;
            int top = (iconSize - height) / 2;
            sOldBounds.set(icon.getBounds());
            icon.setBounds(left, top, left + width, top + height);
            icon.draw(canvas);
            icon.setBounds(sOldBounds);
            canvas.setBitmap(null);
            return bitmap;
        }
    }

    /** The icon size the customization card previews; ICON_SIZE_UNKNOWN goes back to the saved one. */
    public static void setSelectedIconSize(int iconSize) {
        sSelectedIconSize = iconSize;
    }

    /** The previewed icon size, else the saved one. */
    static int getIconSize(Context context) {
        if (sSelectedIconSize != IconCustomizationCard.ICON_SIZE_UNKNOWN) {
            return sSelectedIconSize;
        }
        SharedPreferences prefs = context.getSharedPreferences(ICON_PACK_PREFS, Context.MODE_PRIVATE);
        return prefs.getInt(IconPackHelper.CURRENT_ICON_SIZE, IconCustomizationCard.ICON_SIZE_STANDARD);
    }

    /** The factor icons are drawn at for the chosen icon size. */
    public static float getIconScaleValue(Context context) {
        switch (getIconSize(context)) {
            case IconCustomizationCard.ICON_SIZE_SMALL:
                return IconCustomizationCard.ICON_SIZE_SCALE_SMALL;
            case IconCustomizationCard.ICON_SIZE_LARGE:
                return IconCustomizationCard.ICON_SIZE_SCALE_LARGE;
            default:
                return IconCustomizationCard.ICON_SIZE_SCALE_STANDARD;
        }
    }

    /**
     * The columns of the apps view: those of the chosen grid size, one fewer with large icons
     * so that the bigger icons still fit.
     */
    public static int getAppsViewNumCols(Context context) {
        int[] grid = PreferencesHelper.getGridSize(context);
        int cols = grid != null && grid.length > 0 ? grid[0] : 4;
        if (getIconSize(context) == IconCustomizationCard.ICON_SIZE_LARGE && cols > 4) {
            cols--;
        }
        return cols;
    }

    /** Scales the folder cells of the profile by the icon scale of the chosen icon size. */
    public static void setFolderScaledLayoutParams(Context context, DeviceProfile profile) {
        if (profile == null) {
            return;
        }
        float scale = getIconScaleValue(context);
        int textHeight = (int) Math.ceil(profile.iconTextSizePx * 1.2f);
        profile.folderIconSizePx = Math.round(profile.iconSizePx * scale);
        profile.folderCellWidthPx = Math.max(profile.cellWidthPx, profile.folderIconSizePx);
        profile.folderCellHeightPx = profile.folderIconSizePx + profile.iconDrawablePaddingPx
                + textHeight + 2 * profile.edgeMarginPx;
    }

    public static boolean isTaskUnfinished(AsyncTask<?, ?, ?> task) {
        return task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled();
    }

    /**
     * Whether to ask for the contacts permission: the first time, and afterwards only while the
     * system would still show the request (the user has not chosen "don't ask again").
     */
    public static boolean shouldShowRequestPermission(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (!prefs.getBoolean(HAS_SHOWN_REQUEST_WINDOW, false)) {
            return true;
        }
        return activity.shouldShowRequestPermissionRationale(
                android.Manifest.permission.READ_CONTACTS);
    }

    public static void startActivityForResultSafely(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(activity, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            Logger.e(TAG, "Unable to launch %s", intent, e);
        }
    }

    /** The text without leading and trailing white space, non-breaking spaces included. */
    public static String trim(CharSequence s) {
        if (s == null) {
            return null;
        }
        return s.toString().replaceAll("^[\\s\\u00A0]+|[\\s\\u00A0]+$", "");
    }
}
