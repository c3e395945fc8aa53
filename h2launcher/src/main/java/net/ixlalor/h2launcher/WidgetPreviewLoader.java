/*
 * Renders widget preview bitmaps and keeps them in an LRU cache that is bounded by total bitmap
 * bytes. getPreview builds a key from the provider, or from the layout resource id when there is
 * no provider, plus the requested size. It returns the cached bitmap, or renders one with
 * generatePreview and caches it. removePackage drops the keys that start with a package name and a
 * slash.
 */
package net.ixlalor.h2launcher;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

/**
 * Draws and keeps the preview bitmaps of widgets: the provider's preview image, or its icon when
 * it has none, scaled to fit the asked size.
 */
public class WidgetPreviewLoader {
    /**
     * The limit is 4 * 1024 * 1024 = 4,194,304 bytes, counted through sizeOf below rather than as
     * a number of entries.
     */
    private static final int CACHE_SIZE_BYTES = 4 * 1024 * 1024;

    private final Context mContext;
    private final InvariantDeviceProfile mProfile;
    private final LruCache<String, Bitmap> mCache = new LruCache<String, Bitmap>(CACHE_SIZE_BYTES) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            // Each entry costs its bitmap's byte count, so a 300x200 ARGB_8888 preview costs
            // 240,000 bytes; least recently used entries are evicted once the sum passes the
            // limit.
            return value.getByteCount();
        }
    };

    public WidgetPreviewLoader(Context context, InvariantDeviceProfile profile) {
        mContext = context;
        mProfile = profile;
    }

    /**
     * The preview of the widget, at most maxWidth by maxHeight pixels; null when the widget has
     * neither a preview image nor an icon.
     */
    public Bitmap getPreview(AppWidgetProviderInfo info, int maxWidth, int maxHeight) {
        // The size is part of the key, so one widget asked for at two sizes is cached twice.
        String key = getKey(info, maxWidth, maxHeight);
        Bitmap preview = mCache.get(key);
        if (preview == null) {
            preview = generatePreview(info, maxWidth, maxHeight);
            // A null result is not cached, so a widget with no image is tried again on every call.
            if (preview != null) {
                mCache.put(key, preview);
            }
        }
        return preview;
    }

    /** Forgets the previews of the package's widgets (after an update of the package). */
    public void removePackage(String packageName) {
        // A flattened component name begins with the package and a slash, so this prefix matches
        // every cached size of that package's widgets.
        String prefix = packageName + "/";
        // The loop iterates a snapshot copy, so removing entries from the live cache does not
        // disturb it.
        for (String key : mCache.snapshot().keySet()) {
            if (key.startsWith(prefix)) {
                mCache.remove(key);
            }
        }
    }

    private static String getKey(AppWidgetProviderInfo info, int maxWidth, int maxHeight) {
        String provider = info.provider != null ? info.provider.flattenToString()
                : "custom/" + info.initialLayout;
        return provider + "#" + maxWidth + "x" + maxHeight;
    }

    private Bitmap generatePreview(AppWidgetProviderInfo info, int maxWidth, int maxHeight) {
        int density = mProfile.fillResIconDpi;
        Drawable drawable = null;
        if (info.providerInfo != null) {
            drawable = info.loadPreviewImage(mContext, density);
            if (drawable == null) {
                drawable = info.loadIcon(mContext, density);
            }
        } else if (info.previewImage != 0) {
            drawable = mContext.getDrawable(info.previewImage);
        } else if (info.icon != 0) {
            drawable = mContext.getDrawable(info.icon);
        }
        if (drawable == null) {
            return null;
        }
        // A drawable with no intrinsic size fills the whole requested box.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : maxWidth;
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : maxHeight;
        // The scale only shrinks and keeps the aspect ratio: a 600x300 image asked for at 300x200
        // gets min(0.5, 0.667) = 0.5 and becomes 300x150, while a 100x100 image stays at 100x100.
        float scale = Math.min(1f, Math.min(maxWidth / (float) width, maxHeight / (float) height));
        // The floor of 1 keeps createBitmap from receiving a zero dimension after rounding.
        width = Math.max(1, Math.round(width * scale));
        height = Math.max(1, Math.round(height * scale));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        canvas.setBitmap(null);
        return bitmap;
    }
}
