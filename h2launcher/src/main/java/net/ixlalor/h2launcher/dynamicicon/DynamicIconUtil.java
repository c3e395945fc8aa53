package net.ixlalor.h2launcher.dynamicicon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import net.ixlalor.h2launcher.FastBitmapDrawable;

/**
 * Unit sizes for reading dynamic-icon configs, and drawing a dynamic icon with its text into one
 * bitmap.
 */
public class DynamicIconUtil {
    /** Text size of a text item that gives none, in sp. */
    private static final float TEXT_SIZE_DEFAULT_SP = 14f;

    /** Pixels per dp, per sp, and the default text size in pixels, of this display. */
    public static float sDpPixel = 1f;
    public static float sSpPixel = 1f;
    public static float sTextSizeDefault = TEXT_SIZE_DEFAULT_SP;

    private DynamicIconUtil() {
    }

    /** Reads the units of the display; must run before any config is parsed. */
    public static void init(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        sDpPixel = dm.density;
        sSpPixel = dm.scaledDensity;
        sTextSizeDefault = TEXT_SIZE_DEFAULT_SP * dm.scaledDensity;
    }

    /**
     * The drawable as it draws itself (its bitmap plus the text it lays over it), at the size of
     * its bitmap. Null when it has no bitmap.
     */
    public static Bitmap getCompleteBitmap(FastBitmapDrawable drawable) {
        if (drawable == null) {
            return null;
        }
        Bitmap source = drawable.getBitmap();
        if (source == null || source.isRecycled()) {
            return null;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Rect oldBounds = new Rect(drawable.getBounds());
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        drawable.setBounds(oldBounds);
        canvas.setBitmap(null);
        return result;
    }
}
