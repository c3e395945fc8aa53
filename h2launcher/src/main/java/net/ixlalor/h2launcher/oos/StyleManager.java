/*
 * Holds the launcher's current style settings and answers questions about them for the rest of the
 * app. init builds a single instance whose constructor runs both loaders, which report back
 * through onStyleConfigurationLoaded and onStyleResourceLoaded into static fields; the accessors
 * then read those fields, so they need init to have completed first. Layout queries return fixed
 * answers that always report the simplified layout, and getTableType also saves that choice to
 * shared preferences. The reload methods rerun a loader and replace the stored info.
 */
package net.ixlalor.h2launcher.oos;

import android.content.Context;
import android.content.SharedPreferences;

import net.ixlalor.h2launcher.LauncherAppState;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.util.Logger;

public class StyleManager implements StyleLoaderCallback {
    private static final String TAG = StyleManager.class.getSimpleName();

    /**
     * Static and set by the constructor; showWidgetsButton and saveLayoutStyle read preferences
     * through it, so they need an instance to have been built.
     */
    private static Context sContext = null;

    private static StyleManager sInstance;

    private StyleConfigurationLoader mStyleConfigurationLoader;
    private StyleResourceLoader mStyleResourceLoader;

    /**
     * Static rather than per instance, so the most recently delivered info is what every accessor
     * reads.
     */
    private static StyleConfigurationInfo sStyleConfigurationInfo;
    private static StyleResourceInfo sStyleResourceInfo;

    public static final int LAYOUT_STYLE_UNKNOWN = -1;
    public static final int LAYOUT_STYLE_STANDARD = 0;
    public static final int LAYOUT_STYLE_SIMPLIFIED = 1;

    /**
     * Starts unknown and changes only through saveLayoutStyle; getLayoutStyle does not read it.
     */
    public static int sLayoutStyle = LAYOUT_STYLE_UNKNOWN;

    public static final String LAYOUT_STYLE = "launcher.layout_style";

    /**
     * Null until init has been called.
     */
    public static StyleManager getInstance() {
        return sInstance;
    }

    /**
     * Only the first call creates the instance; a later call, even with another Context, changes
     * nothing.
     */
    public static void init(Context context) {
        if (sInstance == null) {
            sInstance = new StyleManager(context);
        }
    }

    public StyleManager(Context context) {
        sContext = context;

        // Both loaders get this object as callback; StyleConfigurationLoader.load calls back
        // before returning, so the configuration is stored by the time the constructor completes.
        mStyleConfigurationLoader = new StyleConfigurationLoader(context);
        mStyleResourceLoader = new StyleResourceLoader(context);

        // loader load StyleInfo
        mStyleConfigurationLoader.load(this);
        mStyleResourceLoader.load(this);
    }

    /**
     * Replaces the stored configuration with a freshly parsed one; values from the previous load
     * are not merged in.
     */
    public void reloadStyleConfigurationInfo() {
        if (mStyleConfigurationLoader != null) {
            mStyleConfigurationLoader.load(this);
        }
    }

    public void reloadStyleResourceInfo() {
        if (mStyleResourceLoader != null) {
            mStyleResourceLoader.load(this);
        }
    }

    public boolean showSearchBar() {
        return sStyleConfigurationInfo.getShowSearchBar();
    }

    public boolean showInternalClock() {
        return sStyleConfigurationInfo.getShowInternalClock();
    }

    public boolean showAllApps() {
        return sStyleConfigurationInfo.getShowAllApps();
    }

    public boolean showHotSeat() {
        return sStyleConfigurationInfo.getShowHotSeat();
    }

    /**
     * When the flag is user-configurable, the saved preference wins and the configured value is
     * only its fallback. Example: configured true and configurable true, with the preference saved
     * as false, gives false; with nothing saved it gives true.
     */
    public boolean showWidgetsButton() {
        boolean defaultValue = sStyleConfigurationInfo.getShowWidgetsButton();
        if (showWidgetsButtonConfigurable()) {
            return sContext.getSharedPreferences("gesture_settings", Context.MODE_PRIVATE)
                    .getBoolean("widgets_enabled_saved", defaultValue);
        }
        return defaultValue;
    }

    public boolean showWidgetsButtonConfigurable() {
        return sStyleConfigurationInfo.getShowWidgetsConfigurable();
    }

    public boolean showClearButton() {
        return sStyleConfigurationInfo.getShowClearButton();
    }

