/*
 * Resolves and stores the icon and label of each launchable component per user behind one object
 * lock, which the synchronized methods and the locked blocks of the background passes share. A
 * lookup checks a memory map first, then a row of the icons table, then draws from the package
 * manager or the icon pack and writes the result back. getOriginalEntry is the base: pack icons
 * are drawn from the original bitmap, and getIcon gives a component with no original entry no
 * dynamic or pack icon. Invalidation methods clear maps and delete rows chosen by cache-type bit
 * masks, background passes on TaskWorker reconcile stored rows with installed apps and packs, and
 * view loads return to the UI thread under a cancellable token.
 */
package net.ixlalor.h2launcher;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import net.ixlalor.h2launcher.compat.LauncherActivityInfoCompat;
import net.ixlalor.h2launcher.compat.LauncherAppsCompat;
import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.compat.UserManagerCompat;
import net.ixlalor.h2launcher.config.CustomInfoHelper;
import net.ixlalor.h2launcher.dynamicicon.DynamicIconManager;
import net.ixlalor.h2launcher.model.PackageItemInfo;
import net.ixlalor.h2launcher.oos.StyleManager;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.TaskWorker;

/**
 * Icons and labels of launchable components, per user.
 * <p>
 * An icon is looked up in layers, named by the cache types of {@link AssetCache}: the user's
 * custom icon (CUSTOM), the last drawing of a dynamic icon (DYNAMIC_ICON), the current icon
 * pack's icon (ASSETPACK) and the app's own icon (ORIGINAL). Each layer is kept in memory and
 * persisted in the icons table of app_icons.db through {@link IconProvider} (CACHE_TYPE_DB
 * names that persisted copy), so that a restart does not redraw every icon. Icons are
 * normalised to the launcher's icon bitmap size.
 */
public class IconCache {
    private static final String TAG = "IconCache";

    /** Marks "looked up, nothing there" in the custom layer. */
    private static final Entry NO_ENTRY = new Entry();

    /**
     * Set by each constructor so the static checkAndResizeIcon can use it; 0 until an IconCache is
     * built, when a density-based default size is used instead.
     */
    private static int sIconBitmapSize;

    private final Context mContext;
    private final AssetCache mAssetCache;
    private final PackageManager mPm;
    private final LauncherAppsCompat mLauncherApps;
    private final UserManagerCompat mUserManager;
    /**
     * The density passed to every getDrawableForDensity call, both for app icons and for icon pack
     * layers.
     */
    private final int mIconDpi;
    /**
     * Edge length in pixels of every bitmap this cache creates, including the pack composite in
     * drawPackIcon.
     */
    private final int mIconSize;

    /** Memory layers, by cache type. Asset pack entries are keyed with their pack too. */
    private final HashMap<CacheKey, Entry> mOriginalCache = new HashMap<>();
    /**
     * Keyed with the pack name, so after a pack switch an entry of the earlier pack is never
     * returned for the new one.
     */
    private final HashMap<CacheKey, Entry> mAssetPackCache = new HashMap<>();
    /**
     * Also holds NO_ENTRY for components without a custom icon, so the table is queried once per
     * component and user until the entry is removed.
     */
    private final HashMap<CacheKey, Entry> mCustomCache = new HashMap<>();
    /**
     * Like the custom layer, a miss is remembered as NO_ENTRY, so getDynamicIcon queries the table
     * once until updateDynamicIconCache or a removal replaces it.
     */
    private final HashMap<CacheKey, Entry> mDynamicCache = new HashMap<>();
    /** Custom labels; "" when the component has none. */
    private final HashMap<CacheKey, String> mCustomLabels = new HashMap<>();
    /**
     * One bitmap per user, reused on each call, so isDefaultIcon can compare by identity.
     */
    private final HashMap<UserHandleCompat, Bitmap> mDefaultIcons = new HashMap<>();

    /**
     * The locale string written into each stored row; getOriginalEntry and readStoredOriginalRows
     * treat rows of another value as stale.
     */
    private String mSystemState;

    /** A request to load an icon off the UI thread; {@link #cancel()} drops it. */
    public class IconLoadRequest {
        /**
         * The same token is used to post the background task and its UI follow-up, so TaskWorker
         * can cancel either by it.
         */
        private final Object mToken;
        /**
         * Written on the caller's thread and read on the worker and UI threads, hence volatile.
         */
        private volatile boolean mCancelled;

        IconLoadRequest(Object token) {
            mToken = token;
        }

        /**
         * If the task has not run, cancelTask drops it; if it has already started, the flag stops
         * it before its work or before it touches the view.
         */
        public void cancel() {
            mCancelled = true;
            TaskWorker.get().cancelTask(mToken);
        }

        boolean isCancelled() {
            return mCancelled;
        }
    }

    /**
     * Title and description start as empty strings, so a missing label never leaves them null.
     */
    private static class Entry {
        Bitmap icon;
        CharSequence title = "";
        CharSequence contentDescription = "";
    }

    /**
     * pack is null in the original and dynamic layers, ASSET_PACK_NAME_CUSTOM for custom icons and
     * labels, and the pack name in the asset pack layer.
     */
    private static final class CacheKey {
        final ComponentName componentName;
        final UserHandleCompat user;
        final String pack;
        private final int mHash;

        CacheKey(ComponentName componentName, UserHandleCompat user, String pack) {
            this.componentName = componentName;
            this.user = user;
            this.pack = pack;
            // Precomputed once because every field is final; a null user or pack contributes 0.
            mHash = (componentName.hashCode() * 31 + (user == null ? 0 : user.hashCode())) * 31
                    + (pack == null ? 0 : pack.hashCode());
        }

