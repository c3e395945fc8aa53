package net.ixlalor.h2launcher;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws an icon bitmap scaled into its bounds. It can be brightened (and is brightened while
 * pressed) and shown in ghost mode (grey and faded) for apps that can't be launched.
 */
public class FastBitmapDrawable extends Drawable {

    /** The brightness added to the colours while the icon is pressed, 0..255. */
    public static final int PRESSED_BRIGHTNESS = 100;
    /** The alpha, 0..255, kept of the icon in ghost mode. */
    private static final int GHOST_MODE_ALPHA = 153;

    protected final Bitmap mBitmap;
    protected final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    private int mAlpha = 255;
    private int mBrightness = 0;
    private boolean mPressed = false;
    private boolean mGhostModeEnabled = false;
    private ColorFilter mColorFilter = null;

    public FastBitmapDrawable(Bitmap b) {
        mBitmap = b;
        if (b != null) {
            setBounds(0, 0, b.getWidth(), b.getHeight());
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBitmap == null || mBitmap.isRecycled()) {
            return;
        }
        Rect r = getBounds();
        canvas.drawBitmap(mBitmap, null, r, mPaint);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        // A filter set from outside replaces the one made from the brightness and ghost mode,
        // until null gives that one back.
        mColorFilter = cf;
        if (cf != null) {
            mPaint.setColorFilter(cf);
        } else {
            updateFilter();
        }
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        mAlpha = alpha;
        updatePaintAlpha();
        invalidateSelf();
    }

    @Override
    public int getAlpha() {
        return mAlpha;
    }

    @Override
    public void setFilterBitmap(boolean filterBitmap) {
        mPaint.setFilterBitmap(filterBitmap);
        mPaint.setAntiAlias(filterBitmap);
        invalidateSelf();
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap != null ? mBitmap.getWidth() : 0;
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap != null ? mBitmap.getHeight() : 0;
    }

    @Override
    public int getMinimumWidth() {
        return getBounds().width();
    }

    @Override
    public int getMinimumHeight() {
        return getBounds().height();
    }

    public Bitmap getBitmap() {
        return mBitmap;
    }

    /** The brightness, 0..255, added to the icon's colours (pressing adds its own). */
    public int getBrightness() {
        return mBrightness;
    }

    public void setBrightness(int brightness) {
        brightness = Math.max(0, Math.min(255, brightness));
        if (mBrightness != brightness) {
            mBrightness = brightness;
            updateFilter();
            invalidateSelf();
        }
    }

    public boolean isPressed() {
        return mPressed;
    }

    public void setPressed(boolean pressed) {
        if (mPressed != pressed) {
            mPressed = pressed;
            updateFilter();
            invalidateSelf();
        }
    }

    /** Grey and faded: the item can't be launched now. */
    public void setGhostModeEnabled(boolean enabled) {
        if (mGhostModeEnabled != enabled) {
            mGhostModeEnabled = enabled;
            updateFilter();
            updatePaintAlpha();
            invalidateSelf();
        }
    }

    private void updatePaintAlpha() {
        mPaint.setAlpha(mGhostModeEnabled ? mAlpha * GHOST_MODE_ALPHA / 255 : mAlpha);
    }

    private void updateFilter() {
        if (mColorFilter != null) {
            mPaint.setColorFilter(mColorFilter);
            return;
        }
        int brightness = mPressed ? Math.max(mBrightness, PRESSED_BRIGHTNESS) : mBrightness;
        if (!mGhostModeEnabled && brightness == 0) {
            mPaint.setColorFilter(null);
            return;
        }
        ColorMatrix matrix = new ColorMatrix();
        if (mGhostModeEnabled) {
            matrix.setSaturation(0);
        }
        if (brightness != 0) {
            ColorMatrix add = new ColorMatrix(new float[] {
                    1, 0, 0, 0, brightness,
                    0, 1, 0, 0, brightness,
                    0, 0, 1, 0, brightness,
                    0, 0, 0, 1, 0});
            matrix.postConcat(add);
        }
        mPaint.setColorFilter(new ColorMatrixColorFilter(matrix));
    }
}
