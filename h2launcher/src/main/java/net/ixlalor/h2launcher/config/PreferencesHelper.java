/*
 * Reads and writes launcher settings, mostly in the app's default SharedPreferences, with a few
 * values kept in the system Settings.System and Settings.Global tables. Nearly every method is
 * static and opens the preferences from the Context it is given, so those methods share no
 * in-memory state. An instance exists only to pass changes of chosen keys to a
 * PreferenceChangedCallback: call setPreferenceChangedCallback before startListening, and
 * stopListening to unregister. Some getters also write: reading the search bar style, the
 * wallpaper tile or the keyguard clock style can store a migrated or default value before
 * returning it.
 */
package net.ixlalor.h2launcher.config;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Locale;

import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.customizations.wallpaper.BlurWallpaperSettings;
import net.ixlalor.h2launcher.customizations.wallpaper.WallpaperColor;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.ResourceWallpaperInfo;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.WallpaperTileInfo;
import net.ixlalor.h2launcher.migrate.MigrationManager;
import net.ixlalor.h2launcher.oos.StyleManager;
import net.ixlalor.h2launcher.util.Logger;

public class PreferencesHelper {

    private static final String TAG = PreferencesHelper.class.getSimpleName();

    public static final String QUICK_PAGE = "pref_quick_page";
    public static final String SEARCH_BAR_VISIBILITY = "pref_search_bar";
    public static final String SEARCH_BAR_STYLE = "pref_search_bar_style";
    public static final String PERMISSIONS_DIALOG = "pref_has_shown_permissions_dialog";
    public static final String WELCOME_TITLE = "pref_welcome_title";
    public static final String WEATHER = "pref_weather";
    public static final String APP_DRAWER_KEY = "app_drawer_key";
    public static final String DEV_FORCE_SHOW_NAVBAR = "dev_force_show_navbar";
    public static final String BUTTONS_SHOW_ON_SCREEN_NAVKEYS = "buttons_show_on_screen_navkeys";
    public static final String WALLPAPER_SETUP_COMPLETED = "pref_wallpaper_setup_completed";
    public static final String WALLPAPER_COLOR = "pref_wallpaper_color";
    public static final String LOCK_WALLPAPER_TILE = "pref_lock_wallpaper_tile";

    private static final String KEYGUARD_CLOCK_STYLE = "pref_lockscreen_clock_style";
    private static final String SETTINGS_NAME_KEYGUARD_CLOCK_STYLE = "keyguard_clock_widget";
    private static final String SETTINGS_NAME_KEYGUARD_CLOCK_STYLE_COPIED = "keyguard_clock_style_copied";
    private static final String SETTINGS_NAME_ONEPLUS_BLUR_WALLPAPER_SETTINGS = "oneplus_blur_wallpaper_settings";
    private static final String LAST_MIGRATED_BLUR_WALLPAPER = "pref_migrated_blur_wallpaper";

    private static final String WALLPAPER_PREFERENCE_VERSION = "pref_wallpaper_preference_version";
    private static final int DEFAULT_WALLPAPER_PREFERENCE_VERSION = 0;

    private static final String SEARCH_BAR_STYLE_DEFAULT = "default";
    private static final String SEARCH_BAR_STYLE_TRANSPARENT = "transparent";
    private static final String SEARCH_BAR_STYLE_HIDDEN = "hidden";

    private static final String WALLPAPER_TILE = "pref_wallpaper_tile";

    private static final String APP_DRAWER_STANDARD = "standard";
    private static final String APP_DRAWER_LARGE = "large";
    private static final String APP_DRAWER_SMALL = "small";

    private static final int APP_DRAWER_STANDARD_SIZE = 4;
    private static final int APP_DRAWER_LARGE_SIZE = 5;
    private static final int APP_DRAWER_SMALL_SIZE = 3;