        @Override
        public int hashCode() {
            return mHash;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof CacheKey)) {
                return false;
            }
            CacheKey other = (CacheKey) o;
            // A null user equals only a null user, and TextUtils.equals treats two null packs as
            // equal.
            return componentName.equals(other.componentName)
                    && (user == null ? other.user == null : user.equals(other.user))
                    && TextUtils.equals(pack, other.pack);
        }
    }

    /**
     * Each construction overwrites the static sIconBitmapSize, so the last constructed cache sets
     * the size checkAndResizeIcon uses.
     */
    public IconCache(Context context, InvariantDeviceProfile idp, AssetCache assetCache) {
        mContext = context;
        mAssetCache = assetCache;
        mPm = context.getPackageManager();
        mLauncherApps = LauncherAppsCompat.getInstance(context);
        mUserManager = UserManagerCompat.getInstance(context);
        mIconDpi = idp.fillResIconDpi;
        mIconSize = idp.iconBitmapSize;
        sIconBitmapSize = mIconSize;
        // Captured once here; updateCurrentLocale refreshes it when the locale changes.
        mSystemState = currentSystemState();
    }

    // ---------------------------------------------------------------------------------------
    // Static helpers

    /**
     * A copy of the icon scaled down to the launcher icon size when it is larger, or null when
     * it already fits (callers keep the original then).
     */
    public static Bitmap checkAndResizeIcon(Bitmap icon) {
        if (icon == null) {
            return null;
        }
        // Without a constructed cache the limit is the default icon size in dp times the system
        // display density.
        int size = sIconBitmapSize > 0 ? sIconBitmapSize : Math.round(
                InvariantDeviceProfile.DEFAULT_ICON_SIZE_DP
                        * Resources.getSystem().getDisplayMetrics().density);
        int width = icon.getWidth();
        int height = icon.getHeight();
        // Worked example: with a 192 px limit a 384 x 256 icon scales by min(0.5, 0.75) = 0.5 to
        // 192 x 128, while a 150 x 150 icon returns null.
        if (width <= size && height <= size) {
            return null;
        }
        float scale = Math.min((float) size / width, (float) size / height);
        // Each side is kept at least 1 px, so a very thin icon does not round to zero width or
        // height.
        return Bitmap.createScaledBitmap(icon, Math.max(1, Math.round(width * scale)),
                Math.max(1, Math.round(height * scale)), true);
    }

    private static String currentSystemState() {
        // Only the default locale forms the state, so rows are treated as stale only on a locale
        // change.
        return Locale.getDefault().toString();
    }

    private static Bitmap decodeBitmap(byte[] data) {
        // Null or empty data, and any exception during decoding, give a null bitmap, which callers
        // treat as no stored icon.
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Full resolution drawables

    public Drawable getFullResIcon(String packageName, int iconId) {
        Resources resources;
        try {
            // An unknown package leaves resources null, and the default activity icon is used.
            resources = mPm.getResourcesForApplication(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            resources = null;
        }
        return getFullResIcon(resources, iconId);
    }

    public Drawable getFullResIcon(ActivityInfo info) {
        Resources resources;
        try {
            resources = mPm.getResourcesForApplication(info.applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            resources = null;
        }
        // ActivityInfo.getIconResource gives the activity's icon, else its application's, and 0
        // when neither has one.
        return getFullResIcon(resources, info.getIconResource());
    }

    /** The icon from the app's resources, or the default one when it has none to give. */
    private Drawable getFullResIcon(Resources resources, int iconId) {
        // An icon id of 0 means there is no resource to load, so the default icon is used.
        if (resources != null && iconId != 0) {
            try {
                Drawable d = resources.getDrawableForDensity(iconId, mIconDpi, null);
                if (d != null) {
                    return d;
                }
            } catch (Resources.NotFoundException e) {
                // use the default below
            }
        }
        return getFullResDefaultActivityIcon();
    }

    private Drawable getFullResDefaultActivityIcon() {
        return mPm.getDefaultActivityIcon();
    }

    // ---------------------------------------------------------------------------------------
    // Default icon

    public synchronized Bitmap getDefaultIcon(UserHandleCompat user) {
        // A null user is mapped to the current user, so both spellings share one cached bitmap.
        if (user == null) {
            user = UserHandleCompat.myUserHandle();
        }
        Bitmap icon = mDefaultIcons.get(user);
        if (icon == null) {
            // Drawn once per user at mIconSize; flush with CACHE_TYPE_ORIGINAL clears the map, so
            // the next call makes a new instance.
            icon = Utilities.createIconBitmap(getFullResDefaultActivityIcon(), mIconSize);
            mDefaultIcons.put(user, icon);
        }
        return icon;
    }

    public synchronized boolean isDefaultIcon(Bitmap icon, UserHandleCompat user) {
        if (icon == null) {
            return false;
        }
        Bitmap defaultIcon = mDefaultIcons.get(user == null ? UserHandleCompat.myUserHandle() : user);
        // Identity, not pixel equality: true only for the exact bitmap getDefaultIcon handed out,
        // and false after a flush replaced it or if none was ever made for that user.
        return defaultIcon == icon;
    }

    // ---------------------------------------------------------------------------------------
    // Lookups

    public synchronized Bitmap getIcon(Intent intent, UserHandleCompat user, boolean isCustomShortcut) {
        // An intent with neither a component nor a package with a launch activity gives null.
        ComponentName cn = resolveComponent(intent, user);
        if (cn == null) {
            return null;
        }
        return getIcon(cn, user, isCustomShortcut);
    }

    /**
     * The icon shown for the component: the custom icon (unless isCustomShortcut, which asks for
     * the icon the app itself would show), the dynamic icon's last drawing, the icon pack's
     * icon or the app's icon. Null when the component is not a launchable activity.
     */
    public synchronized Bitmap getIcon(ComponentName component, UserHandleCompat user,
            boolean isCustomShortcut) {
        if (component == null) {
            return null;
        }
        user = nonNullUser(user);
        // With isCustomShortcut the custom layer is skipped, so the result is what the app itself
        // would show.
        if (!isCustomShortcut) {
            Entry custom = getCustomEntry(component, user);
            if (custom.icon != null) {
                return custom.icon;
            }
        }
        // ignoreCache is false, so a fresh stored row or the memory entry is used before drawing.
        Entry original = getOriginalEntry(component, user, null, false);
        if (original == null) {
            // A package-level component (as deep shortcuts name) shows the app's icon.
            if (AssetCache.EMPTY_CLASS_NAME.equals(component.getClassName())) {
                Entry pkgEntry = getPackageEntry(component.getPackageName(), user);
                return pkgEntry != null ? pkgEntry.icon : null;
            }
            return null;
        }
        // A dynamic icon's last drawing wins over the pack's icon.
        Bitmap dynamic = getDynamicIcon(component, user);
        if (dynamic != null) {
            return dynamic;
        }
        Entry packEntry = getAssetPackEntry(component, user, original, null);
        // No pack, or a pack that gives nothing, falls back to the app's own icon.
        return packEntry != null ? packEntry.icon : original.icon;
    }

    /** The custom label, else the app's label; null when the component is not found. */
    public synchronized String getTitle(Intent intent, UserHandleCompat user) {
        ComponentName cn = resolveComponent(intent, user);
        if (cn == null) {
            return null;
        }
        user = nonNullUser(user);
        Entry original = getOriginalEntry(cn, user, null, false);
        // A missing original leaves defaultLabel null, so the result is null unless a custom label
        // exists.
        String defaultLabel = original != null && original.title != null
                ? original.title.toString() : null;
        // A non-empty custom label wins; the cached "" falls back to defaultLabel.
        return getCustomLabel(cn, user, defaultLabel);
    }

    public synchronized void getTitleAndIcon(AppInfo application, LauncherActivityInfoCompat info,
            boolean useLowResIcon) {
        // The user and component come from info when given, else from the application itself.
        UserHandleCompat user = nonNullUser(info != null ? info.getUser() : application.user);
        ComponentName cn = info != null ? info.getComponentName() : application.componentName;
        Entry original = getOriginalEntry(cn, user, info, false);
        // Nothing launchable and nothing stored: only the default icon is set, and the title is
        // left as it was.
        if (original == null) {
            application.iconBitmap = getDefaultIcon(user);
            return;
        }
        String title = getCustomLabel(cn, user,
                original.title != null ? original.title.toString() : null);
        application.title = Utilities.trim(title);
        application.contentDescription = application.title;
        // Goes through all the layers again; the original is already in memory from the lookup
        // above, so no second draw happens.
        application.iconBitmap = getIcon(cn, user, false);
    }

    /** Refreshes the title and icon of the app from the cache. */
    public synchronized void updateTitleAndIcon(AppInfo infoInOut) {
        // With info null, the component and user come from the AppInfo itself.
        getTitleAndIcon(infoInOut, null, false);
    }

    public synchronized void getTitleAndIcon(ShortcutInfo shortcutInfo, Intent intent,
            UserHandleCompat user, boolean useLowResIcon) {
        getTitleAndIcon(shortcutInfo, intent, user, useLowResIcon, false);
    }

    /**
     * Fills the shortcut with the title and icon of the activity the intent starts; with
     * ignoreCache the app's icon and label are read again from the package manager.
     */
    public synchronized void getTitleAndIcon(ShortcutInfo shortcutInfo, Intent intent,
            UserHandleCompat user, boolean useLowResIcon, boolean ignoreCache) {
        ComponentName cn = resolveComponent(intent, user);
        // usePkgIcon is true here, so an intent whose activity is gone still shows its package's
        // icon and label when the package exists.
        getTitleAndIcon(shortcutInfo, cn, null, user, true, useLowResIcon, ignoreCache);
    }

    public synchronized void getTitleAndIcon(ShortcutInfo shortcutInfo, ComponentName componentName,
            LauncherActivityInfoCompat info, UserHandleCompat user, boolean usePkgIcon,
            boolean useLowResIcon) {
        getTitleAndIcon(shortcutInfo, componentName, info, user, usePkgIcon, useLowResIcon, false);
    }

    /**
     * Fills the shortcut with the component's title and icon. When the component is not a
     * launchable activity, the package's icon and label are used with usePkgIcon, else the
     * default icon (the title is kept).
     */
    public synchronized void getTitleAndIcon(ShortcutInfo shortcutInfo, ComponentName componentName,
            LauncherActivityInfoCompat info, UserHandleCompat user, boolean usePkgIcon,
            boolean useLowResIcon, boolean ignoreCache) {
        user = nonNullUser(user);
        // A null component skips the lookup and ends in the default-icon branch.
        Entry original = componentName == null ? null
                : getOriginalEntry(componentName, user, info, ignoreCache);
        if (original != null) {
            // With ignoreCache the original was just redrawn, so the pack entries of every pack
            // are dropped and getIcon below rebuilds the pack icon from it.
            if (ignoreCache) {
                removeLayer(mAssetPackCache, componentName, user);
            }
            String title = getCustomLabel(componentName, user,
                    original.title != null ? original.title.toString() : null);
            // getIcon is called after the original lookup, so it reads the entry just placed in
            // memory.
            shortcutInfo.setIcon(getIcon(componentName, user, false));
            shortcutInfo.title = Utilities.trim(title);
            shortcutInfo.contentDescription = shortcutInfo.title;
        } else {
            Entry pkgEntry = usePkgIcon && componentName != null
                    ? getPackageEntry(componentName.getPackageName(), user) : null;
            if (pkgEntry != null) {
                shortcutInfo.setIcon(pkgEntry.icon);
                shortcutInfo.title = Utilities.trim(pkgEntry.title);
                shortcutInfo.contentDescription = shortcutInfo.title;
            } else {
                // The title is left untouched, so a stored shortcut keeps its name with the
                // default icon.
                shortcutInfo.setIcon(getDefaultIcon(user));
            }
        }
    }

    /** Fills the item with the icon and label of the package's application. */
    public synchronized void getTitleAndIconForApp(String packageName, UserHandleCompat user,
            boolean useLowResIcon, PackageItemInfo infoInOut) {
        user = nonNullUser(user);
        // getPackageEntry returns an entry made by cachePackageInstallInfo first, so a package
        // being installed shows its promise icon and label.
        Entry entry = getPackageEntry(packageName, user);
        if (entry == null) {
            infoInOut.iconBitmap = getDefaultIcon(user);
            return;
        }
        infoInOut.iconBitmap = entry.icon;
        infoInOut.title = Utilities.trim(entry.title);
        infoInOut.contentDescription = infoInOut.title;
    }

    /** Keeps the icon and label of a package being installed, for its promise icon. */
    public synchronized void cachePackageInstallInfo(String packageName, UserHandleCompat user,
            Bitmap icon, CharSequence title) {
        user = nonNullUser(user);
        // Keyed like getPackageEntry's lookup, so the package-level entry stored here is what
        // later package lookups find.
        CacheKey key = new CacheKey(AssetCache.getPackageComponent(packageName), user, null);
        Entry entry = mOriginalCache.get(key);
        if (entry == null) {
            entry = new Entry();
            mOriginalCache.put(key, entry);
        }
        // An empty title keeps any title the entry already has.
        if (!TextUtils.isEmpty(title)) {
            entry.title = title;
            entry.contentDescription = title;
        }
        if (icon != null) {
            // The given bitmap is redrawn at mIconSize rather than kept as is.
            entry.icon = Utilities.createIconBitmap(
                    new android.graphics.drawable.BitmapDrawable(mContext.getResources(), icon),
                    mIconSize);
        }
    }

    /**
     * Stores an icon and label known before the app is installed (as when restoring), unless
     * the app's own icon is already stored.
     */
    public synchronized void preloadIcon(ComponentName componentName, Bitmap icon, int dpi,
            String label, long userSerial, InvariantDeviceProfile idp) {
        // An unknown serial gives no user, and nothing is stored.
        UserHandleCompat user = mUserManager.getUserForSerialNumber(userSerial);
        if (user == null || icon == null) {
            return;
        }
        try {
            // An installed app keeps its own icon.
            mPm.getActivityInfo(componentName, 0);
            return;
        } catch (PackageManager.NameNotFoundException e) {
            // not installed yet
        }
        // An existing stored default row is never overwritten by a preloaded icon.
        if (queryIconRow(componentName, userSerial, IconDBHelper.Icon.ICON_TYPE_DEFAULT,
                AssetCache.ASSET_PACK_NAME_SYSTEM_DEFAULT) != null) {
            return;
        }
        Entry entry = new Entry();
        entry.icon = Utilities.createIconBitmap(
                new android.graphics.drawable.BitmapDrawable(mContext.getResources(), icon),
                idp != null && idp.iconBitmapSize > 0 ? idp.iconBitmapSize : mIconSize);
        entry.title = label != null ? label : "";
        entry.contentDescription = entry.title;
        // Version and lastUpdated are 0, so once the app is installed its lastUpdateTime is
        // greater and both getOriginalEntry and updateDbIconsNow redraw its own icon.
        writeIconRow(componentName, userSerial, IconDBHelper.Icon.ICON_TYPE_DEFAULT,
                AssetCache.ASSET_PACK_NAME_SYSTEM_DEFAULT, entry, 0, 0);
        mOriginalCache.put(new CacheKey(componentName, user, null), entry);
    }

    // ---------------------------------------------------------------------------------------
    // Dynamic icons

    /** Keeps the latest drawing of a dynamic icon (of the current user) as its icon. */
    public synchronized void updateDynamicIconCache(ComponentName componentName, Bitmap icon) {
        if (componentName == null || icon == null) {
            return;
        }
        // Only the current user's entry is updated and stored.
        UserHandleCompat user = UserHandleCompat.myUserHandle();
        Entry entry = new Entry();
        // The bitmap is kept as given, not redrawn at mIconSize.
        entry.icon = icon;
        mDynamicCache.put(new CacheKey(componentName, user, null), entry);
        writeIconRow(componentName, serial(user), IconDBHelper.Icon.ICON_TYPE_DYNAMIC_ICON_CACHE,
                AssetCache.ASSET_PACK_NAME_DYNAMIC, entry, 0, 0);
    }

    public synchronized boolean containsDynamicIconCache(ComponentName cn) {
        return cn != null && getDynamicIcon(cn, UserHandleCompat.myUserHandle()) != null;
    }

    private Bitmap getDynamicIcon(ComponentName cn, UserHandleCompat user) {
        // Components the DynamicIconManager does not list never get a dynamic icon, whatever is
        // stored.
        if (!DynamicIconManager.getInstance().isDynamicIcon(cn)) {
            return null;
        }
        StyleManager style = StyleManager.getInstance();
        // A null StyleManager counts as showing dynamic icons.
        if (style != null && !style.showDynamicIcon()) {
            return null;
        }
        CacheKey key = new CacheKey(cn, user, null);
        Entry entry = mDynamicCache.get(key);
        if (entry == null) {
            entry = readIconRow(cn, serial(user), IconDBHelper.Icon.ICON_TYPE_DYNAMIC_ICON_CACHE,
                    AssetCache.ASSET_PACK_NAME_DYNAMIC);
            // A miss is cached as NO_ENTRY, whose null icon makes this method return null without
            // another query.
            mDynamicCache.put(key, entry != null ? entry : NO_ENTRY);
        }
        return entry != null ? entry.icon : null;
    }

    // ---------------------------------------------------------------------------------------
    // Invalidation

    public synchronized void remove(ComponentName componentName, UserHandleCompat user) {
        // All four memory layers go, but CACHE_TYPE_DB is not set, so stored rows stay and are
        // read back on the next lookup.
        remove(componentName, user, AssetCache.CACHE_TYPE_ORIGINAL | AssetCache.CACHE_TYPE_ASSETPACK
                | AssetCache.CACHE_TYPE_CUSTOM | AssetCache.CACHE_TYPE_DYNAMIC_ICON);
    }

    /**
     * Drops the component's entries of the given cache types from memory and, with
     * CACHE_TYPE_DB, their stored rows.
     */
    public synchronized void remove(ComponentName componentName, UserHandleCompat user, int cacheType) {
        if (componentName == null) {
            return;
        }
        user = nonNullUser(user);
        if ((cacheType & AssetCache.CACHE_TYPE_ORIGINAL) != 0) {
            removeLayer(mOriginalCache, componentName, user);
        }
        if ((cacheType & AssetCache.CACHE_TYPE_ASSETPACK) != 0) {
            removeLayer(mAssetPackCache, componentName, user);
        }
        if ((cacheType & AssetCache.CACHE_TYPE_CUSTOM) != 0) {
            removeLayer(mCustomCache, componentName, user);
            // The custom label shares the custom key, so it is dropped with the custom icon.
            mCustomLabels.remove(new CacheKey(componentName, user, AssetCache.ASSET_PACK_NAME_CUSTOM));
        }
        if ((cacheType & AssetCache.CACHE_TYPE_DYNAMIC_ICON) != 0) {
            removeLayer(mDynamicCache, componentName, user);
        }
        if ((cacheType & AssetCache.CACHE_TYPE_DB) != 0) {
            // With only the DB bit set, iconTypeClause gives "not custom", so every generated row
            // of the component and user is deleted while custom rows stay.
            String where = IconDBHelper.Icon.COLUMN_COMPONENT + " = ? AND "
                    + IconDBHelper.Icon.COLUMN_USER + " = ?" + iconTypeClause(cacheType);
            mContext.getContentResolver().delete(IconProvider.ICON_URI, where, new String[] {
                    componentName.flattenToString(), String.valueOf(serial(user))});
        }
    }

    /** Drops the package's entries of the given cache types from memory only. */
    public synchronized void removeFromMemCacheLocked(String packageName, UserHandleCompat user,
            int cacheType) {
        user = nonNullUser(user);
        // Memory only: the stored rows remain and are read back by the next lookup.
        if ((cacheType & AssetCache.CACHE_TYPE_ORIGINAL) != 0) {
            removePackageFromLayer(mOriginalCache, packageName, user);
        }
        if ((cacheType & AssetCache.CACHE_TYPE_ASSETPACK) != 0) {
            removePackageFromLayer(mAssetPackCache, packageName, user);
        }
        if ((cacheType & AssetCache.CACHE_TYPE_CUSTOM) != 0) {
            removePackageFromLayer(mCustomCache, packageName, user);
            Iterator<CacheKey> it = mCustomLabels.keySet().iterator();
            while (it.hasNext()) {
                CacheKey key = it.next();
                if (key.componentName.getPackageName().equals(packageName) && key.user.equals(user)) {
                    it.remove();
                }
            }
        }
        if ((cacheType & AssetCache.CACHE_TYPE_DYNAMIC_ICON) != 0) {
            removePackageFromLayer(mDynamicCache, packageName, user);
        }
    }

    /**
     * Reads the icons and labels of the package's activities again (after an update) and
     * stores them; with clearFileCache the stored rows of the package are dropped first.
     */
    public synchronized void updateIconsForPkg(String packageName, UserHandleCompat user,
            boolean clearFileCache) {
        user = nonNullUser(user);
        // The memory entries go first so the redrawn originals below replace them.
        removePackageFromLayer(mOriginalCache, packageName, user);
        removePackageFromLayer(mAssetPackCache, packageName, user);
        if (clearFileCache) {
            // Deletes the package's default and pack rows of this user; the LIKE pattern
            // "package/%" matches the flattened names of all its components.
            deletePackageRows(packageName, user, new int[] {IconDBHelper.Icon.ICON_TYPE_DEFAULT,
                    IconDBHelper.Icon.ICON_TYPE_ICONPACK});
        }
        PackageInfo pkgInfo = getPackageInfo(packageName);
        // Each activity's icon is redrawn and stored; with clearFileCache false an existing stored
        // pack row is read back by getAssetPackEntry rather than redrawn.
        for (LauncherActivityInfoCompat app : mLauncherApps.getActivityList(packageName, user)) {
            Entry original = loadOriginalFromApp(app, user, pkgInfo, true);
            getAssetPackEntry(app.getComponentName(), user, original, pkgInfo);
        }
    }

    public synchronized void updateIconsForComponentName(ComponentName componentName,
            UserHandleCompat user, boolean clearFileCache) {
        user = nonNullUser(user);
        removeLayer(mOriginalCache, componentName, user);
        removeLayer(mAssetPackCache, componentName, user);
        if (clearFileCache) {
            mContext.getContentResolver().delete(IconProvider.ICON_URI,
                    IconDBHelper.Icon.COLUMN_COMPONENT + " = ? AND " + IconDBHelper.Icon.COLUMN_USER
                            + " = ? AND " + IconDBHelper.Icon.COLUMN_ICON_TYPE + " IN ("
                            + IconDBHelper.Icon.ICON_TYPE_DEFAULT + ","
                            + IconDBHelper.Icon.ICON_TYPE_ICONPACK + ")",
                    new String[] {componentName.flattenToString(), String.valueOf(serial(user))});
        }
        // When the activity is gone, the memory entries are still cleared but nothing is reloaded.
        LauncherActivityInfoCompat app = findActivity(componentName, user);
        if (app != null) {
            PackageInfo pkgInfo = getPackageInfo(componentName.getPackageName());
            Entry original = loadOriginalFromApp(app, user, pkgInfo, true);
            getAssetPackEntry(componentName, user, original, pkgInfo);
        }
    }

    /**
     * Empties the memory layers of the cache types in the mask; with CACHE_TYPE_DB their stored
     * rows go too (all generated rows when the mask names no layer). Custom icons are only
     * dropped from storage when CACHE_TYPE_CUSTOM is named.
     */
    public synchronized void flush(int cacheType) {
        if ((cacheType & AssetCache.CACHE_TYPE_ORIGINAL) != 0) {
            mOriginalCache.clear();
            // The default icons are redrawn too, so isDefaultIcon is false for bitmaps handed out
            // before the flush.
            mDefaultIcons.clear();
        }
        if ((cacheType & AssetCache.CACHE_TYPE_ASSETPACK) != 0) {
            mAssetPackCache.clear();
        }
        if ((cacheType & AssetCache.CACHE_TYPE_CUSTOM) != 0) {
            mCustomCache.clear();
            mCustomLabels.clear();
        }
        if ((cacheType & AssetCache.CACHE_TYPE_DYNAMIC_ICON) != 0) {
            mDynamicCache.clear();
        }
        if ((cacheType & AssetCache.CACHE_TYPE_DB) != 0) {
            // Strips the DB bit to see which layers are named; with DB alone the original, pack
            // and dynamic layers are meant.
            int layers = cacheType & ~AssetCache.CACHE_TYPE_DB;
            if (layers == 0) {
                layers = AssetCache.CACHE_TYPE_ORIGINAL | AssetCache.CACHE_TYPE_ASSETPACK
                        | AssetCache.CACHE_TYPE_DYNAMIC_ICON;
            }
            // "1 = 1" gives the type clause a condition to follow. Example: DB with ASSETPACK
            // deletes only pack rows and then empties the asset pack table too.
            String where = "1 = 1" + iconTypeClause(layers);
            mContext.getContentResolver().delete(IconProvider.ICON_URI, where, null);
            if ((layers & AssetCache.CACHE_TYPE_ASSETPACK) != 0) {
                mContext.getContentResolver().delete(IconProvider.ASSET_PACK_URI, null, null);
            }
            // Clears the preload flag, so checkAndPreloadAllTask runs its full pass again.
            mAssetCache.setPreloadCache(IconCache.class, false);
        }
    }

    /**
     * The current icon pack changed: its icons replace the previous pack's, and dynamic icons
     * are drawn again with the new pack.
     */
    public synchronized void changeAssetPack() {
        // Stored pack rows stay; since pack entries and rows are keyed by pack name, switching
        // back to an earlier pack can read its rows again.
        mAssetPackCache.clear();
        mDynamicCache.clear();
        // Deletes the dynamic drawings of every component and user, so each is absent until
        // updateDynamicIconCache stores a new one.
        mContext.getContentResolver().delete(IconProvider.ICON_URI,
                IconDBHelper.Icon.COLUMN_ICON_TYPE + " = "
                        + IconDBHelper.Icon.ICON_TYPE_DYNAMIC_ICON_CACHE, null);
    }

    /** The user's custom icon or label of the component changed. */
    public synchronized void removeCustomIconCache(ComponentName componentName, UserHandleCompat user) {
        if (componentName == null) {
            return;
        }
        user = nonNullUser(user);
        // Memory only; the custom row and label are read again on the next lookup.
        removeLayer(mCustomCache, componentName, user);
        mCustomLabels.remove(new CacheKey(componentName, user, AssetCache.ASSET_PACK_NAME_CUSTOM));
    }

    /** The shortcut's app was updated: its own icon and its pack icon are read again. */
    public synchronized void removeOriginalCache(ShortcutInfo info, UserHandleCompat user) {
        ComponentName cn = info != null ? info.getTargetComponent() : null;
        if (cn == null) {
            return;
        }
        // With the DB bit, the component's default and pack rows are deleted too, so the next
        // lookup draws both from the updated app.
        remove(cn, user, AssetCache.CACHE_TYPE_ORIGINAL | AssetCache.CACHE_TYPE_ASSETPACK
                | AssetCache.CACHE_TYPE_DB);
    }

    /** Drops the icons drawn with the pack (it was removed or updated). */
    public synchronized void flushAssetPackIcon(String assetPackName) {
        if (assetPackName == null) {
            return;
        }
        // Removes this pack's entries for every component and user; entries of other packs stay.
        Iterator<CacheKey> it = mAssetPackCache.keySet().iterator();
        while (it.hasNext()) {
            if (assetPackName.equals(it.next().pack)) {
                it.remove();
            }
        }
        ContentResolver cr = mContext.getContentResolver();
        // Deleting the asset pack record as well makes isPackStored false, so a later preload of
        // this pack draws its icons again.
        cr.delete(IconProvider.ICON_URI, IconDBHelper.Icon.COLUMN_ASSET_PACK + " = ? AND "
                + IconDBHelper.Icon.COLUMN_ICON_TYPE + " = " + IconDBHelper.Icon.ICON_TYPE_ICONPACK,
                new String[] {assetPackName});
        cr.delete(IconProvider.ASSET_PACK_URI, IconDBHelper.AssetPack.COLUMN_ASSET_PACK + " = ?",
                new String[] {assetPackName});
    }

    /** The package is being updated: its stored icons (not the custom ones) are dropped. */
    public synchronized void removeIconForPackageUpdate(String packageName, UserHandleCompat user) {
        // Custom icons and labels are kept in memory and in storage.
        user = nonNullUser(user);
        removePackageFromLayer(mOriginalCache, packageName, user);
        removePackageFromLayer(mAssetPackCache, packageName, user);
        removePackageFromLayer(mDynamicCache, packageName, user);
        deletePackageRows(packageName, user, new int[] {IconDBHelper.Icon.ICON_TYPE_DEFAULT,
                IconDBHelper.Icon.ICON_TYPE_ICONPACK, IconDBHelper.Icon.ICON_TYPE_DYNAMIC_ICON_CACHE});
    }

    public synchronized void updateCurrentLocale() {
        // Only a changed locale clears anything; custom labels and the pack layer keep their
        // entries.
        String state = currentSystemState();
        if (!state.equals(mSystemState)) {
            mSystemState = state;
            // Labels are per locale; the rows of the old locale are read again when used.
            mOriginalCache.clear();
        }
    }

    // ---------------------------------------------------------------------------------------
    // Storage upkeep and preloading (off the UI thread)

    /**
     * Brings the stored icons of every app of every user up to date with the installed apps
     * and the current icon pack, in the background. Packages in ignorePackageNames (promises,
     * restoring widgets) are left as they are for the main user.
     */
    public void updateDbIcons(Set<String> ignorePackageNames) {
        // Copied now because the set is read later on the worker thread; a null set counts as
        // empty.
        final HashSet<String> ignore = ignorePackageNames == null
                ? new HashSet<String>() : new HashSet<>(ignorePackageNames);
        TaskWorker.get().post(new Runnable() {
            @Override
            public void run() {
                updateDbIconsNow(ignore);
            }
        });
    }

    /**
     * Not synchronized as a whole: per user it compares stored default rows with the installed
     * activities, then deletes rows of components no longer present.
     */
    void updateDbIconsNow(Set<String> ignorePackageNames) {
        UserHandleCompat myUser = UserHandleCompat.myUserHandle();
        String pack = getCurrentPackName();
        for (UserHandleCompat user : mUserManager.getUserProfiles()) {
            long serial = serial(user);
            // Component name to stored lastUpdated, with -1 for rows of another locale.
            HashMap<String, Long> stored = readStoredOriginalRows(serial);
            HashSet<String> present = new HashSet<>();
            HashMap<String, PackageInfo> pkgInfos = new HashMap<>();
            for (LauncherActivityInfoCompat app : mLauncherApps.getActivityList(null, user)) {
                ComponentName cn = app.getComponentName();
                String pkg = cn.getPackageName();
                present.add(cn.flattenToString());
                // Ignored packages are skipped only for the main user; other profiles are always
                // brought up to date.
                if (user.equals(myUser) && ignorePackageNames.contains(pkg)) {
                    continue;
                }
                // Package info is fetched once per package and reused for its other activities.
                if (!pkgInfos.containsKey(pkg)) {
                    pkgInfos.put(pkg, getPackageInfo(pkg));
                }
                PackageInfo pkgInfo = pkgInfos.get(pkg);
                // A package with no info gives 0, so any stored row of the current locale counts
                // as fresh.
                long updateTime = pkgInfo != null ? pkgInfo.lastUpdateTime : 0;
                Long lastUpdated = stored.get(cn.flattenToString());
                // The lock is taken per component rather than for the whole pass, so lookups from
                // other threads can run between components.
                synchronized (this) {
                    Entry original;
                    // Example: a row stored at 1000 for a package updated at 2000 is redrawn and
                    // stored, and the current pack's memory entry and row for it are dropped so
                    // the pack icon is redrawn from the new original.
                    if (lastUpdated == null || lastUpdated < updateTime) {
                        original = loadOriginalFromApp(app, user, pkgInfo, true);
                        removeLayer(mAssetPackCache, cn, user);
                        // deleteRow does nothing when no pack is applied.
                        deleteRow(cn, serial, IconDBHelper.Icon.ICON_TYPE_ICONPACK, pack);
                    } else {
                        original = getOriginalEntry(cn, user, app, false);
                    }
                    // With a pack, its icon is read or drawn and stored now, so later lookups hit
                    // memory or the table.
                    if (pack != null && original != null) {
                        getAssetPackEntry(cn, user, original, pkgInfo);
                    }
                }
            }
            // Rows of apps that are gone.
            for (String name : stored.keySet()) {
                if (present.contains(name)) {
                    continue;
                }
                ComponentName cn = ComponentName.unflattenFromString(name);
                // Names that do not parse are skipped, as are the ignored packages of the main
                // user.
                if (cn == null || (user.equals(myUser)
                        && ignorePackageNames.contains(cn.getPackageName()))) {
                    continue;
                }
                // Deletes every row of the gone component except its custom one.
                mContext.getContentResolver().delete(IconProvider.ICON_URI,
                        IconDBHelper.Icon.COLUMN_COMPONENT + " = ? AND "
                                + IconDBHelper.Icon.COLUMN_USER + " = ? AND "
                                + IconDBHelper.Icon.COLUMN_ICON_TYPE + " != "
                                + IconDBHelper.Icon.ICON_TYPE_CUSTOM,
                        new String[] {name, String.valueOf(serial)});
                synchronized (this) {
                    removeLayer(mOriginalCache, cn, user);
                    removeLayer(mAssetPackCache, cn, user);
                }
            }
        }
        // Records the current pack as stored for every user, so preloadAssetPack skips it
        // afterwards.
        if (pack != null) {
            markPackPreloaded(pack);
        }
    }

    /** Stores the icons of every installed icon pack, in the background. */
    public void preloadAllAssetPackTask() {
        TaskWorker.get().post(new Runnable() {
            @Override
            public void run() {
                // Each entry of packs[1] is used as a pack package name.
                CharSequence[][] packs = IconPackHelper.getIconPackList(mContext, false);
                for (CharSequence pack : packs[1]) {
                    preloadAssetPack(pack.toString());
                }
            }
        });
    }

    /** Stores the icons the pack gives every app, in the background, unless already stored. */
    public void addPreloadAssetPackTask(final String assetPackName) {
        if (assetPackName == null) {
            return;
        }
        TaskWorker.get().post(new Runnable() {
            @Override
            public void run() {
                preloadAssetPack(assetPackName);
            }
        });
    }

    /** On first use, stores every app's icon and the current pack's icons, in the background. */
    public void checkAndPreloadAllTask() {
        // Set only after a full pass has finished, so the pass runs once per flag reset.
        if (mAssetCache.isPreloadCache(IconCache.class)) {
            return;
        }
        TaskWorker.get().post(new Runnable() {
            @Override
            public void run() {
                updateDbIconsNow(new HashSet<String>());
                // The flag is written after updateDbIconsNow returns, so an interrupted pass is
                // started again next time.
                mAssetCache.setPreloadCache(IconCache.class, true);
            }
        });
    }

    private void preloadAssetPack(String assetPackName) {
        // A pack that is not installed is skipped.
        PackageInfo packInfo = getPackageInfo(assetPackName);
        if (packInfo == null) {
            return;
        }
        IconPackHelper helper = mAssetCache.loadAssetPack(assetPackName);
        if (helper == null) {
            return;
        }
        for (UserHandleCompat user : mUserManager.getUserProfiles()) {
            long serial = serial(user);
            // Users whose asset pack record matches the pack's version and update time are
            // skipped.
            if (isPackStored(assetPackName, serial, packInfo)) {
                continue;
            }
            for (LauncherActivityInfoCompat app : mLauncherApps.getActivityList(null, user)) {
                ComponentName cn = app.getComponentName();
                // The lock is taken per app, so lookups from other threads can interleave with the
                // pass.
                synchronized (this) {
                    // An app whose pack icon is already stored for this pack is skipped.
                    if (readIconRow(cn, serial, IconDBHelper.Icon.ICON_TYPE_ICONPACK,
                            assetPackName) != null) {
                        continue;
                    }
                    // May draw and store the app's original icon on the way, since the pack icon
                    // is built from it.
                    Entry original = getOriginalEntry(cn, user, app, false);
                    if (original == null) {
                        continue;
                    }
                    Entry packEntry = drawPackIcon(helper, cn, original);
                    if (packEntry != null) {
                        // Stored with version 0 and the current time.
                        writeIconRow(cn, serial, IconDBHelper.Icon.ICON_TYPE_ICONPACK, assetPackName,
                                packEntry, 0, System.currentTimeMillis());
                    }
                }
            }
            // The record is written after every app of the user, so a pass that stops early is
            // resumed, skipping the rows already stored.
            writePackRow(assetPackName, serial, packInfo);
        }
    }

    private void markPackPreloaded(String pack) {
        PackageInfo packInfo = getPackageInfo(pack);
        if (packInfo == null) {
            return;
        }
        for (UserHandleCompat user : mUserManager.getUserProfiles()) {
            writePackRow(pack, serial(user), packInfo);
        }
    }

    private boolean isPackStored(String pack, long serial, PackageInfo packInfo) {
        Cursor c = mContext.getContentResolver().query(IconProvider.ASSET_PACK_URI,
                new String[] {IconDBHelper.AssetPack.COLUMN_VERSION,
                        IconDBHelper.AssetPack.COLUMN_LAST_UPDATED},
                IconDBHelper.AssetPack.COLUMN_ASSET_PACK + " = ? AND "
                        + IconDBHelper.AssetPack.COLUMN_USER + " = ?",
                new String[] {pack, String.valueOf(serial)}, null);
        // A failed query counts as not stored.
        if (c == null) {
            return false;
        }
        try {
            // Worked example: a record of version 12 with lastUpdated 5000 counts as stored for a
            // pack still at version 12 updated at 5000, but not once the pack is updated at 6000.
            return c.moveToFirst() && c.getLong(0) == packInfo.getLongVersionCode()
                    && c.getLong(1) >= packInfo.lastUpdateTime;
        } finally {
            c.close();
        }
    }

    private void writePackRow(String pack, long serial, PackageInfo packInfo) {
        ContentValues values = new ContentValues();
        values.put(IconDBHelper.AssetPack.COLUMN_ASSET_PACK, pack);
        values.put(IconDBHelper.AssetPack.COLUMN_USER, serial);
        values.put(IconDBHelper.AssetPack.COLUMN_VERSION, packInfo.getLongVersionCode());
        values.put(IconDBHelper.AssetPack.COLUMN_LAST_UPDATED, packInfo.lastUpdateTime);
        mContext.getContentResolver().insert(IconProvider.ASSET_PACK_URI, values);
    }

    // ---------------------------------------------------------------------------------------
    // Background icon loading for views

    /**
     * Loads the item's title and icon off the UI thread and applies them to the view if it
     * still shows the item.
     */
    public IconLoadRequest updateIconInBackground(final BubbleTextView caller, final ItemInfo info) {
        // A fresh token per request lets cancel drop only this request's tasks.
        final Object token = new Object();
        final IconLoadRequest request = new IconLoadRequest(token);
        TaskWorker.get().post(token, new Runnable() {
            @Override
            public void run() {
                // Checked before the work, so a request cancelled while queued costs nothing.
                if (request.isCancelled()) {
                    return;
                }
                // Fills the item in place on the worker thread; the view reads the result on the
                // UI thread.
                if (info instanceof AppInfo) {
                    getTitleAndIcon((AppInfo) info, null, false);
                } else if (info instanceof ShortcutInfo) {
                    ShortcutInfo si = (ShortcutInfo) info;
                    if (si.intent != null) {
                        getTitleAndIcon(si, si.intent, si.user, false);
                    }
                } else if (info instanceof PackageItemInfo) {
                    PackageItemInfo pi = (PackageItemInfo) info;
                    getTitleAndIconForApp(pi.packageName, pi.user, false, pi);
                }
                // Posted under the same token, so cancelling the request can also drop the UI
                // step.
                TaskWorker.get().postUI(token, new Runnable() {
                    @Override
                    public void run() {
                        // The view may have been rebound to another item meanwhile; it is updated
                        // only while its tag is still this item.
                        if (request.isCancelled() || caller.getTag() != info) {
                            return;
                        }
                        if (info instanceof ShortcutInfo) {
                            caller.applyFromShortcutInfo((ShortcutInfo) info, false, false);
                        } else {
                            Bitmap icon = info instanceof AppInfo ? ((AppInfo) info).iconBitmap
                                    : info instanceof PackageItemInfo
                                    ? ((PackageItemInfo) info).iconBitmap : null;
                            if (icon != null) {
                                FastBitmapDrawable d = new FastBitmapDrawable(icon);
                                // The icon is sized by the view's icon size times the user's
                                // chosen icon scale.
                                caller.setIcon(d, (int) (caller.mIconSize
                                        * Utilities.getIconScaleValue(mContext)));
                            }
                            caller.setText(info.title);
                        }
                    }
                });
            }
        });
        return request;
    }

    // ---------------------------------------------------------------------------------------
    // Layers

    private UserHandleCompat nonNullUser(UserHandleCompat user) {
        // A null user always means the current user, so keys and rows never hold a null user.
        return user != null ? user : UserHandleCompat.myUserHandle();
    }

    private long serial(UserHandleCompat user) {
        // Rows are keyed by the user's serial number, not by the handle.
        return mUserManager.getSerialNumberForUser(user);
    }

    private ComponentName resolveComponent(Intent intent, UserHandleCompat user) {
        if (intent == null) {
            return null;
        }
        // An explicit component is used first; else the package's launch activity, else null.
        ComponentName cn = intent.getComponent();
        if (cn == null && intent.getPackage() != null) {
            Intent launch = mPm.getLaunchIntentForPackage(intent.getPackage());
            cn = launch != null ? launch.getComponent() : null;
        }
        return cn;
    }

    private LauncherActivityInfoCompat findActivity(ComponentName cn, UserHandleCompat user) {
        // Scans the package's launchable activities for this user; a component that is not
        // launchable gives null.
        for (LauncherActivityInfoCompat app : mLauncherApps.getActivityList(cn.getPackageName(), user)) {
            if (cn.equals(app.getComponentName())) {
                return app;
            }
        }
        return null;
    }

    private PackageInfo getPackageInfo(String packageName) {
        try {
            return mPm.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    /**
     * The app's own icon and label: from memory, else the stored row when it is newer than the
     * app and of the current locale, else drawn from the activity and stored. Null when the
     * component is not a launchable activity of the user and nothing is stored for it.
     */
    private Entry getOriginalEntry(ComponentName cn, UserHandleCompat user,
            LauncherActivityInfoCompat info, boolean ignoreCache) {
        // The memory entry wins unless ignoreCache is set.
        CacheKey key = new CacheKey(cn, user, null);
        if (!ignoreCache) {
            Entry entry = mOriginalCache.get(key);
            if (entry != null) {
                return entry;
            }
        }
        if (info == null) {
            info = findActivity(cn, user);
        }
        // Package info is only needed for the freshness test when the activity exists.
        PackageInfo pkgInfo = info != null ? getPackageInfo(cn.getPackageName()) : null;
        if (!ignoreCache) {
            long serial = serial(user);
            StoredRow row = queryIconRow(cn, serial, IconDBHelper.Icon.ICON_TYPE_DEFAULT,
                    AssetCache.ASSET_PACK_NAME_SYSTEM_DEFAULT);
            // With no activity any stored row with an icon is accepted, such as a preloaded one;
            // else the locale must match and the row must be as new as the package, e.g. a row at
            // 2000 stays fresh until the package updates to 3000.
            boolean fresh = row != null && row.entry.icon != null
                    && (info == null || (mSystemState.equals(row.systemState)
                    && (pkgInfo == null || row.lastUpdated >= pkgInfo.lastUpdateTime)));
            if (fresh) {
                mOriginalCache.put(key, row.entry);
                return row.entry;
            }
        }
        // No activity and no usable row: the component is not launchable and nothing is stored.
        if (info == null) {
            return null;
        }
        // With ignoreCache the memory entry and stored row are bypassed and the icon is always
        // redrawn.
        return loadOriginalFromApp(info, user, pkgInfo, true);
    }

    private Entry loadOriginalFromApp(LauncherActivityInfoCompat app, UserHandleCompat user,
            PackageInfo pkgInfo, boolean store) {
        Entry entry = new Entry();
        // An activity without an icon gets the default activity icon.
        Drawable d = app.getIcon(mIconDpi);
        if (d == null) {
            d = getFullResDefaultActivityIcon();
        }
        entry.icon = Utilities.createIconBitmap(d, mIconSize);
        CharSequence label = app.getLabel();
        // An activity without a label is named by its package.
        entry.title = label != null ? label : app.getComponentName().getPackageName();
        entry.contentDescription = entry.title;
        ComponentName cn = app.getComponentName();
        // The memory layer is updated even when store is false.
        mOriginalCache.put(new CacheKey(cn, user, null), entry);
        if (store) {
            // lastUpdated is the package's update time, so the freshness test passes until the
            // next update; without package info the current time is stored.
            writeIconRow(cn, serial(user), IconDBHelper.Icon.ICON_TYPE_DEFAULT,
                    AssetCache.ASSET_PACK_NAME_SYSTEM_DEFAULT, entry,
                    pkgInfo != null ? pkgInfo.getLongVersionCode() : 0,
                    pkgInfo != null ? pkgInfo.lastUpdateTime : System.currentTimeMillis());
        }
        return entry;
    }

    /** The package's application icon and label, as for a package-level item. */
    private Entry getPackageEntry(String packageName, UserHandleCompat user) {
        // Shares mOriginalCache with cachePackageInstallInfo under the package-level component
        // key.
        CacheKey key = new CacheKey(AssetCache.getPackageComponent(packageName), user, null);
        Entry entry = mOriginalCache.get(key);
        if (entry != null) {
            // An entry made by cachePackageInstallInfo may have no icon; the user's default icon
            // is filled in then.
            if (entry.icon == null) {
                entry.icon = getDefaultIcon(user);
            }
            return entry;
        }
        try {
            android.content.pm.ApplicationInfo appInfo = mPm.getApplicationInfo(packageName, 0);
            entry = new Entry();
            // An icon resource is loaded at mIconDpi through getFullResIcon, else the
            // application's own loadIcon is used.
            Drawable d = appInfo.icon != 0 ? getFullResIcon(packageName, appInfo.icon)
                    : appInfo.loadIcon(mPm);
            entry.icon = Utilities.createIconBitmap(d, mIconSize);
            entry.title = appInfo.loadLabel(mPm);
            entry.contentDescription = entry.title;
            mOriginalCache.put(key, entry);
            return entry;
        } catch (PackageManager.NameNotFoundException e) {
            // An uninstalled package with no cached entry gives null.
            return null;
        }
    }

    private String getCurrentPackName() {
        String name = mAssetCache.getCurrentAssetPackName();
        // Null when no pack is chosen, when the choice is the system default, or when the pack is
        // not installed.
        if (name == null || AssetCache.ASSET_PACK_NAME_SYSTEM_DEFAULT.equals(name)
                || !mAssetCache.isPackageInstalled(name)) {
            return null;
        }
        return name;
    }

    /**
     * The icon the current pack gives the component, or null when no pack is applied (the
     * app's own icon is shown then).
     */
    private Entry getAssetPackEntry(ComponentName cn, UserHandleCompat user, Entry original,
            PackageInfo pkgInfo) {
        String pack = getCurrentPackName();
        // No pack, or no original to draw from, means the caller shows the original.
        if (pack == null || original == null) {
            return null;
        }
        CacheKey key = new CacheKey(cn, user, pack);
        Entry entry = mAssetPackCache.get(key);
        if (entry != null) {
            return entry;
        }
        long serial = serial(user);
        StoredRow row = queryIconRow(cn, serial, IconDBHelper.Icon.ICON_TYPE_ICONPACK, pack);
        // The stored row's label is replaced by the current original's title and description.
        if (row != null && row.entry.icon != null) {
            row.entry.title = original.title;
            row.entry.contentDescription = original.contentDescription;
            mAssetPackCache.put(key, row.entry);
            return row.entry;
        }
        IconPackHelper helper = mAssetCache.loadAssetPack(pack);
        // A pack that cannot be loaded gives null, and the original icon is shown.
        if (helper == null) {
            return null;
        }
        entry = drawPackIcon(helper, cn, original);
        if (entry == null) {
            return null;
        }
        mAssetPackCache.put(key, entry);
        // Stored with version 0 and the current time, keyed by the pack name.
        writeIconRow(cn, serial, IconDBHelper.Icon.ICON_TYPE_ICONPACK, pack, entry, 0,
                System.currentTimeMillis());
        return entry;
    }

    /**
     * The pack's own drawable for the component when it maps one; else the app's icon scaled
     * by the pack's scale over its back layer, cut by its mask and under its upon layer. Null
     * when the pack neither maps the component nor has any layer.
     */
    private Entry drawPackIcon(IconPackHelper helper, ComponentName cn, Entry original) {
        Entry entry = new Entry();
        entry.title = original.title;
        entry.contentDescription = original.contentDescription;
        Drawable mapped = null;
        try {
            // A missing mapped drawable is logged and the layer drawing below is tried instead.
            mapped = helper.getDrawableForComponentNameWithDensity(cn, mIconDpi);
        } catch (Resources.NotFoundException e) {
            Logger.w(TAG, "pack %s has no drawable for %s", helper.getIconPackPkg(), cn);
        }
        if (mapped != null) {
            // A mapped drawable replaces the app's icon entirely, without the pack's layers.
            entry.icon = Utilities.createIconBitmap(mapped, mIconSize);
            return entry;
        }
        Drawable back = helper.getIconBackLayerDrawable(mIconDpi);
        Drawable mask = helper.getIconMaskLayerDrawable(mIconDpi);
        Drawable upon = helper.getIconUponLayerDrawable(mIconDpi);
        float scale = helper.getIconScale();
        // No layers at all gives null, so the app's own icon is shown.
        if (back == null && mask == null && upon == null) {
            return null;
        }
        int size = mIconSize;
        // Back layer, masked icon and upon layer are composed in this order on a square of
        // mIconSize.
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        if (back != null) {
            back.setBounds(0, 0, size, size);
            back.draw(canvas);
        }
        // The app's icon, scaled about the centre and cut by the mask on its own layer.
        Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas iconCanvas = new Canvas(icon);
        // Worked example: size 192 with scale 0.8 gives 154 px, inset (192 - 154) / 2 = 19; a
        // scale of 0 or less counts as 1 and gives inset 0.
        int scaled = Math.round(size * (scale > 0 ? scale : 1f));
        int inset = (size - scaled) / 2;
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        iconCanvas.drawBitmap(original.icon, null,
                new android.graphics.Rect(inset, inset, inset + scaled, inset + scaled), paint);
        if (mask != null) {
            // The mask is drawn at full size over the whole square.
            Bitmap maskBitmap = Utilities.createIconBitmap(mask, size);
            Paint maskPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
            // Where the mask is opaque the icon is cut away.
            maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            iconCanvas.drawBitmap(maskBitmap, 0, 0, maskPaint);
            // The temporary bitmaps are recycled once composed; only result is kept.
            maskBitmap.recycle();
        }
        // The masked icon goes over the back layer, and the upon layer is drawn over both.
        canvas.drawBitmap(icon, 0, 0, paint);
        icon.recycle();
        if (upon != null) {
            upon.setBounds(0, 0, size, size);
            upon.draw(canvas);
        }
        entry.icon = result;
        return entry;
    }

    private Entry getCustomEntry(ComponentName cn, UserHandleCompat user) {
        CacheKey key = new CacheKey(cn, user, AssetCache.ASSET_PACK_NAME_CUSTOM);
        Entry entry = mCustomCache.get(key);
        if (entry == null) {
            // Queried with no pack filter, so a custom row matches whatever its pack column holds;
            // a row without a decodable icon counts as none.
            StoredRow row = queryIconRow(cn, serial(user), IconDBHelper.Icon.ICON_TYPE_CUSTOM, null);
            entry = row != null && row.entry.icon != null ? row.entry : NO_ENTRY;
            mCustomCache.put(key, entry);
        }
        return entry;
    }

    /** The user's custom label of the component, else defaultLabel. */
    private String getCustomLabel(ComponentName cn, UserHandleCompat user, String defaultLabel) {
        CacheKey key = new CacheKey(cn, user, AssetCache.ASSET_PACK_NAME_CUSTOM);
        String label = mCustomLabels.get(key);
        // The helper is asked once per component and user; later calls use the cached value.
        if (label == null) {
            label = CustomInfoHelper.getCustomLabelForComponent(mContext, user,
                    cn.flattenToString(), null);
            // "" remembers that there is none.
            if (label == null) {
                label = "";
            }
            mCustomLabels.put(key, label);
        }
        // A cached "" means no custom label, so defaultLabel is returned, which may be null.
        return label.isEmpty() ? defaultLabel : label;
    }

    /**
     * Scans every key, so the component's entries for all packs of this user are removed.
     */
    private void removeLayer(HashMap<CacheKey, Entry> layer, ComponentName cn, UserHandleCompat user) {
        Iterator<CacheKey> it = layer.keySet().iterator();
        while (it.hasNext()) {
            CacheKey key = it.next();
            if (key.componentName.equals(cn) && key.user.equals(user)) {
                it.remove();
            }
        }
    }

    private void removePackageFromLayer(HashMap<CacheKey, Entry> layer, String packageName,
            UserHandleCompat user) {
        Iterator<CacheKey> it = layer.keySet().iterator();
        while (it.hasNext()) {
            CacheKey key = it.next();
            // Matches on package and user, removing every component of the package in this layer.
            if (key.componentName.getPackageName().equals(packageName) && key.user.equals(user)) {
                it.remove();
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // The icons table

    private static class StoredRow {
        /**
         * entry holds the decoded icon, which is null when the blob was missing or could not be
         * decoded.
         */
        Entry entry;
        /**
         * The stored update time, compared with the package's lastUpdateTime.
         */
        long lastUpdated;
        String systemState;
    }

    /**
     * The DB bit maps to no icon type; the order follows the checks below.
     */
    private static int[] iconTypesOf(int cacheType) {
        ArrayList<Integer> types = new ArrayList<>();
        if ((cacheType & AssetCache.CACHE_TYPE_ORIGINAL) != 0) {
            types.add(IconDBHelper.Icon.ICON_TYPE_DEFAULT);
        }
        if ((cacheType & AssetCache.CACHE_TYPE_ASSETPACK) != 0) {
            types.add(IconDBHelper.Icon.ICON_TYPE_ICONPACK);
        }
        if ((cacheType & AssetCache.CACHE_TYPE_CUSTOM) != 0) {
            types.add(IconDBHelper.Icon.ICON_TYPE_CUSTOM);
        }
        if ((cacheType & AssetCache.CACHE_TYPE_DYNAMIC_ICON) != 0) {
            types.add(IconDBHelper.Icon.ICON_TYPE_DYNAMIC_ICON_CACHE);
        }
        int[] result = new int[types.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = types.get(i);
        }
        return result;
    }

    /** " AND iconType IN (...)" for the layers named in the mask; all but custom if none. */
    private static String iconTypeClause(int cacheType) {
        int[] types = iconTypesOf(cacheType);
        if (types.length == 0) {
            return " AND " + IconDBHelper.Icon.COLUMN_ICON_TYPE + " != "
                    + IconDBHelper.Icon.ICON_TYPE_CUSTOM;
        }
        // Example: ORIGINAL with CUSTOM gives " AND " plus the icon type column, then " IN (" with
        // ICON_TYPE_DEFAULT and ICON_TYPE_CUSTOM joined by a comma, and ")".
        StringBuilder sb = new StringBuilder(" AND ").append(IconDBHelper.Icon.COLUMN_ICON_TYPE)
                .append(" IN (");
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(types[i]);
        }
        return sb.append(')').toString();
    }

    private StoredRow queryIconRow(ComponentName cn, long serial, int iconType, String pack) {
        String where = IconDBHelper.Icon.COLUMN_COMPONENT + " = ? AND "
                + IconDBHelper.Icon.COLUMN_USER + " = ? AND "
                + IconDBHelper.Icon.COLUMN_ICON_TYPE + " = ?";
        String[] args;
        // With pack null the rows are not filtered by pack.
        if (pack != null) {
            where += " AND " + IconDBHelper.Icon.COLUMN_ASSET_PACK + " = ?";
            args = new String[] {cn.flattenToString(), String.valueOf(serial),
                    String.valueOf(iconType), pack};
        } else {
            args = new String[] {cn.flattenToString(), String.valueOf(serial),
                    String.valueOf(iconType)};
        }
        Cursor c;
        try {
            // A provider failure is logged and treated as no row.
            c = mContext.getContentResolver().query(IconProvider.ICON_URI, new String[] {
                    IconDBHelper.Icon.COLUMN_ICON, IconDBHelper.Icon.COLUMN_LABEL,
                    IconDBHelper.Icon.COLUMN_LAST_UPDATED,
                    IconDBHelper.Icon.COLUMN_SYSTEM_STATE}, where, args, null);
        } catch (RuntimeException e) {
            Logger.w(TAG, "query icon of %s failed: %s", cn, e.getMessage());
            return null;
        }
        if (c == null) {
            return null;
        }
        try {
            // Only the first matching row is read.
            if (!c.moveToFirst()) {
                return null;
            }
            StoredRow row = new StoredRow();
            row.entry = new Entry();
            row.entry.icon = decodeBitmap(c.getBlob(0));
            String label = c.getString(1);
            // A null label becomes "", as in a new Entry.
            row.entry.title = label != null ? label : "";
            row.entry.contentDescription = row.entry.title;
            row.lastUpdated = c.getLong(2);
            row.systemState = c.getString(3);
            return row;
        } finally {
            c.close();
        }
    }

    private Entry readIconRow(ComponentName cn, long serial, int iconType, String pack) {
        StoredRow row = queryIconRow(cn, serial, iconType, pack);
        return row != null && row.entry.icon != null ? row.entry : null;
    }

    /**
     * Every row carries the current locale state, which the freshness tests compare later.
     */
    private void writeIconRow(ComponentName cn, long serial, int iconType, String pack,
            Entry entry, long version, long lastUpdated) {
        ContentValues values = new ContentValues();
        values.put(IconDBHelper.Icon.COLUMN_COMPONENT, cn.flattenToString());
        values.put(IconDBHelper.Icon.COLUMN_USER, serial);
        values.put(IconDBHelper.Icon.COLUMN_ICON_TYPE, iconType);
        values.put(IconDBHelper.Icon.COLUMN_ASSET_PACK, pack);
        values.put(IconDBHelper.Icon.COLUMN_ICON, ItemInfo.flattenBitmap(entry.icon));
        values.put(IconDBHelper.Icon.COLUMN_LABEL,
                entry.title != null ? entry.title.toString() : null);
        values.put(IconDBHelper.Icon.COLUMN_SYSTEM_STATE, mSystemState);
        values.put(IconDBHelper.Icon.COLUMN_VERSION, version);
        values.put(IconDBHelper.Icon.COLUMN_LAST_UPDATED, lastUpdated);
        try {
            // A failed insert is logged and otherwise ignored; the memory layer still holds the
            // entry.
            mContext.getContentResolver().insert(IconProvider.ICON_URI, values);
        } catch (RuntimeException e) {
            Logger.w(TAG, "store icon of %s failed: %s", cn, e.getMessage());
        }
    }

    private void deleteRow(ComponentName cn, long serial, int iconType, String pack) {
        // With no pack there is nothing to match, so nothing is deleted.
        if (pack == null) {
            return;
        }
        mContext.getContentResolver().delete(IconProvider.ICON_URI,
                IconDBHelper.Icon.COLUMN_COMPONENT + " = ? AND " + IconDBHelper.Icon.COLUMN_USER
                        + " = ? AND " + IconDBHelper.Icon.COLUMN_ICON_TYPE + " = ? AND "
                        + IconDBHelper.Icon.COLUMN_ASSET_PACK + " = ?",
                new String[] {cn.flattenToString(), String.valueOf(serial),
                        String.valueOf(iconType), pack});
    }

    private void deletePackageRows(String packageName, UserHandleCompat user, int[] iconTypes) {
        StringBuilder types = new StringBuilder();
        for (int i = 0; i < iconTypes.length; i++) {
            if (i > 0) {
                types.append(',');
            }
            types.append(iconTypes[i]);
        }
        // The serial and pattern are bound as arguments; the icon types are joined into the IN
        // list.
        mContext.getContentResolver().delete(IconProvider.ICON_URI,
                IconDBHelper.Icon.COLUMN_USER + " = ? AND " + IconDBHelper.Icon.COLUMN_COMPONENT
                        + " LIKE ? AND " + IconDBHelper.Icon.COLUMN_ICON_TYPE + " IN (" + types + ")",
                new String[] {String.valueOf(serial(user)), packageName + "/%"});
    }

    /** Component → lastUpdated of the stored original icons of the user. */
    private HashMap<String, Long> readStoredOriginalRows(long serial) {
        HashMap<String, Long> result = new HashMap<>();
        // Reads only the default rows of the given user, one per stored component.
        Cursor c = mContext.getContentResolver().query(IconProvider.ICON_URI,
                new String[] {IconDBHelper.Icon.COLUMN_COMPONENT,
                        IconDBHelper.Icon.COLUMN_LAST_UPDATED, IconDBHelper.Icon.COLUMN_SYSTEM_STATE},
                IconDBHelper.Icon.COLUMN_USER + " = ? AND " + IconDBHelper.Icon.COLUMN_ICON_TYPE
                        + " = " + IconDBHelper.Icon.ICON_TYPE_DEFAULT,
                new String[] {String.valueOf(serial)}, null);
        if (c == null) {
            return result;
        }
        try {
            while (c.moveToNext()) {
                // A row of another locale counts as stale.
                long lastUpdated = mSystemState.equals(c.getString(2)) ? c.getLong(1) : -1;
                result.put(c.getString(0), lastUpdated);
            }
        } finally {
            c.close();
        }
        return result;
    }
}
