package net.ixlalor.h2launcher.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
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

        // The content's alpha, blurred, painted in the shadow colour.
        Paint blurPaint = new Paint();
        blurPaint.setMaskFilter(new BlurMaskFilter(mBlurRadius, BlurMaskFilter.Blur.NORMAL));
        int[] offset = new int[2];
        Bitmap alpha = content.extractAlpha(blurPaint, offset);
        content.recycle();

        Bitmap shadow = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint shadowPaint = new Paint();
        shadowPaint.setColor(SHADOW_COLOR);
        new Canvas(shadow).drawBitmap(alpha, offset[0], offset[1], shadowPaint);
        alpha.recycle();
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
}
