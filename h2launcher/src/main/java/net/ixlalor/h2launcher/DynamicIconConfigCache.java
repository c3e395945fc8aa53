/*
 * Looks up the dynamic-icon config for a component and a type, and keeps each result in memory
 * under a "component#pack" key, misses included. Original configs are parsed from the launcher's
 * XML resources. Asset-pack configs come from the blob stored in the dynamicIcon table; if no blob
 * is stored, the config is read from the pack, trimmed, inserted, then parsed. Each config loaded
 * through the lookup must pass DynamicIconManager.verifyConfig before it is kept. Preload tasks
 * run on TaskWorker and hand each config's drawable names to AssetCache, and pack changes drop
 * memory entries by the pack part of their key.
 */
package net.ixlalor.h2launcher;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.compat.UserManagerCompat;
import net.ixlalor.h2launcher.dynamicicon.DynamicIconConfig;
import net.ixlalor.h2launcher.dynamicicon.DynamicIconManager;
import net.ixlalor.h2launcher.dynamicicon.DynamicIconUtil;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.TaskWorker;

/**
 * The parsed dynamic-icon configs of the dynamic components: the launcher's own (type
 * {@link #TYPE_ORIGINAL}, asset pack "none", from res/xml) and the current icon pack's (type
 * {@link #TYPE_ASSET_PACK}, from the pack's appfilter "xml" items). A pack's config is kept in
 * the dynamicIcon table of app_icons.db so that the pack need not be read again.
 */
public class DynamicIconConfigCache {
    private static final String TAG = "DynamicIconConfigCache";

    /**
     * getDynamicIconConfig returns null for any type other than these two values.
     */
    public static final int TYPE_ORIGINAL = 1;
    public static final int TYPE_ASSET_PACK = 2;

    /** The launcher's own config of each dynamic component. */
    private static final HashMap<ComponentName, Integer> ORIGINAL_CONFIGS = new HashMap<>();
    static {
        // A component absent from this map has no original config, so loadOriginalConfig returns
        // null for it.
        ORIGINAL_CONFIGS.put(DynamicIconManager.COMPONENT_NAME_WEATHER, R.xml.dynamic_icon_weather);
        ORIGINAL_CONFIGS.put(DynamicIconManager.COMPONENT_NAME_CALENDAR, R.xml.dynamic_icon_calendar);
    }

    private final Context mContext;
    private final AssetCache mAssetCache;
    /** Config by component and asset pack; a config that failed to load or verify is absent. */
    private final HashMap<String, DynamicIconConfig> mConfigs = new HashMap<>();
    /** Keys looked up without a usable config. */
    private final HashMap<String, Boolean> mMissing = new HashMap<>();

    public DynamicIconConfigCache(Context context, AssetCache assetCache) {
        mContext = context;
        mAssetCache = assetCache;
        DynamicIconUtil.init(context);
    }

    /**
     * For example, component com.example/.Weather with pack "none" gives
     * "com.example/.Weather#none"; isOfPack reads the pack back from after the first '#'.
     */
    private static String key(ComponentName cn, String pack) {
        return cn.flattenToString() + "#" + pack;
    }

    /**
     * A null shortcut gives null; otherwise the lookup uses the shortcut's target component.
     */
    public DynamicIconConfig getDynamicIconConfig(ShortcutInfo shortcutInfo, int type) {
        return shortcutInfo == null ? null
                : getDynamicIconConfig(shortcutInfo.getTargetComponent(), type);
    }

    /**
     * The component's config of the type, or null when there is none (no current pack, or the
     * pack gives none) or it does not pass its component's check.
     */
    public DynamicIconConfig getDynamicIconConfig(ComponentName componentName, int type) {
        if (componentName == null) {
            return null;
        }
        // The original type always maps to pack "none"; the asset-pack type maps to the current
        // pack, or ends the lookup when there is none.
        String pack;
        if (type == TYPE_ORIGINAL) {
            pack = AssetCache.ASSET_PACK_NAME_NONE;
        } else if (type == TYPE_ASSET_PACK) {
            pack = getCurrentPackName();
            if (pack == null) {
                return null;
            }
        } else {
            return null;
        }
        String key = key(componentName, pack);
        DynamicIconConfig config;
        // Only the map checks and updates hold the lock, and loading runs between them. Two
        // threads that miss the same key may both load it, and the later store wins.
        synchronized (this) {
            config = mConfigs.get(key);
            // A recorded miss returns null without another load until flush, changeAssetPack or
            // flushAssetPackIcon clears the key.
            if (config != null || mMissing.containsKey(key)) {
                return config;
            }
        }
        config = type == TYPE_ORIGINAL ? loadOriginalConfig(componentName)
                : loadAssetPackConfig(componentName, pack);
        // A config that fails its component's check is treated like a missing one and recorded in
        // mMissing.
        if (config != null && !DynamicIconManager.getInstance().verifyConfig(componentName, config)) {
            Logger.w(TAG, "config of %s in %s is not usable", componentName, pack);
            config = null;
        }
        synchronized (this) {
            if (config != null) {
                mConfigs.put(key, config);
            } else {
                mMissing.put(key, Boolean.TRUE);
            }
        }
        return config;
    }