    /**
     * Maps each app drawer size choice to a number: SMALL is 3, STANDARD is 4 and LARGE is 5. The
     * stored preference string picks the constant in getAppDrawerSizeCatalog.
     */
    public enum AppDrawerSizeCatalog {
        SMALL(APP_DRAWER_SMALL_SIZE),
        STANDARD(APP_DRAWER_STANDARD_SIZE),
        LARGE(APP_DRAWER_LARGE_SIZE);

        private int size;

        AppDrawerSizeCatalog(int size) {
            this.size = size;
        }

        public int getAppDrawerSize() {
            return size;
        }
    }

    public enum SearchBarStyle {
        DEFAULT, TRANSPARENT, HIDDEN
    }

    private Context mContext;
    /**
     * Default preferences of mContext, opened once in the constructor; the listener below is
     * registered on this instance.
     */
    private SharedPreferences mPreferences;
    /**
     * Held in a field so the same listener object is passed to both register and unregister;
     * SharedPreferences keeps only a weak reference to registered listeners, so this field is what
     * keeps it alive while registered.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mPrefListener;
    private PreferenceChangedCallback mCallback;
    /**
     * Tracks registration so repeated startListening or stopListening calls do not register twice
     * or unregister something that was never registered.
     */
    private boolean mRegistered;

    public interface PreferenceChangedCallback {
        /**
         * Returns the list of preferences to watch for changes
         */
        String[] getWatchedKeys();

        /**
         * Called upon a preference change
         */
        void onPreferenceChange(String key);
    }

