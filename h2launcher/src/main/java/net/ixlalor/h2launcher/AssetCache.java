/*
 * Fronts three caches, one for icon bitmaps and titles, one for dynamic-icon configurations and
 * one for dynamic-icon drawables, and tracks which icon pack is selected. Each cache is built with
 * a reference back to this object. Most public methods are one-line delegations to the matching
 * cache, and many are synchronized on this object. flush and changeAssetPack reach all three
 * caches. The selected pack name lives in a private SharedPreferences file under
 * "current_icon_pack". loadCurrentAssetPack reads that name, writes a fallback when needed and
 * loads an IconPackHelper, which is cached per pack name in a map guarded by its own lock.
 */
package net.ixlalor.h2launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.ixlalor.h2launcher.compat.LauncherActivityInfoCompat;
import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.dynamicicon.DynamicIconConfig;
import net.ixlalor.h2launcher.model.PackageItemInfo;
import net.ixlalor.h2launcher.util.Logger;

public class AssetCache {
    final private static String TAG = AssetCache.class.getSimpleName();
    /**
     * Sentinel pack name: loadCurrentAssetPack leaves mCurrentAssetPack null for it, and
     * checkResourceExist reports false for it without any lookup.
     */
    final public static String ASSET_PACK_NAME_SYSTEM_DEFAULT = "SYSTEM_DEFAULT_ICONS";
    /**
     * checkResourceExist treats this name as a lookup in the launcher's own drawable resources
     * instead of in a pack.
     */
    final public static String ASSET_PACK_NAME_NONE = "none";
    final public static String ASSET_PACK_NAME_CUSTOM = "custom";
    final public static String ASSET_PACK_NAME_DYNAMIC = "dynamic";

    final public static String ASSET_PACK_TAG = "AssetPack";

    /**
     * Represents an empty class name.
     */
    public static final String EMPTY_CLASS_NAME = ".";

    /**
     * The cache types are distinct powers of two, so each occupies its own bit; for example
     * CACHE_TYPE_ORIGINAL | CACHE_TYPE_DB is 5. The value is passed unchanged to the caches'
     * remove and flush methods.
     */
    public static final int CACHE_TYPE_ORIGINAL = 1;
    public static final int CACHE_TYPE_ASSETPACK = 2;
    public static final int CACHE_TYPE_DB = 4;
    public static final int CACHE_TYPE_CUSTOM = 8;
    public static final int CACHE_TYPE_DYNAMIC_ICON = 16;
    private final IconCache mIconCache;
    private final DynamicIconConfigCache mDynamicIconConfigCache;
    private final DynamicIconDrawableCache mDynamicIconDrawableCache;
    /**
     * Pack name chosen by the last loadCurrentAssetPack call, which can be the fallback name it
     * wrote back to preferences.
     */
    private String mCurrentAssetPackName;
    /**
     * Helper for the current pack, or null when the name is the system-default sentinel or the
     * pack failed to load.
     */
    private IconPackHelper mCurrentAssetPack;
    private final Context mContext;
    /**
     * Helpers cached by pack name, guarded by locking the map itself rather than this object; a
     * name whose last load failed maps to null.
     */
    private HashMap<String, IconPackHelper> mAssetPackMap = new HashMap<String, IconPackHelper>();
    /**
     * Private preference file holding both the selected pack name and the per-class preload flags.
     */
    private SharedPreferences mIconPreferences;

    public AssetCache(Context context, InvariantDeviceProfile profile) {
        mContext = context;

        mIconCache = new IconCache(context, profile, this);
        mDynamicIconConfigCache = new DynamicIconConfigCache(context, this);
        mDynamicIconDrawableCache = new DynamicIconDrawableCache(context, profile, this);
        // Must be opened before loadCurrentAssetPack runs, since that method reads and may rewrite
        // the stored pack name.
        mIconPreferences = mContext.getSharedPreferences("icon_pack_shared_preferences", Context.MODE_PRIVATE);

        //load current Asset Pack name
        loadCurrentAssetPack();
    }

