/*
 * Builds the drawable through one Builder object that passes itself through the three interface
 * stages, so the upper-case flag set during configuration is read when buildRound constructs the
 * drawable. Nothing about the size is fixed at construction: each draw works out the circle radius
 * and text size from the current bounds. Alpha and colour filter changes are applied to both
 * paints, so circle and text always fade or tint together.
 */
package net.ixlalor.h2launcher.quickpage.view.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * A filled circle with a short text (a contact's initial) centred on it, used where a contact
 * has no photo. Sized by its bounds: the text height is half the smaller side.
 */
public class TextDrawable extends Drawable {

    private final Paint mShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String mText;

    private TextDrawable(Builder builder, String text, int color) {
        // A null text becomes empty, which later makes draw skip the text and paint only the
        // circle.
        mText = text == null ? "" : (builder.mToUpperCase ? text.toUpperCase() : text);
        mShapePaint.setColor(color);
        mShapePaint.setStyle(Paint.Style.FILL);
        mTextPaint.setColor(0xffffffff);
        mTextPaint.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static IBuilder builder() {
        return new Builder();
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect r = getBounds();
        final float cx = r.exactCenterX();
        final float cy = r.exactCenterY();
        // The circle is centred in the bounds and fits the shorter side: bounds of 100 by 60 give
        // a radius of 30 and a text size of 30.
        final int size = Math.min(r.width(), r.height());
        canvas.drawCircle(cx, cy, size / 2f, mShapePaint);

        if (!mText.isEmpty()) {
            // The text size is set on every draw because the bounds may have changed since the
            // last one.
            mTextPaint.setTextSize(size / 2f);
            // Baseline so the glyphs' vertical middle sits on the centre.
            final float baseline = cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
            canvas.drawText(mText, cx, baseline, mTextPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Paint.setAlpha replaces the alpha of the colour given at construction, so a translucent
        // shape colour loses its own alpha here.
        mShapePaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mShapePaint.setColorFilter(colorFilter);
        mTextPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // The corners outside the circle stay transparent, so the drawable is never opaque.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Entry of the fluent set-up: {@code builder().beginConfig()...endConfig().buildRound(..)}.
     */
    public interface IBuilder {
        IConfigBuilder beginConfig();
    }

    public interface IConfigBuilder {
        IConfigBuilder toUpperCase();

        IShapeBuilder endConfig();
    }

    public interface IShapeBuilder {
        /**
         * A round drawable with the text in white on the given colour.
         */
        TextDrawable buildRound(String text, int color);
    }

    private static class Builder implements IBuilder, IConfigBuilder, IShapeBuilder {
        private boolean mToUpperCase;

        @Override
        public IConfigBuilder beginConfig() {
            return this;
        }

        @Override
        public IConfigBuilder toUpperCase() {
            // The flag is never cleared, so every drawable this builder makes afterwards is
            // upper-cased.
            mToUpperCase = true;
            return this;
        }

        @Override
        public IShapeBuilder endConfig() {
            return this;
        }

        @Override
        public TextDrawable buildRound(String text, int color) {
            return new TextDrawable(this, text, color);
        }
    }
}