    public PreferencesHelper(Context context) {
        mContext = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // On every preference change, the changed key is compared with each key from
        // getWatchedKeys, which is asked again at each change. mCallback is read when the change
        // arrives, not when the listener is built.
        mPrefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
                // A key listed twice in the watched keys makes onPreferenceChange run once per
                // listing.
                for (String watched : mCallback.getWatchedKeys()) {
                    if (key.equals(watched)) {
                        mCallback.onPreferenceChange(key);
                    }
                }
            }
        };
    }

    /**
     * Can be replaced while listening; the listener uses whichever callback is set when a change
     * arrives.
     */
    public void setPreferenceChangedCallback(PreferenceChangedCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Returns whether onscreen navbar keys are enabled
     *
     * @param context the #Context associated with the navbar keys
     */
    public static boolean areSoftwareKeysEnabled(Context context) {
        ContentResolver resolver = context.getContentResolver();
        // Either setting equal to 1 enables the keys; a missing setting reads as 0, and any value
        // other than 1 counts as off.
        return Settings.System.getInt(resolver, DEV_FORCE_SHOW_NAVBAR, 0) == 1 ||
                Settings.System.getInt(resolver, BUTTONS_SHOW_ON_SCREEN_NAVKEYS, 0) == 1;
    }

    public static boolean isQuickPageEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(QUICK_PAGE, true);
    }

    /**
     * Returns false only while the flag is unset, and that same call sets the flag. So the first
     * call returns false and every later call returns true.
     */
    public static boolean hasShownPreferenceDialog(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean hasShown = prefs.getBoolean(PERMISSIONS_DIALOG, false);
        if (!hasShown) {
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a second call right after this one already sees true.
            prefs.edit().putBoolean(PERMISSIONS_DIALOG, true).apply();
        }
        return hasShown;
    }

    public static void setWelcomeTitle(Context context, String title) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString(WELCOME_TITLE, title).apply();
    }

    public static String getWelcomeTitle(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The resource string is used only when no title has been stored; an empty stored title is
        // returned as it is.
        String defaultTitle = context.getResources().getString(R.string.quick_page_welcome_title_default);
        return prefs.getString(WELCOME_TITLE, defaultTitle);
    }

    public static boolean isWeatherEnabled(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(WEATHER, true);
    }

    public static void setWeatherEnabled(Context context, boolean enabled) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(WEATHER, enabled).apply();
    }

    /**
     * Legacy boolean where true means hidden; it is read only as a fallback when the newer style
     * string is missing or unknown.
     */
    private static boolean isSearchBarHidden(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(SEARCH_BAR_VISIBILITY, false);
    }

    public static boolean isSearchBarStyleTransparent(Context context) {
        SearchBarStyle style = getSearchBarStyle(context);
        return style.equals(SearchBarStyle.TRANSPARENT);
    }

    public static boolean isSearchBarStyleHidden(Context context) {
        SearchBarStyle style = getSearchBarStyle(context);
        return style.equals(SearchBarStyle.HIDDEN);
    }

    public static SearchBarStyle getSearchBarStyle(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // A missing key yields "", which matches no case and falls through to the fallback branch.
        String searchStyle = prefs.getString(SEARCH_BAR_STYLE, "");
        SearchBarStyle value;
        switch (searchStyle) {
            case SEARCH_BAR_STYLE_DEFAULT:
                value = SearchBarStyle.DEFAULT;
                break;
            case SEARCH_BAR_STYLE_TRANSPARENT:
                value = SearchBarStyle.TRANSPARENT;
                break;
            case SEARCH_BAR_STYLE_HIDDEN:
                value = SearchBarStyle.HIDDEN;
                break;
            // Any missing or unrecognised style is derived from the legacy boolean and then
            // stored, so the next read takes a direct case. Example: no style stored and
            // pref_search_bar true stores "hidden" and returns HIDDEN. The fallback never produces
            // TRANSPARENT.
            default:
                // If no pref has been set, check old pref
                if (isSearchBarHidden(context)) {
                    searchStyle = SEARCH_BAR_STYLE_HIDDEN;
                } else {
                    searchStyle = SEARCH_BAR_STYLE_DEFAULT;
                }
                prefs.edit().putString(SEARCH_BAR_STYLE, searchStyle).apply();
                // The reference comparison holds here because searchStyle was just assigned one of
                // the two constants above.
                value = searchStyle == SEARCH_BAR_STYLE_HIDDEN ?
                        SearchBarStyle.HIDDEN : SearchBarStyle.DEFAULT;
        }
        return value;
    }

    public static void setSearchBarStyle(Context context, SearchBarStyle style) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String searchStyle = null;
        switch (style) {
            case DEFAULT:
                searchStyle = SEARCH_BAR_STYLE_DEFAULT;
                break;
            case TRANSPARENT:
                searchStyle = SEARCH_BAR_STYLE_TRANSPARENT;
                break;
            case HIDDEN:
                searchStyle = SEARCH_BAR_STYLE_HIDDEN;
                break;
        }
        // searchStyle stays null only if no case matched; each of the three enum constants has a
        // case.
        if (!TextUtils.isEmpty(searchStyle)) {
            prefs.edit().putString(SEARCH_BAR_STYLE, searchStyle).apply();
        }
    }

    /**
     * Returns the integer array resource for the stored drawer size, with "standard" used when
     * nothing is stored. A stored string that is none of the three known values returns null.
     */
    public static int[] getGridSize(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String gridSize = prefs.getString(APP_DRAWER_KEY, APP_DRAWER_STANDARD);
        int[] dimens;
        switch (gridSize) {
            case APP_DRAWER_SMALL:
                dimens = context.getResources().getIntArray(R.array.grid_size_small_dimensions);
                break;
            case APP_DRAWER_STANDARD:
                dimens = context.getResources().getIntArray(R.array.grid_size_normal_dimensions);
                break;
            case APP_DRAWER_LARGE:
                dimens = context.getResources().getIntArray(R.array.grid_size_large_dimensions);
                break;
            default:
                dimens = null;
                break;
        }

        return dimens;
    }

    /**
     * Takes the size entry labels and, when there are at least three, appends the formatted first
     * two numbers of the small and large dimension arrays to the first and third labels. The
     * second label is returned unchanged. Each dimension array needs at least two items.
     */
    public static String[] getGridEntries(Context context) {
        String[] entries = context.getResources().getStringArray(R.array.grid_size_entries);
        if (entries.length >= 3) {
            String format = context.getResources().getString(R.string.grid_size_format);
            StringBuilder strBuilder;
            int[] dimens;

            strBuilder = new StringBuilder(entries[0]);
            dimens = context.getResources().getIntArray(R.array.grid_size_small_dimensions);
            // Locale.US keeps the formatted digits the same whatever the device locale is.
            strBuilder.append(String.format(Locale.US, format, dimens[0], dimens[1]));
            entries[0] = strBuilder.toString();

            strBuilder = new StringBuilder(entries[2]);
            dimens = context.getResources().getIntArray(R.array.grid_size_large_dimensions);
            strBuilder.append(String.format(Locale.US, format, dimens[0], dimens[1]));
            entries[2] = strBuilder.toString();
        }

        return entries;
    }

    /**
     * Uses the same stored string and the same default as getGridSize; an unknown stored value
     * returns null.
     */
    public static AppDrawerSizeCatalog getAppDrawerSizeCatalog(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String gridSize = prefs.getString(APP_DRAWER_KEY, APP_DRAWER_STANDARD);
        AppDrawerSizeCatalog sizeCatalog;
        switch (gridSize) {
            case APP_DRAWER_SMALL:
                sizeCatalog = AppDrawerSizeCatalog.SMALL;
                break;
            case APP_DRAWER_STANDARD:
                sizeCatalog = AppDrawerSizeCatalog.STANDARD;
                break;
            case APP_DRAWER_LARGE:
                sizeCatalog = AppDrawerSizeCatalog.LARGE;
                break;
            default:
                sizeCatalog = null;
                break;
        }

        return sizeCatalog;
    }

    public static void setAppDrawerSizeCatalog(Context context, AppDrawerSizeCatalog appDrawerSizeCatalog) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String keySize = null;
        // Inverse of getAppDrawerSizeCatalog; each enum constant has a case, so keySize is set for
        // any non-null argument.
        switch (appDrawerSizeCatalog) {
            case SMALL:
                keySize = APP_DRAWER_SMALL;
                break;
            case STANDARD:
                keySize = APP_DRAWER_STANDARD;
                break;
            case LARGE:
                keySize = APP_DRAWER_LARGE;
                break;
        }

        if (!TextUtils.isEmpty(keySize)) {
            prefs.edit().putString(APP_DRAWER_KEY, keySize).apply();
        }
    }

    /* WALLPAPERS */

    public static void setWallpaperSetupCompleted(Context context) {
        // Shorthand for marking wallpaper setup as done.
        setWallpaperSetupCompleted(context, true);
    }

    public static void setWallpaperSetupCompleted(Context context, boolean completed) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean(WALLPAPER_SETUP_COMPLETED, completed).apply();
    }

    public static boolean hasWallpaperSetupCompleted(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(WALLPAPER_SETUP_COMPLETED, false);
    }

    /**
     * A null component is ignored and leaves the previous stored value in place. The name is
     * stored in flattenToString form so getLastMigratedWallpaper can restore it.
     */
    public static void setLastMigratedWallpaper(Context context, ComponentName blurWallpaper) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (blurWallpaper != null) {
            String blurWallpaperString = blurWallpaper.flattenToString();
            Logger.d(TAG, "[setLastMigratedWallpaper] %s", blurWallpaperString);
            prefs.edit().putString(LAST_MIGRATED_BLUR_WALLPAPER, blurWallpaperString).apply();
        }
    }

    public static ComponentName getLastMigratedWallpaper(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String blurWallpaperString = prefs.getString(LAST_MIGRATED_BLUR_WALLPAPER, "");
        // Missing or empty stored text gives null; unflattenFromString also returns null for text
        // without a '/' separator.
        return TextUtils.isEmpty(blurWallpaperString) ? null : ComponentName.unflattenFromString(blurWallpaperString);
    }

    public static void setLockWallpaperTile(Context context, WallpaperTileInfo tile) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The tile must be non-null. If it serializes to an empty string nothing is written and
        // the earlier lock tile stays.
        String tileString = tile.serialize();
        if (!TextUtils.isEmpty(tileString)) {
            Logger.d(TAG, "[setLockWallpaperTile] %s", tile);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(LOCK_WALLPAPER_TILE, tileString);
            editor.apply();
        }
    }

    public static WallpaperTileInfo getLockWallpaperTile(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Absent gives null; otherwise the stored text is turned back into a tile with
        // deserialize.
        String tileString = prefs.getString(LOCK_WALLPAPER_TILE, "");
        WallpaperTileInfo tile;
        if (TextUtils.isEmpty(tileString)) {
            tile = null;
            Logger.d(TAG, "[getLockWallpaperTile] null");
        } else {
            tile = WallpaperTileInfo.deserialize(context, tileString);
            Logger.d(TAG, "[getLockWallpaperTile] %s", tile);
        }
        return tile;
    }

    public static void clearLockWallpaperTile(Context context) {
        Logger.d(TAG, "[clearLockWallpaperTile]");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Removes only the lock screen tile; the home tile and the wallpaper color stay.
        prefs.edit().remove(LOCK_WALLPAPER_TILE).apply();
    }

    public static void setWallpaperTile(Context context, WallpaperTileInfo tile) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String tileString = tile.serialize();
        // An empty serialized form skips the write, keeping whatever tile was stored before.
        if (!TextUtils.isEmpty(tileString)) {
            Logger.d(TAG, "[setWallpaperTile] %s", tile);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(WALLPAPER_TILE, tileString);
            editor.apply();
        }
    }

    /**
     * Returns the stored text with no deserializing and no migration, or "" when nothing is
     * stored.
     */
    public static String getRawWallpaperTile(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString(WALLPAPER_TILE, "");
    }

    /**
     * Reading can rewrite the stored tile: when migrateWallpaperTileIfNecessary builds a
     * replacement, it is saved through setWallpaperTile and returned in place of the deserialized
     * tile.
     */
    public static WallpaperTileInfo getWallpaperTile(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String tileString = prefs.getString(WALLPAPER_TILE, "");
        WallpaperTileInfo tile;
        if (TextUtils.isEmpty(tileString)) {
            tile = null;
            Logger.d(TAG, "[getWallpaperTile] null");
        } else {
            tile = WallpaperTileInfo.deserialize(context, tileString);
            WallpaperTileInfo migratedTile = migrateWallpaperTileIfNecessary(context, tile);
            if (migratedTile != null) {
                Logger.d(TAG, "migrated: %s", migratedTile);
                setWallpaperTile(context, migratedTile);
                tile = migratedTile;
            }
            Logger.d(TAG, "[getWallpaperTile] %s", tile);
        }
        return tile;
    }

    /**
     * Migrates only RESOURCE tiles whose wallpaper name ends with "_port". Example: "x_port"
     * becomes a tile whose main resource is "x" and whose overlay is "x_port". Returns null when
     * no migration applies, so the caller keeps the original tile.
     */
    private static WallpaperTileInfo migrateWallpaperTileIfNecessary(Context context, WallpaperTileInfo tileInfo) {
        ResourceWallpaperInfo tile = null;
        if (tileInfo != null
                && WallpaperTileInfo.Type.RESOURCE.equals(tileInfo.getType())
                && !TextUtils.isEmpty(tileInfo.getWallpaper())
                && tileInfo.getWallpaper().endsWith("_port")) {
            String wallpaperWithLand = tileInfo.getWallpaper();
            // replace removes every "_port" in the name, not only the trailing one.
            String wallpaperWithoutLand = wallpaperWithLand.replace("_port", "");
            String fixedWallpaperWithLand = MigrationManager.correctLauncherPackageName(context, wallpaperWithLand);
            String fixedWallpaperWithoutLand = MigrationManager.correctLauncherPackageName(context, wallpaperWithoutLand);

            Resources resources = context.getResources();
            // With null type and package, getIdentifier needs a fully qualified
            // "package:type/entry" name and returns 0 when nothing matches; both names first go
            // through MigrationManager.correctLauncherPackageName for that lookup.
            int wallpaperId = resources.getIdentifier(fixedWallpaperWithoutLand, null, null);
            int wallpaperWithLandId = resources.getIdentifier(fixedWallpaperWithLand, null, null);
            // Only migrate when both resources can be resolved
            if (wallpaperId != 0 && wallpaperWithLandId != 0) {
                tile = new ResourceWallpaperInfo(context.getResources(),
                        tileInfo.getName(), wallpaperId, tileInfo.getOrientation());
                tile.setOverlayResId(wallpaperWithLandId);
            }
        }
        return tile;
    }

    public static void setWallpaperColor(Context context, WallpaperColor color) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String colorString = color.serialize();
        // Nothing is written when the color serializes to an empty string, so the previous color
        // stays.
        if (!TextUtils.isEmpty(colorString)) {
            Logger.d(TAG, "[setWallpaperColor] %s", color);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(WALLPAPER_COLOR, color.serialize());
            editor.apply();
        }
    }

    public static WallpaperColor getWallpaperColor(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns null when no color is stored; otherwise the stored text is deserialized.
        String colorString = prefs.getString(WALLPAPER_COLOR, "");
        WallpaperColor color = null;
        if (!TextUtils.isEmpty(colorString)) {
            color = WallpaperColor.deserialize(colorString);
            Logger.d(TAG, "[getWallpaperColor] %s", color);
        } else {
            Logger.d(TAG, "[getWallpaperColor] null");
        }
        return color;
    }

    public static void clearWallpaperTileAndColor(Context context) {
        Logger.d(TAG, "[clearWallpaperTileAndColor]");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Both keys are removed in one edit and one apply.
        prefs.edit().remove(WALLPAPER_TILE).remove(WALLPAPER_COLOR).apply();
    }

    /**
     * Stored in the system-wide Settings.Global table rather than this app's preferences. A
     * settings object that serializes to an empty string is not written.
     */
    public static void setBlurWallpaperSettings(Context context, BlurWallpaperSettings settings) {
        String settingsString = settings.serialize();
        if (!settingsString.isEmpty()) {
            ContentResolver contentResolver = context.getContentResolver();
            Settings.Global.putString(contentResolver, SETTINGS_NAME_ONEPLUS_BLUR_WALLPAPER_SETTINGS, settingsString);
            Logger.d(TAG, "[setBlurWallpaperSettings] %s", settings);
        }
    }

    public static BlurWallpaperSettings getBlurWallpaperSettings(Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        String settingsString = Settings.Global.getString(contentResolver, SETTINGS_NAME_ONEPLUS_BLUR_WALLPAPER_SETTINGS);
        BlurWallpaperSettings settings;
        // A missing or empty global value falls back to BlurWallpaperSettings.emptySettings()
        // instead of being deserialized.
        if (TextUtils.isEmpty(settingsString)) {
            Logger.d(TAG, "empty global settings value, name=%s", SETTINGS_NAME_ONEPLUS_BLUR_WALLPAPER_SETTINGS);
            settings = BlurWallpaperSettings.emptySettings();
        } else {
            settings = BlurWallpaperSettings.deserialize(settingsString);
        }
        Logger.d(TAG, "[getBlurWallpaperSettings] %s", settings);
        return settings;
    }

    /**
     * Read, change, write: the current settings are fetched, only maskColor is set to 0, and the
     * whole object is written back, so other fields keep the values just read.
     */
    public static void clearBlurWallpaperMaskColor(Context context) {
        BlurWallpaperSettings settings = getBlurWallpaperSettings(context);
        settings.maskColor = 0;
        setBlurWallpaperSettings(context, settings);
    }

    /**
     * -1 marks a style not yet stored. On the first read the value is copied once from the global
     * clock setting and a global "copied" flag is set; after that a missing value is stored as 0.
     * The recursive call then reads the stored value through the else branch. Example: nothing
     * stored, flag 0, global style 2 stores 2, sets the flag, and returns 2, or 0 on the standard
     * layout.
     */
    public static int getKeyguardClockStyle(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int value = prefs.getInt(KEYGUARD_CLOCK_STYLE, -1);
        if (value < 0) {
            ContentResolver contentResolver = context.getContentResolver();
            boolean copied = Settings.Global.getInt(contentResolver,
                    SETTINGS_NAME_KEYGUARD_CLOCK_STYLE_COPIED, 0) > 0;
            if (!copied) {
                Logger.d(TAG, "Copy keyguard clock style from global settings");
                // If the global style is negative, the recursive call sees -1 again, finds the
                // flag now set, stores 0, and the recursion ends.
                setKeyguardClockStyle(context, getKeyguardClockStyleInSettings(context));
                Settings.Global.putInt(contentResolver,
                        SETTINGS_NAME_KEYGUARD_CLOCK_STYLE_COPIED, 1);
            } else {
                setKeyguardClockStyle(context, 0);
            }
            value = getKeyguardClockStyle(context);
        } else {
            // Any stored value is replaced by 0 when StyleManager reports the standard layout;
            // otherwise the stored value is returned. The 0 default in the getInt below does not
            // apply here because this branch runs only once a non-negative value is stored.
            StyleManager.init(context);
            if (!StyleManager.isStandardLayout()) {
                value = prefs.getInt(KEYGUARD_CLOCK_STYLE, 0);
            } else {
                // Standard layout always uses the default clock style
                value = 0;
            }
        }
        return value;
    }

    public static void setKeyguardClockStyle(Context context, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt(KEYGUARD_CLOCK_STYLE, value).apply();
    }

    /**
     * Reads the global clock style, giving 0 when it is missing.
     */
    public static int getKeyguardClockStyleInSettings(Context context) {
        return Settings.Global.getInt(context.getContentResolver(),
                SETTINGS_NAME_KEYGUARD_CLOCK_STYLE, 0);
    }

    /**
     * Changes only the global value. The preference copy read by getKeyguardClockStyle is not
     * updated, and that method copies from the global value only once.
     */
    public static void setKeyguardClockStyleInSettings(Context context, int value) {
        Settings.Global.putInt(context.getContentResolver(), SETTINGS_NAME_KEYGUARD_CLOCK_STYLE, value);
    }

    public static int getWallpaperPreferenceVersion(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Gives 0 when no version has been stored.
        return prefs.getInt(WALLPAPER_PREFERENCE_VERSION, DEFAULT_WALLPAPER_PREFERENCE_VERSION);
    }

    public static void setWallpaperPreferenceVersion(Context context, int version) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt(WALLPAPER_PREFERENCE_VERSION, version).apply();
    }

    /**
     * Checks the callback first, then the context, which is null only if null was passed to the
     * constructor. When already registered, the call does nothing further.
     */
    public void startListening() {
        if (mCallback == null) {
            throw new IllegalStateException("Callback can't be null!");
        }
        if (mContext == null) {
            throw new IllegalStateException("Class has not been initialized");
        }
        if (!mRegistered) {
            mPreferences.registerOnSharedPreferenceChangeListener(mPrefListener);
            mRegistered = true;
        }
    }

    /**
     * Does nothing when not registered, so it can be called more than once.
     */
    public void stopListening() {
        if (mRegistered) {
            mPreferences.unregisterOnSharedPreferenceChangeListener(mPrefListener);
            mRegistered = false;
        }
    }
}