    /**
     * Scans row 1 of the two-dimensional list from IconPackHelper.getIconPackList for an exact
     * match and stops at the first hit; an empty row gives false.
     */
    public boolean isAssetPackPackage(String packageName) {
        boolean ret = false;
        CharSequence[][] assetPackArray = IconPackHelper.getIconPackList(mContext, false);
        for (int i = 0; i < assetPackArray[1].length; i++) {
            if (packageName.equals(assetPackArray[1][i])) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Reads the stored preference on every call rather than mCurrentAssetPackName, so it shows a
     * stored value even before loadCurrentAssetPack has run again; it defaults to the
     * system-default sentinel when nothing is stored.
     */
    public String getCurrentAssetPackName() {
        String packageName = mIconPreferences.getString("current_icon_pack",
                ASSET_PACK_NAME_SYSTEM_DEFAULT);
        return packageName;
    }

    public Drawable getFullResIcon(String packageName, int iconId) {
        return mIconCache.getFullResIcon(packageName, iconId);
    }

    public Drawable getFullResIcon(ActivityInfo info) {
        return mIconCache.getFullResIcon(info);
    }

    public void remove(ComponentName componentName, UserHandleCompat user) {
        mIconCache.remove(componentName, user);
    }

    /**
     * Like the other synchronized delegations, this holds this object's lock for the whole cache
     * call, so it can't interleave with flush or changeAssetPack.
     */
    public synchronized void remove(ComponentName componentName, UserHandleCompat user, int cacheType) {
        mIconCache.remove(componentName, user, cacheType);
    }

    public void removeFromMemCacheLocked(String packageName, UserHandleCompat user, int cacheType) {
        mIconCache.removeFromMemCacheLocked(packageName, user, cacheType);
    }

    public void updateIconsForPkg(String packageName, UserHandleCompat user) {
        updateIconsForPkg(packageName, user, false);
    }

    public synchronized void updateIconsForPkg(String packageName, UserHandleCompat user,
                                               boolean clearFileCache) {
        mIconCache.updateIconsForPkg(packageName, user, clearFileCache);
    }

    public void updateIconsForComponentName(ComponentName componentName, UserHandleCompat user) {
        updateIconsForComponentName(componentName, user, false);
    }

    public synchronized void updateIconsForComponentName(ComponentName componentName,
                                                         UserHandleCompat user, boolean clearFileCache) {
        mIconCache.updateIconsForComponentName(componentName, user, clearFileCache);
    }

    /**
     * Passes the same cacheType mask to all three caches, in this order.
     */
    public synchronized void flush(int cacheType) {
        mIconCache.flush(cacheType);
        mDynamicIconConfigCache.flush(cacheType);
        mDynamicIconDrawableCache.flush(cacheType);

    }

    /**
     * The preference is re-read and the pack helper reloaded first, so the name and helper held
     * here already reflect the new pack before any cache is told to change.
     */
    public synchronized void changeAssetPack() {
        loadCurrentAssetPack();
        mIconCache.changeAssetPack();
        mDynamicIconConfigCache.changeAssetPack();
        mDynamicIconDrawableCache.changeAssetPack();
    }

    public synchronized void changeCustomIcon(UserHandleCompat user, ComponentName componentName) {
        mIconCache.removeCustomIconCache(componentName, user);
    }

    public synchronized void packagedUpdated(ShortcutInfo info) {
        mIconCache.removeOriginalCache(info, UserHandleCompat.myUserHandle());
    }

    public void loadCurrentAssetPack() {
        String currentIconPack = mIconPreferences.getString("current_icon_pack",
                ASSET_PACK_NAME_SYSTEM_DEFAULT);

        /* return true if:
         * - string matches SYSTEM_DEFAULT
         * - current pack is not installed
         */
        boolean fallbackToDefault = currentIconPack.matches(ASSET_PACK_NAME_SYSTEM_DEFAULT) ||
                !isPackageInstalled(currentIconPack);
        // reset preferences to system default
        if (fallbackToDefault && !currentIconPack.equals(IconPackHelper.CUSTOM_SYSTEM_DEFAULT_ICONS)) {
            // The fallback is written only when the stored value differs from
            // IconPackHelper.CUSTOM_SYSTEM_DEFAULT_ICONS, so an already-reset value isn't
            // rewritten on each load; commit() writes synchronously.
            currentIconPack = IconPackHelper.CUSTOM_SYSTEM_DEFAULT_ICONS;
            mIconPreferences.edit().putString("current_icon_pack", currentIconPack).commit();
        }

        mCurrentAssetPackName = currentIconPack;
        // Only the ASSET_PACK_NAME_SYSTEM_DEFAULT sentinel clears the helper; any other name,
        // including the fallback name, goes through loadAssetPack.
        if (mCurrentAssetPackName == null || mCurrentAssetPackName.equals(ASSET_PACK_NAME_SYSTEM_DEFAULT)) {
            mCurrentAssetPack = null;
            return;
        }

        // Null when loading the pack throws NameNotFoundException.
        mCurrentAssetPack = loadAssetPack(currentIconPack);
    }

    protected IconPackHelper loadAssetPack(String assetpackName) {
        return loadAssetPack(assetpackName, false);
    }

    /**
     * Returns the cached helper unless it is absent or forceLoad is set; a forced load reuses the
     * existing helper object and calls loadIconPack on it again. On NameNotFoundException null is
     * stored for the name, and because get then returns null, the next call retries the load.
     */
    protected IconPackHelper loadAssetPack(String assetpackName, boolean forceLoad) {
        synchronized (mAssetPackMap) {
            IconPackHelper ret = mAssetPackMap.get(assetpackName);
            if (ret == null || forceLoad) {
                if (ret == null) {
                    ret = new IconPackHelper(mContext);
                }
                try {
                    ret.loadIconPack(assetpackName);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    ret = null;
                }
                mAssetPackMap.put(assetpackName, ret);
            }
            return ret;
        }
    }

    /**
     * A NameNotFoundException or any RuntimeException from the lookup counts as not installed, so
     * this returns false instead of throwing.
     */
    protected boolean isPackageInstalled(String pkgName) {
        boolean found = false;
        try {
            mContext.getPackageManager().getApplicationInfo(pkgName, 0);
            found = true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            found = false;
        }
        return found;
    }

    /**
     * Collects the package names of promised shortcuts and of widgets carrying restore flag 2,
     * then passes that set to updateDbIcons. The walk over LauncherModel.sBgItemsIdMap runs under
     * this object's lock.
     */
    public synchronized void updateDbIconsForIconPackChanged() {
        HashSet<String> ignorePackagesForMainUser = new HashSet<String>();
        // Skip packages of promised shortcuts and widgets whose provider is not ready yet
        for (ItemInfo info : LauncherModel.sBgItemsIdMap) {
            if (info instanceof ShortcutInfo) {
                ShortcutInfo si = (ShortcutInfo) info;
                if (si.isPromise()) {
                    ComponentName cn = si.getTargetComponent();
                    // A promised shortcut with no target component adds nothing to the set.
                    if (cn != null) {
                        ignorePackagesForMainUser.add(cn.getPackageName());
                    }

                }
            } else if (info instanceof LauncherAppWidgetInfo) {
                LauncherAppWidgetInfo lawi = (LauncherAppWidgetInfo) info;
                if (lawi.hasRestoreFlag(2)) {
                    ignorePackagesForMainUser.add(lawi.providerName.getPackageName());
                }
            }
        }
        updateDbIcons(ignorePackagesForMainUser);
    }

    /**
     * Drops one pack's entries from the icon cache, then the dynamic drawable cache, then the
     * dynamic config cache.
     */
    protected synchronized void flushAssetPackIcon(String assetpackName) {
        mIconCache.flushAssetPackIcon(assetpackName);
        mDynamicIconDrawableCache.flushAssetPackIcon(assetpackName);
        mDynamicIconConfigCache.flushAssetPackIcon(assetpackName);
    }

    public void preloadAllAssetPackTask() {
        mIconCache.preloadAllAssetPackTask();
    }

    /**
     * Only the icon cache and the dynamic config cache get the task here; the drawable cache has
     * its own entry point, preloadDynamicIconDrawable.
     */
    public void addPreloadAssetPackTask(String assetpackName) {
        mIconCache.addPreloadAssetPackTask(assetpackName);
        mDynamicIconConfigCache.addPreloadAssetPackTask(assetpackName);
    }

    public synchronized void removeIconForPackageUpdate(String packageName, UserHandleCompat user) {
        mIconCache.removeIconForPackageUpdate(packageName, user);
    }

    public void updateDbIcons(Set<String> ignorePackageNames) {
        mIconCache.updateDbIcons(ignorePackageNames);
    }

    public IconCache.IconLoadRequest updateIconInBackground(final BubbleTextView caller, final ItemInfo info) {
        return mIconCache.updateIconInBackground(caller, info);
    }

    /**
     * Fill in "application" with the icon and label for "info."
     */
    public synchronized void getTitleAndIcon(AppInfo application, LauncherActivityInfoCompat info,
                                             boolean useLowResIcon) {
        mIconCache.getTitleAndIcon(application, info, useLowResIcon);
    }

    /**
     * Updates {@param infoInOut} with the corresponding title and icon.
     */
    public synchronized void updateTitleAndIcon(AppInfo infoInOut) {
        mIconCache.updateTitleAndIcon(infoInOut);
    }

    public Bitmap getIcon(Intent intent, UserHandleCompat user) {
        return getIcon(intent, user, false);
    }

    public synchronized Bitmap getIcon(Intent intent, UserHandleCompat user, boolean isCustomShortcut) {
        return mIconCache.getIcon(intent, user, isCustomShortcut);
    }

    public Bitmap getIcon(ComponentName component, UserHandleCompat user) {
        return getIcon(component, user, false);
    }

    public synchronized Bitmap getIcon(ComponentName component, UserHandleCompat user, boolean isCustomShortcut) {
        return mIconCache.getIcon(component, user, isCustomShortcut);
    }

    public synchronized String getTitle(Intent intent, UserHandleCompat user) {
        return mIconCache.getTitle(intent, user);
    }

    /**
     * Fill in {@param shortcutInfo} with the icon and label for {@param intent}.
     */
    public synchronized void getTitleAndIcon(ShortcutInfo shortcutInfo, Intent intent, UserHandleCompat user,
                                             boolean useLowResIcon) {
        mIconCache.getTitleAndIcon(shortcutInfo, intent, user, useLowResIcon);
    }

    public synchronized void getTitleAndIcon(ShortcutInfo shortcutInfo, Intent intent, UserHandleCompat user,
                                             boolean useLowResIcon, boolean ignoreCache) {
        mIconCache.getTitleAndIcon(shortcutInfo, intent, user, useLowResIcon, ignoreCache);
    }

    /**
     * Fill in {@param shortcutInfo} with the icon and label for {@param info}.
     */
    public synchronized void getTitleAndIcon(ShortcutInfo shortcutInfo, ComponentName componentName,
                                             LauncherActivityInfoCompat info, UserHandleCompat user,
                                             boolean usePkgIcon, boolean useLowResIcon) {
        mIconCache.getTitleAndIcon(shortcutInfo, componentName, info, user, usePkgIcon,
                useLowResIcon);
    }

    public synchronized void getTitleAndIcon(ShortcutInfo shortcutInfo, ComponentName componentName,
                                             LauncherActivityInfoCompat info, UserHandleCompat user,
                                             boolean usePkgIcon, boolean useLowResIcon, boolean ignoreCache) {
        mIconCache.getTitleAndIcon(shortcutInfo, componentName, info, user, usePkgIcon, useLowResIcon, ignoreCache);
    }

    /**
     * Fill in {@param infoInOut} with the corresponding icon and label.
     */
    public synchronized void getTitleAndIconForApp(String packageName, UserHandleCompat user, boolean useLowResIcon,
                                                   PackageItemInfo infoInOut) {
        mIconCache.getTitleAndIconForApp(packageName, user, useLowResIcon, infoInOut);
    }

    public synchronized Bitmap getDefaultIcon(UserHandleCompat user) {
        return mIconCache.getDefaultIcon(user);
    }

    public boolean isDefaultIcon(final Bitmap icon, UserHandleCompat user) {
        return mIconCache.isDefaultIcon(icon, user);
    }

    public synchronized void cachePackageInstallInfo(String packageName, UserHandleCompat user, Bitmap icon,
                                                     CharSequence title) {
        mIconCache.cachePackageInstallInfo(packageName, user, icon, title);
    }

    public void preloadIcon(ComponentName componentName, Bitmap icon, int dpi, String label, long userSerial,
                            InvariantDeviceProfile idp) {
        mIconCache.preloadIcon(componentName, icon, dpi, label, userSerial, idp);
    }

    public DynamicIconConfig getDynamicIconConfig(ComponentName componentName, int dynamicType) {
        return mDynamicIconConfigCache.getDynamicIconConfig(componentName, dynamicType);
    }

    public DynamicIconConfig getDynamicIconConfig(ShortcutInfo shortcutInfo, int dynamicType) {
        return mDynamicIconConfigCache.getDynamicIconConfig(shortcutInfo, dynamicType);
    }

    public Drawable getDynamicIconDrawable(String resourceName, String assetPackName) {
        return mDynamicIconDrawableCache.getDynamicIconDrawable(resourceName, assetPackName);
    }

    /**
     * Builds a package-level key from the package name and the placeholder class name ".", keeping
     * it apart from components that name a real class.
     */
    static ComponentName getPackageComponent(String packageName) {
        return new ComponentName(packageName, EMPTY_CLASS_NAME);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) { // convert drawable to bitmap
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable) {
            // A BitmapDrawable yields its own bitmap, not a copy, so changes to the returned
            // bitmap also show in the drawable.
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        }else {
            // Other drawables are drawn into a new ARGB_8888 bitmap at their intrinsic size, so a
            // 96×96 drawable gives a 96×96 bitmap; a drawable without an intrinsic size reports
            // -1, which createBitmap rejects with an IllegalArgumentException.
            bitmap = Bitmap
                    .createBitmap(drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The bounds set here stay on the drawable after this method returns.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    // for preload
    protected boolean isPreloadCache(Class iconCache) {
        // The flag is stored under the class's simple name in the same file as the pack name and
        // defaults to false, so a cache that never set it counts as not preloaded.
        return mIconPreferences.getBoolean(iconCache.getSimpleName(), false);
    }

    protected void setPreloadCache(Class iconCache, boolean isPreload) {
        mIconPreferences.edit().putBoolean(iconCache.getSimpleName(), isPreload).commit();
    }

    /**
     * Only the icon cache and the dynamic config cache are checked here.
     */
    public void checkAndPreloadAllItem() {
        mIconCache.checkAndPreloadAllTask();
        mDynamicIconConfigCache.checkAndPreloadAllTask();
    }

    protected void preloadDynamicIconDrawable(HashSet<String> dynamicComponentNames, String assetPackName) {
        mDynamicIconDrawableCache.preloadIcon(dynamicComponentNames, assetPackName);
    }

    public void updateDynamicIconCache(ComponentName componentName, Bitmap icon) {
        mIconCache.updateDynamicIconCache(componentName, icon);
    }

    public boolean containsDynamicIconCache(ComponentName cn) {
        return mIconCache.containsDynamicIconCache(cn);
    }

    public void updateCurrentLocale() {
        mIconCache.updateCurrentLocale();
    }

    public boolean checkResourceExist(String assetPackName, String resourceName) {
        boolean result = false;
        try {
            // Null names and the system-default sentinel give false without any resource lookup.
            if (assetPackName == null || resourceName == null) {
                return result;
            }
            if (assetPackName.equals(AssetCache.ASSET_PACK_NAME_SYSTEM_DEFAULT)) {
                return result;
            }

            int resourceID;
            if (assetPackName.equals(AssetCache.ASSET_PACK_NAME_NONE)) {
                final Resources resources = mContext.getResources();
                // getIdentifier returns 0 when the launcher's own package has no drawable of that
                // name, which the check below treats as absent.
                resourceID = resources.getIdentifier(resourceName, "drawable",
                        mContext.getPackageName());
            } else {
                // When the pack can't be loaded this helper is null, and the resulting exception
                // is caught below, giving false.
                IconPackHelper iconPackHelper = loadAssetPack(assetPackName);
                resourceID = iconPackHelper.getResourceIdForDrawable(resourceName);
            }
            if (resourceID > 0) {
                result = true;
            }
        } catch (Exception e) {
            // Each exception is logged and turned into a false result instead of reaching the
            // caller.
            Logger.w(ASSET_PACK_TAG, "check resource assetPackName = " + assetPackName + ", resName = " + resourceName + " exception, message = " + e.getMessage());
        }

        return result;
    }


}
