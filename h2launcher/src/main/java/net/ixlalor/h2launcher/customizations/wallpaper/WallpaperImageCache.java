/*
 * Keeps wallpaper bitmaps in memory for the whole process through static state. The current home
 * wallpaper and the lock screen wallpaper sit in two dedicated slots outside any size limit. Every
 * other key goes into an LruCache measured in bytes, and any bitmap that leaves it is recycled.
 * sLock guards creating the cache and the writes, removals and snapshots on it. resize rebuilds
 * the cache, which drops everything in it. A caller that keeps its own reference to a bitmap
 * passed to cacheImage can later find that bitmap recycled.
 */
package net.ixlalor.h2launcher.customizations.wallpaper;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import java.util.Map;

import net.ixlalor.h2launcher.util.Logger;

/**
 * Memory cache for wallpaper images.
 */
public class WallpaperImageCache {
    private static final String LOG_TAG = WallpaperImageCache.class.getSimpleName();

    /**
     * This is 37,748,736 bytes. Because sizeOf reports byte counts, the limit caps total pixel
     * memory rather than the number of entries.
     */
    private static final int CACHE_CAPACITY = 1024 * 1024 * 36; // 36M

    private static LruCache<String, Bitmap> sCache;
    private static String sHomeWallpaperCacheKey;
    private static Bitmap sHomeWallpaper;
    private static Bitmap sLockscreenWallpaper;
    private static final Object sLock = new Object();

    static {
        createCache(CACHE_CAPACITY);
    }