    /**
     * Any of the three memory bits clears both maps. The DB bit deletes every stored row and
     * clears the preload flag, so checkAndPreloadAllTask reads everything again on its next call.
     */
    public synchronized void flush(int cacheType) {
        if ((cacheType & (AssetCache.CACHE_TYPE_DYNAMIC_ICON | AssetCache.CACHE_TYPE_ASSETPACK
                | AssetCache.CACHE_TYPE_ORIGINAL)) != 0) {
            mConfigs.clear();
            mMissing.clear();
        }
        if ((cacheType & AssetCache.CACHE_TYPE_DB) != 0) {
            mContext.getContentResolver().delete(IconProvider.DYNAMIC_ICON_URI, null, null);
            mAssetCache.setPreloadCache(DynamicIconConfigCache.class, false);
        }
    }

    /** The current pack changed; its configs are looked up again. */
    public synchronized void changeAssetPack() {
        // A null pack selects every key whose pack is not "none", so the launcher's own configs
        // stay cached.
        removePackFromMemory(null);
    }

    /** Drops the configs of the pack (it was removed or updated). */
    public synchronized void flushAssetPackIcon(String assetPackName) {
        if (assetPackName == null) {
            return;
        }
        removePackFromMemory(assetPackName);
        // The selection filters on the pack only, so stored rows for that pack are deleted for
        // every user serial.
        mContext.getContentResolver().delete(IconProvider.DYNAMIC_ICON_URI,
                IconDBHelper.CommonColumn.COLUMN_ASSET_PACK + " = ?", new String[] {assetPackName});
    }

    /** Reads and stores the pack's configs, and draws their drawables, in the background. */
    public void addPreloadAssetPackTask(final String assetPackName) {
        if (assetPackName == null) {
            return;
        }
        TaskWorker.get().post(new Runnable() {
            @Override
            public void run() {
                preload(assetPackName);
            }
        });
    }

    /** On first use, reads the launcher's and the current pack's configs in the background. */
    public void checkAndPreloadAllTask() {
        // The flag is set only at the end of the posted task, so it stays false while that task is
        // still queued or running.
        if (mAssetCache.isPreloadCache(DynamicIconConfigCache.class)) {
            return;
        }
        TaskWorker.get().post(new Runnable() {
            @Override
            public void run() {
                preload(AssetCache.ASSET_PACK_NAME_NONE);
                String pack = getCurrentPackName();
                if (pack != null) {
                    preload(pack);
                }
                mAssetCache.setPreloadCache(DynamicIconConfigCache.class, true);
            }
        });
    }

    /**
     * Walks the default refresh apps. Pack "none" goes through getDynamicIconConfig, which caches
     * and verifies the result. Any other pack calls loadAssetPackConfig directly, which fills the
     * database but neither verifies the config nor puts it in the memory maps.
     */
    private void preload(String pack) {
        for (ComponentName cn : DynamicIconManager.getsDefaultNeedRefreshApps()) {
            DynamicIconConfig config = AssetCache.ASSET_PACK_NAME_NONE.equals(pack)
                    ? getDynamicIconConfig(cn, TYPE_ORIGINAL) : loadAssetPackConfig(cn, pack);
            if (config != null) {
                // The drawables named by the config are drawn ahead of use for the same pack.
                mAssetCache.preloadDynamicIconDrawable(config.getAllDrawableResource(), pack);
            }
        }
    }

    /**
     * Both maps are pruned with the same rule, so a key is never left in one map after the pack is
     * dropped from the other.
     */
    private void removePackFromMemory(String pack) {
        Iterator<String> it = mConfigs.keySet().iterator();
        while (it.hasNext()) {
            if (isOfPack(it.next(), pack)) {
                it.remove();
            }
        }
        it = mMissing.keySet().iterator();
        while (it.hasNext()) {
            if (isOfPack(it.next(), pack)) {
                it.remove();
            }
        }
    }

