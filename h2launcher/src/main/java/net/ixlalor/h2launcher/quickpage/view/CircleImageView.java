/*
 * Draws the image through a circular clip while shape change is on, and hands drawing straight to
 * ImageView while it is off. The setter invalidates only on a real change, so the next onDraw
 * picks up the new mode; the clip path is rebuilt from the current size and padding on every draw.
 */
package net.ixlalor.h2launcher.quickpage.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image cut to a circle (the largest one centred in the view) once
 * {@link #setShapeChangeEnabled(boolean)} is on; otherwise it draws like a plain ImageView.
 */
public class CircleImageView extends ImageView {

    private final Path mClipPath = new Path();
    /**
     * False by default, so a new view draws as a rectangle until setShapeChangeEnabled(true) is
     * called.
     */
    private boolean mShapeChangeEnabled;

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setShapeChangeEnabled(boolean enabled) {
        if (mShapeChangeEnabled != enabled) {
            mShapeChangeEnabled = enabled;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!mShapeChangeEnabled) {
            super.onDraw(canvas);
            return;
        }
        final int left = getPaddingLeft();
        final int top = getPaddingTop();
        // The circle fits the padded content box, e.g. a 100x80 view with 10 px padding all round
        // gives 80x60 content, radius 30, centre (50, 40).
        final int width = getWidth() - left - getPaddingRight();
        final int height = getHeight() - top - getPaddingBottom();
        final float radius = Math.min(width, height) / 2f;
        // The path is reused across frames, so it must be cleared or circles from earlier sizes
        // would pile up in the clip.
        mClipPath.reset();
        mClipPath.addCircle(left + width / 2f, top + height / 2f, radius, Path.Direction.CW);

        // Saving and restoring keeps the circular clip from applying to whatever is drawn on this
        // canvas after the image.
        final int save = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