    public int getWorkspaceRows() {
        return sStyleConfigurationInfo.getWorkspaceRows();
    }

    public int getWorkspaceColumns() {
        return sStyleConfigurationInfo.getWorkspaceColumns();
    }

    public boolean isWorkspaceAllowReorderingHomeScreen() {
        return sStyleConfigurationInfo.getWorkspaceAllowReorderingHomeScreen();
    }

    public boolean needCaptureEntireScreen() {
        return sStyleConfigurationInfo.captureEntireScreen();
    }

    public StyleConfigurationInfo.OptionCards getCardType() {
        return sStyleConfigurationInfo.getCardType();
    }

    public boolean showSearchBarInOptions() {
        return sStyleConfigurationInfo.getShowSearchBarInOptions();
    }

    public float getWorkspaceScreenScaleInOptions() {
        return sStyleConfigurationInfo.getWorkspaceScreenScaleInOptions();
    }

    public boolean drawWallpaperColorMask() {
        return sStyleConfigurationInfo.getDrawWallpaperColorMask();
    }

    public boolean showOnlineSearch() {
        return isO2Device();
    }

    /**
     * Fixed to false, which also makes showOnlineSearch and
     * StyleConfigurationInfo.getShowSearchBarInOptions return false.
     */
    public static boolean isO2Device() {
        return false;
    }

    public boolean isWallpaperScrollable() {
        return sStyleConfigurationInfo.getScrollableWallpaper();
    }

    public boolean showDynamicIcon() {
        return sStyleConfigurationInfo.getShowDynamicIcon();
    }

    public boolean showIconRearrangement() {
        return sStyleConfigurationInfo.getShowIconRearrangement();
    }

    public boolean showStandardFolderIconShape() {
        return sStyleConfigurationInfo.getShowStandardFolderIconShape();
    }

    public boolean addExtraWorkspaceItems() {
        return sStyleConfigurationInfo.getAddExtraWorkspaceItems();
    }

    public boolean disallowSameIconOnDesktop() {
        return sStyleConfigurationInfo.getDisallowSameIconOnDesktop();
    }

    /**
     * isSimplifiedLayout is fixed to true, so this returns H2_SYSTEM_DEFAULT_ICONS.
     */
    public String getSystemDefaultIcons() {
        return isSimplifiedLayout() ? StyleConfigurationLoader.H2_SYSTEM_DEFAULT_ICONS :
                                      StyleConfigurationLoader.O2_SYSTEM_DEFAULT_ICONS;
    }

    /**
     * Throws the unchecked ResourceIdNotFoundException for any name the loaded resource info does
     * not hold.
     */
    public int getResourceId(String name) throws StyleResourceInfo.ResourceIdNotFoundException {
        return sStyleResourceInfo.getResourceId(name);
    }

    @Override
    public void onStyleConfigurationLoaded(StyleConfigurationInfo configurationInfo) {
        // Stores the delivered object itself, so the accessors read whatever it holds from then
        // on.
        sStyleConfigurationInfo = configurationInfo;
    }

    @Override
    public void onStyleResourceLoaded(StyleResourceInfo resourceInfo) {
        sStyleResourceInfo = resourceInfo;
    }


    public boolean needVerifyApplications() {
        return true;
    }

    public boolean isSupportMemo() {
        return false;
    }

    public int getQuickPageDefaultTiles() {
        return R.xml.quick_page_default_h2;
    }

    /**
     * Writes the simplified style to sLayoutStyle and preferences as a side effect, then returns
     * 1, the LAYOUT_STYLE_SIMPLIFIED value, from getLayoutStyle.
     */
    public static int getTableType() {
        // Always use the simplified (H2) layout.
        Logger.d(TAG, "Force use China SKU");
        saveLayoutStyle(LAYOUT_STYLE_SIMPLIFIED);
        return getLayoutStyle();
    }

    public static boolean isSimplifiedLayout() {
        return true;
    }

    public static boolean isStandardLayout() {
        return false;
    }

    public static int getLayoutStyle() {
        return LAYOUT_STYLE_SIMPLIFIED;
    }

    /**
     * The in-memory value is set first; apply then queues the preference write and returns without
     * waiting. Needs sContext, so an instance must exist before this is called.
     */
    public static void saveLayoutStyle(int layoutStyle) {
        sLayoutStyle = layoutStyle;

        // Save layout style to preferences
        SharedPreferences sharedPrefs = sContext.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(LAYOUT_STYLE, layoutStyle);
        editor.apply();
    }

}
