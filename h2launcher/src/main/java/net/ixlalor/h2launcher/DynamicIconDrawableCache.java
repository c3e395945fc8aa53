/*
 * Loads named drawables from the launcher's own resources or from an icon pack and renders each
 * into a square ARGB bitmap. The bitmap's side is the device profile's icon bitmap size, and the
 * drawable is loaded at its fill resource dpi. Bitmaps are kept in one map keyed by name, pack and
 * current user, and every access synchronizes on that map. Failed loads are not recorded, so they
 * are tried again on the next request. The flush and pack-change methods only prune this memory
 * map.
 */
package net.ixlalor.h2launcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.util.DynamicIconDrawableKey;
import net.ixlalor.h2launcher.util.Logger;

/**
 * The drawables that dynamic-icon configs name (weather backgrounds, the calendar page), drawn
 * once at the icon size and kept by resource, asset pack and user. Asset pack "none" is the
 * launcher's own drawables.
 */
public class DynamicIconDrawableCache {
    private static final String TAG = "DynamicIconDrawableCache";

    private final Context mContext;
    private final AssetCache mAssetCache;
    /**
     * The dpi selects the drawable density, and the size is the side of every cached bitmap.
     */
    private final int mIconDpi;
    private final int mIconSize;
    private final HashMap<DynamicIconDrawableKey, Bitmap> mCache = new HashMap<>();

    public DynamicIconDrawableCache(Context context, InvariantDeviceProfile idp, AssetCache assetCache) {
        mContext = context;
        mAssetCache = assetCache;
        mIconDpi = idp.fillResIconDpi;
        mIconSize = idp.iconBitmapSize;
    }

    /** The named drawable of the pack, or null when the pack has none by that name. */
    public Drawable getDynamicIconDrawable(String resourceName, String assetPackName) {
        if (resourceName == null || assetPackName == null) {
            return null;
        }
        Bitmap bitmap;
        // Loading runs inside the lock, so other callers wait while a drawable is read and drawn.
        synchronized (mCache) {
            DynamicIconDrawableKey key = new DynamicIconDrawableKey(resourceName, assetPackName,
                    UserHandleCompat.myUserHandle());
            bitmap = mCache.get(key);
            if (bitmap == null) {
                bitmap = loadBitmap(resourceName, assetPackName);
                // A miss is not remembered, so a name the pack lacks is looked up again on each
                // call.
                if (bitmap == null) {
                    return null;
                }
                mCache.put(key, bitmap);
            }
        }
        // Each call returns a new BitmapDrawable, so callers do not share drawable state, though
        // they share the cached bitmap.
        return new BitmapDrawable(mContext.getResources(), bitmap);
    }

    /** Draws the named drawables of the pack ahead of use. */
    public void preloadIcon(HashSet<String> resourceNames, String assetPackName) {
        if (resourceNames == null || assetPackName == null) {
            return;
        }
        for (String res : resourceNames) {
            getDynamicIconDrawable(res, assetPackName);
        }
    }

    /**
     * Only memory is cleared here; no cacheType bit touches stored data.
     */
    public void flush(int cacheType) {
        if ((cacheType & (AssetCache.CACHE_TYPE_DYNAMIC_ICON | AssetCache.CACHE_TYPE_ASSETPACK
                | AssetCache.CACHE_TYPE_ORIGINAL)) != 0) {
            synchronized (mCache) {
                mCache.clear();
            }
        }
    }

    /** Drawables of packs other than the launcher's own are read again from the new pack. */
    public void changeAssetPack() {
        synchronized (mCache) {
            Iterator<DynamicIconDrawableKey> it = mCache.keySet().iterator();
            while (it.hasNext()) {
                // Keys of pack "none" survive, so the launcher's own drawables are not redrawn
                // after a pack switch.
                if (!AssetCache.ASSET_PACK_NAME_NONE.equals(it.next().assetPackName)) {
                    it.remove();
                }
            }
        }
    }

    public void flushAssetPackIcon(String assetPackName) {
        synchronized (mCache) {
            Iterator<DynamicIconDrawableKey> it = mCache.keySet().iterator();
            while (it.hasNext()) {
                // Every key holds a non-null pack, so a null name matches nothing and no entry is
                // removed.
                if (it.next().assetPackName.equals(assetPackName)) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Pack "none" looks the name up as a drawable in the launcher's own package, the system
     * default pack yields nothing, and any other pack is read through its IconPackHelper.
     */
    private Bitmap loadBitmap(String resourceName, String assetPackName) {
        Drawable drawable = null;
        try {
            if (AssetCache.ASSET_PACK_NAME_NONE.equals(assetPackName)) {
                Resources res = mContext.getResources();
                int id = res.getIdentifier(resourceName, "drawable", mContext.getPackageName());
                if (id != 0) {
                    drawable = res.getDrawableForDensity(id, mIconDpi, null);
                }
            } else if (!AssetCache.ASSET_PACK_NAME_SYSTEM_DEFAULT.equals(assetPackName)) {
                IconPackHelper helper = mAssetCache.loadAssetPack(assetPackName);
                if (helper != null) {
                    drawable = helper.getDrawable(resourceName, mIconDpi);
                }
            }
        } catch (Resources.NotFoundException | NullPointerException e) {
            Logger.w(TAG, "no drawable %s in %s: %s", resourceName, assetPackName, e.getMessage());
            drawable = null;
        }
        if (drawable == null) {
            return null;
        }
        return drawToBitmap(drawable);
    }

    private Bitmap drawToBitmap(Drawable drawable) {
        // The drawable is stretched to fill the square, whatever its intrinsic size.
        Bitmap bitmap = Bitmap.createBitmap(mIconSize, mIconSize, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        drawable.setBounds(0, 0, mIconSize, mIconSize);
        drawable.draw(canvas);
        // Detaches the canvas so it no longer holds the bitmap that is cached and returned.
        canvas.setBitmap(null);
        return bitmap;
    }
}
