package net.ixlalor.h2launcher.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Renders a soft drop shadow of a view's content (its text and images, not its background), so
 * the content stays readable over any wallpaper. The shadow is a bitmap of the view's size, meant
 * to be set as the view's background.
 */
public class ShadowHelper {
    private static final int SHADOW_COLOR = 0x66000000;
    private static final float BLUR_RADIUS_DP = 3f;
    private static final int BLUR_PASSES = 3;

    private static ShadowHelper sInstance;

    private final int mBlurRadius;

    private ShadowHelper(Context context) {
        mBlurRadius = Math.max(1,
                Math.round(BLUR_RADIUS_DP * context.getResources().getDisplayMetrics().density));
    }

    public static synchronized ShadowHelper obtain(Context context) {
        if (sInstance == null) {
            sInstance = new ShadowHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * @param offsetY how far down the shadow falls below the content, in pixels.
     * @return the shadow bitmap, or null while the view has no size.
     */
    public Bitmap createShadow(View view, int offsetY) {
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap content = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(content);
        canvas.translate(0, offsetY);
        drawContent(view, canvas);

        int[] pixels = new int[width * height];
        content.getPixels(pixels, 0, width, 0, 0, width, height);
        content.recycle();

        int[] alpha = new int[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            alpha[i] = pixels[i] >>> 24;
        }
        int[] scratch = new int[pixels.length];
        for (int pass = 0; pass < BLUR_PASSES; pass++) {
            boxBlur(alpha, scratch, width, height, mBlurRadius, true);
            boxBlur(scratch, alpha, width, height, mBlurRadius, false);
        }

        int baseAlpha = Color.alpha(SHADOW_COLOR);
        int rgb = SHADOW_COLOR & 0x00ffffff;
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = ((alpha[i] * baseAlpha / 255) << 24) | rgb;
        }
        Bitmap shadow = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        shadow.setPixels(pixels, 0, width, 0, 0, width, height);
        return shadow;
    }

    /** Draws what the view shows, leaving out its own background (the previous shadow). */
    private static void drawContent(View view, Canvas canvas) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() != View.VISIBLE) {
                    continue;
                }
                int save = canvas.save();
                canvas.translate(child.getLeft(), child.getTop());
                child.draw(canvas);
                canvas.restoreToCount(save);
            }
        } else {
            Drawable background = view.getBackground();
            view.setBackground(null);
            view.draw(canvas);
            view.setBackground(background);
        }
    }

    /** One box-blur pass along rows (horizontal) or columns, from src into dst. */
    private static void boxBlur(int[] src, int[] dst, int width, int height, int radius,
            boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int sum = 0;
            for (int k = -radius; k <= radius; k++) {
                sum += valueAt(src, width, line, k, length, horizontal);
            }
            for (int p = 0; p < length; p++) {
                int index = horizontal ? line * width + p : p * width + line;
                dst[index] = sum / window;
                sum += valueAt(src, width, line, p + radius + 1, length, horizontal);
                sum -= valueAt(src, width, line, p - radius, length, horizontal);
            }
        }
    }

    private static int valueAt(int[] src, int width, int line, int p, int length,
            boolean horizontal) {
        if (p < 0 || p >= length) {
            return 0;
        }
        return horizontal ? src[line * width + p] : src[p * width + line];
    }
}