    /** With pack null: any pack but the launcher's own. */
    private static boolean isOfPack(String key, String pack) {
        // Everything after the first '#' is the pack, matching how key() joins the two parts.
        String keyPack = key.substring(key.indexOf('#') + 1);
        return pack == null ? !AssetCache.ASSET_PACK_NAME_NONE.equals(keyPack) : pack.equals(keyPack);
    }

    /**
     * Returns null when no pack is chosen, when the system default is chosen, or when the chosen
     * package is not installed.
     */
    private String getCurrentPackName() {
        String name = mAssetCache.getCurrentAssetPackName();
        if (name == null || AssetCache.ASSET_PACK_NAME_SYSTEM_DEFAULT.equals(name)
                || !mAssetCache.isPackageInstalled(name)) {
            return null;
        }
        return name;
    }

    /**
     * Returns null when the component has no XML entry, the resource is missing, or parsing fails;
     * the parser is closed in every case.
     */
    private DynamicIconConfig loadOriginalConfig(ComponentName cn) {
        Integer xmlId = ORIGINAL_CONFIGS.get(cn);
        if (xmlId == null) {
            return null;
        }
        DynamicIconConfig config = new DynamicIconConfig(AssetCache.ASSET_PACK_NAME_NONE);
        XmlResourceParser parser = null;
        try {
            parser = mContext.getResources().getXml(xmlId);
            return config.parseConfig(parser) ? config : null;
        } catch (Resources.NotFoundException e) {
            Logger.w(TAG, "no dynamic icon config for %s", cn);
            return null;
        } finally {
            if (parser != null) {
                parser.close();
            }
        }
    }

    /** The pack's config: the stored copy, else read from the pack and stored. */
    private DynamicIconConfig loadAssetPackConfig(ComponentName cn, String pack) {
        // Stored rows are matched on component, user serial and pack, so each user keeps its own
        // copy.
        long serial = UserManagerCompat.getInstance(mContext)
                .getSerialNumberForUser(UserHandleCompat.myUserHandle());
        byte[] data = readStoredConfig(cn, pack, serial);
        if (data == null) {
            IconPackHelper helper = mAssetCache.loadAssetPack(pack);
            if (helper == null) {
                return null;
            }
            // An id of 0 is taken to mean the pack gives no config for this component.
            int id = helper.getResourceIdForComponentNameDynamicIcon(cn);
            if (id == 0) {
                return null;
            }
            // A null resource, or one made only of zero bytes, leaves nothing to store or parse.
            data = trim(helper.getDynamicIconByte(id));
            if (data == null) {
                return null;
            }
            ContentValues values = new ContentValues();
            values.put(IconDBHelper.CommonColumn.COLUMN_COMPONENT, cn.flattenToString());
            values.put(IconDBHelper.CommonColumn.COLUMN_USER, serial);
            values.put(IconDBHelper.CommonColumn.COLUMN_ASSET_PACK, pack);
            values.put(IconDBHelper.DynamicIcon.COLUMN_CONFIG, data);
            // The row is inserted before parsing, so a blob that fails to parse is still stored
            // and is read back from the table on later lookups.
            mContext.getContentResolver().insert(IconProvider.DYNAMIC_ICON_URI, values);
        }
        DynamicIconConfig config = new DynamicIconConfig(pack);
        return config.parseConfig(data) ? config : null;
    }

    /**
     * Returns the config blob of the first matching row, or null if the query returns no cursor or
     * no rows; the cursor is closed either way.
     */
    private byte[] readStoredConfig(ComponentName cn, String pack, long serial) {
        Cursor c = mContext.getContentResolver().query(IconProvider.DYNAMIC_ICON_URI,
                new String[] {IconDBHelper.DynamicIcon.COLUMN_CONFIG},
                IconDBHelper.CommonColumn.COLUMN_COMPONENT + " = ? AND "
                        + IconDBHelper.CommonColumn.COLUMN_USER + " = ? AND "
                        + IconDBHelper.CommonColumn.COLUMN_ASSET_PACK + " = ?",
                new String[] {cn.flattenToString(), String.valueOf(serial), pack}, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getBlob(0) : null;
        } finally {
            c.close();
        }
    }

    /** The raw resource is read into a fixed buffer; the unused zero tail is dropped. */
    private static byte[] trim(byte[] data) {
        // Only trailing zeros are cut; zeros at the start or middle are kept. For example, {3, 5,
        // 0, 0} ends at 2 and becomes {3, 5}.
        if (data == null) {
            return null;
        }
        int end = data.length;
        while (end > 0 && data[end - 1] == 0) {
            end--;
        }
        return end == 0 ? null : Arrays.copyOf(data, end);
    }
}
