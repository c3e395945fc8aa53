/*
 * Process-wide LRU cache of bitmaps, bounded by total byte size, keyed by strings and built in the
 * static block. Writes, clearing and rebuilding hold sLock, while getImage reads without it.
 * resize replaces the cache with a new empty one, so it drops every cached bitmap.
 */
package net.ixlalor.h2launcher.globalsearch;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;

import net.ixlalor.h2launcher.util.Logger;

public class ContactImageCache {
	private static final String LOG_TAG = ContactImageCache.class.getSimpleName();
	/**
	 * Counted in bytes because sizeOf returns each bitmap's byte count: 15 * 1024 * 1024 =
	 * 15,728,640.
	 */
	private static final int CACHE_CAPACITY = 15 * 1024 * 1024;//15Mb

	private static LruCache<String, Bitmap> sCache;
	private static final Object sLock = new Object();

	static {
		createCache(CACHE_CAPACITY);
	}

	private static void createCache(int size) {
		synchronized (sLock) {
			Logger.i(LOG_TAG, "create image Cache, size: %d.", size);

			if(sCache != null) {
				sCache.evictAll();
				sCache = null;
			}

			sCache = new LruCache<String, Bitmap>(size) {

				@Override
				protected int sizeOf(String cacheKey, Bitmap bitmap) {
					return bitmap.getByteCount();
				}

				@Override
				protected void entryRemoved(boolean evicted, String cacheKey,
						Bitmap oldValue, Bitmap newValue) {
					Logger.d(LOG_TAG, "entryRemoved, evicted: %b, cacheKey: %s, oldValue:%s", evicted, cacheKey, oldValue);
					Logger.d(LOG_TAG, "entryRemoved, currentCount: %d, currentSize: %d", this.snapshot().size(), this.size());
				}
			};
		}
	}

	public static Bitmap getImage(String cacheKey) {
		// A null or empty key returns null without touching the cache.
		if(TextUtils.isEmpty(cacheKey)) {
			return null;
		}
		return sCache.get(cacheKey);
	}

	public static boolean cacheImage(String cacheKey, Bitmap bitmap) {
		if(!TextUtils.isEmpty(cacheKey) && bitmap != null && !bitmap.isRecycled()) {
			synchronized (sLock) {
				// An existing entry is kept, not replaced. The method still returns true then, so
				// true means the arguments were valid, not that this bitmap was stored.
				if(null == sCache.get(cacheKey)) {
					Logger.d(LOG_TAG, "cache image, key:%s", cacheKey);
					sCache.put(cacheKey, bitmap);
				}
			}
			return true;
		}
		return false;
	}

	public static void clear() {
		synchronized (sLock) {
			sCache.evictAll();
			Logger.i(LOG_TAG, "ContactImageCache cleared.");
		}
	}

	public static void resize(final int cacheSize) {
		if (cacheSize > 0) {
			Logger.i(LOG_TAG, "ContactImageCache resized to: %dMb.", cacheSize);
			// Takes megabytes: resize(8) builds a cache of 8,388,608 bytes.
			createCache(cacheSize * 1024 * 1024);
		} else {
			Logger.w(LOG_TAG, "invalid cache size:%d", cacheSize);
		}
	}
}