    private static void createCache(int capacity) {
        synchronized (sLock) {
            Logger.i(LOG_TAG, "create image Cache, size: %d.", capacity);
            if (sCache != null) {
                sCache.evictAll();
                sCache = null;
            }
            sCache = new LruCache<String, Bitmap>(capacity) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }

                @Override
                protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                    Logger.d(LOG_TAG, "entryRemoved, evicted: %b, cacheKey: %s, oldValue:%s", evicted, key, oldValue);
                    Logger.d(LOG_TAG, "entryRemoved, currentCount: %d, currentSize: %d",
                            snapshot().size(), size());
                    // Runs for evictions, explicit removals and replacements alike. Recycling is
                    // skipped only when the same bitmap is put again under its own key, since that
                    // would recycle the live entry.
                    if (oldValue != newValue) {
                        oldValue.recycle();
                    }
                }
            };
        }
    }

    /**
     * Get a image from cache by key
     */
    public static Bitmap getImage(String key) {
        if (TextUtils.isEmpty(key)) {
            return null;
        }

        // The home slot answers only the most recent home-prefixed key given to cacheImage; an
        // older home key falls through to the LRU lookup.
        if (key.equals(sHomeWallpaperCacheKey)) {
            return sHomeWallpaper;
        }

        if (key.equals("lock_screen_wallpaper")) {
            return sLockscreenWallpaper;
        }

        return sCache.get(key);
    }


    /**
     * Cache a image bitmap into cache.
     *
     * @param key The key to store bellow image bitmap.
     * @param bmp The image bitmap to cache.
     * @return the result of cache, true for succeed, false for failed.
     */
    public static boolean cacheImage(String key, Bitmap bmp) {
        Logger.d(LOG_TAG, "[SNDMS-1030] cacheImage: cacheKey=%s, bmp=%s", key, bmp);
        if (TextUtils.isEmpty(key) || bmp == null || bmp.isRecycled()) {
            return false;
        }

        // Any key with this prefix takes the home slot and becomes the key getImage matches,
        // replacing both the previous home bitmap and its key.
        if (key.startsWith("home_screen_wallpaper")) {
            sHomeWallpaperCacheKey = key;
            sHomeWallpaper = bmp;
            return true;
        }

        if (key.equals("lock_screen_wallpaper")) {
            sLockscreenWallpaper = bmp;
            return true;
        }

        // A bitmap as large as the whole cache is refused instead of evicting everything. For
        // example, a 1080x1920 ARGB_8888 image is 8,294,400 bytes and fits.
        if (bmp.getByteCount() >= sCache.maxSize()) {
            Logger.i(LOG_TAG, "WallpaperImageCache cache full, please enlarge cache size");
            return false;
        }

        synchronized (sLock) {
            // Both branches put. Over an existing key, put recycles the replaced bitmap through
            // entryRemoved, unless it is the same bitmap being stored.
            Bitmap oldValue = sCache.get(key);
            if (oldValue == null) {
                Logger.d(LOG_TAG, "cache image, key:%s", key);
                sCache.put(key, bmp);
            } else {
                Logger.d(LOG_TAG, "update cache image, key:%s", key);
                sCache.put(key, bmp);
            }
        }
        return true;
    }

    /**
     * Remove wallpaper from caches by cache key.
     *
     * @param key Cache key used during cache.
     * @return True for success, otherwise false.
     */
    public static boolean clearImage(String key) {
        Logger.d(LOG_TAG, "[SNDMS-1030] clearImage: cacheKey=%s", key);

        boolean result = false;
        if (!TextUtils.isEmpty(key)) {
            // Returns true for a dedicated slot even if that slot was already empty. The LRU
            // branch returns true only when the key was present, and that removal recycles the
            // bitmap through entryRemoved.
            if (key.equals(sHomeWallpaperCacheKey)) {
                if (sHomeWallpaper != null) {
                    sHomeWallpaper.recycle();
                    sHomeWallpaper = null;
                    sHomeWallpaperCacheKey = null;
                    Logger.d(LOG_TAG, "[SNDMS-1030] clearImage: home wallpaper cleared");
                }
                result = true;
            } else if (key.equals("lock_screen_wallpaper")) {
                if (sLockscreenWallpaper != null) {
                    sLockscreenWallpaper.recycle();
                    sLockscreenWallpaper = null;
                    Logger.d(LOG_TAG, "[SNDMS-1030] clearImage: lock wallpaper cleared");
                }
                result = true;
            } else {
                synchronized (sLock) {
                    Bitmap value = sCache.remove(key);
                    result = (value != null);
                }
            }
        }
        return result;
    }

    /**
     * Remove all images from cache.
     */
    public static void clear() {
        synchronized (sLock) {
            // evictAll recycles each LRU bitmap through entryRemoved. The two dedicated slots are
            // recycled separately below.
            sCache.evictAll();
            Logger.i(LOG_TAG, "WallpaperImageCache cleared.");
        }

        if (sHomeWallpaper != null) {
            sHomeWallpaper.recycle();
            sHomeWallpaper = null;
        }

        if (sLockscreenWallpaper != null) {
            sLockscreenWallpaper.recycle();
            sLockscreenWallpaper = null;
        }
    }

    /**
     * Remove all image of previews cached.
     */
    public static void trimPreviewData() {
        synchronized (sLock) {
            // snapshot returns a copy, so removing entries from sCache inside the loop does not
            // disturb the iteration. A key matches if "preview_" appears anywhere in it.
            Map<String, Bitmap> cache = sCache.snapshot();
            for (String key : cache.keySet()) {
                if (key.contains("preview_")) {
                    Logger.i(LOG_TAG, "WallpaperImageCache trimPreviewData:%s", key);
                    sCache.remove(key);
                }
            }
        }
    }

    /**
     * Recreate the cache with the given size in megabytes.
     */
    public static void resize(int size) {
        if (size > 0) {
            Logger.i(LOG_TAG, "WallpaperImageCache resized to: %dMb.", size);
            // The size is in megabytes, so 48 becomes 50,331,648 bytes. createCache evicts and
            // recycles the old contents first.
            createCache(size * 1024 * 1024);
        } else {
            Logger.w(LOG_TAG, "invalid cache size:%d", size);
        }
    }
}
