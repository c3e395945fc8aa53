/*
 * Renders one palette colour as a filled disc inside a padded frame, with a separate check-mark
 * badge that is shown or hidden to mark selection. The child image views are looked up in
 * onFinishInflate, so they must exist before setSwatch or setSelected is called. Both bitmaps are
 * drawn from the view's current size and padding by getCenterAndRadius, and both share one
 * anti-aliased Paint whose colour is reset before every draw.
 */
package net.ixlalor.h2launcher.customizations;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.support.v7.graphics.Palette;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.util.Logger;

public class ColorCircleView extends FrameLayout {

    private static final String TAG = ColorCircleView.class.getSimpleName();
    /**
     * Returned by getCenterAndRadius when it cannot measure; a zero radius makes createColorDot
     * skip drawing.
     */
    private static final int INVALID_RADIUS = 0;

    private ImageView mColorDot;
    private ImageView mCheckedCircle;
    /**
     * Diameter of the check badge bitmap, in pixels.
     */
    private final int mCheckedCircleSize;
    private final int mCheckedCircleBorderSize;
    /**
     * Used as both the end margin and the bottom margin of the badge.
     */
    private final int mCheckedCircleEndBottomMargin;
    /**
     * Check-mark drawable; it is drawn inside the badge's inner disc.
     */
    private Drawable mCheck;
    private Paint mPaint;

    /**
     * A position value kept for callers; this view does not read it.
     */
    private int mIndex;
    private Palette.Swatch mSwatch;

    public ColorCircleView(Context context) {
        this(context, null);
    }

    public ColorCircleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorCircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public ColorCircleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr,
            int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        Resources res = getResources();
        int colorCircleSize = res.getDimensionPixelSize(R.dimen.picker_color_circle_size);
        mCheckedCircleSize = res.getDimensionPixelSize(R.dimen.checked_color_circle_size);
        mCheckedCircleBorderSize = res.getDimensionPixelSize(
                R.dimen.checked_color_circle_border_size);
        // Half the colour circle minus the badge diameter: for example, a 48px circle with a 16px
        // badge gives 24 - 16 = 8px. The result is negative when the badge is wider than the
        // circle's radius.
        mCheckedCircleEndBottomMargin = colorCircleSize / 2 - mCheckedCircleSize;
        mCheck = context.getDrawable(R.drawable.ic_check_select_light);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mColorDot = (ImageView) findViewById(R.id.color_dot);
        mCheckedCircle = (ImageView) findViewById(R.id.checked_circle);
        if (mCheckedCircle != null) {
            // The badge is drawn once here, while the view has not yet been laid out, so
            // getCenterAndRadius sees a width and height of zero. The badge's centre then comes
            // from the padding alone; with zero padding it is (0,0), which puts the circle in the
            // middle of the badge bitmap.
            mCheckedCircle.setImageBitmap(createCheckedCircle());
            FrameLayout.LayoutParams params =
                    (FrameLayout.LayoutParams) mCheckedCircle.getLayoutParams();
            params.setMarginEnd(mCheckedCircleEndBottomMargin);
            params.bottomMargin = mCheckedCircleEndBottomMargin;
        }
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public Palette.Swatch getSwatch() {
        return mSwatch;
    }

    public void setSwatch(Palette.Swatch swatch) {
        mSwatch = swatch;
        // The dot is drawn at the current size, so calling this before layout gives a zero radius,
        // a null bitmap and a logged error. A null swatch clears the image.
        mColorDot.setImageBitmap(mSwatch != null ? createColorDot() : null);
    }

    @Override
    public void setSelected(boolean selected) {
        // Only toggles the badge and does not call the superclass, so the view's own selected
        // state is left unchanged. INVISIBLE keeps the badge's space in the layout.
        mCheckedCircle.setVisibility(selected ? VISIBLE : INVISIBLE);
    }

    private Bitmap createColorDot() {
        Bitmap bitmap = null;
        Point center = new Point();
        int radius = getCenterAndRadius(center);
        // Example: a 100x80 view with 10px padding has a 80x60 inner area, so the radius is 30 and
        // the bitmap is 60x60.
        int w = radius * 2, h = radius * 2;
        if (w > 0 && h > 0) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            mPaint.setColor(mSwatch == null ? Color.TRANSPARENT : mSwatch.getRgb());
            // The centre from getCenterAndRadius is not used, because the disc fills its own
            // bitmap, centred at (radius, radius).
            canvas.drawCircle(radius, radius, radius, mPaint);
        } else {
            Logger.e(TAG, "invalid width or height for creating color dot");
        }
        return bitmap;
    }

    private Bitmap createCheckedCircle() {
        Bitmap bitmap = null;
        int w = mCheckedCircleSize, h = mCheckedCircleSize;
        if (w > 0 && h > 0) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Point center = new Point();
            getCenterAndRadius(center);
            // Example: a 24px badge with a 2px border gives a white 12px disc, an accent 10px disc
            // on top and a 20x20 square for the check mark.
            int checkCircleRadius = mCheckedCircleSize / 2;
            int checkCircleCenterX = center.x + checkCircleRadius;
            int checkCircleCenterY = center.y + checkCircleRadius;
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(checkCircleCenterX, checkCircleCenterY, checkCircleRadius, mPaint);
            checkCircleRadius -= mCheckedCircleBorderSize;
            mPaint.setColor(getContext().getColor(R.color.oneplus_accent_color));
            canvas.drawCircle(checkCircleCenterX, checkCircleCenterY, checkCircleRadius, mPaint);
            // Bounds the check drawable to the square around the inner accent disc, so the white
            // ring stays visible.
            Rect rect = new Rect(checkCircleCenterX-checkCircleRadius,checkCircleCenterY-checkCircleRadius,
                    checkCircleCenterX+checkCircleRadius,checkCircleCenterY+checkCircleRadius);
            mCheck.setBounds(rect);
            mCheck.draw(canvas);
        } else {
            Logger.e(TAG, "invalid width or height for creating check circle");
        }
        return bitmap;
    }

    /**
     * Returns half the smaller inner dimension after padding, and writes the inner centre into
     * outCenter in view coordinates, offset by the left and top padding.
     */
    private int getCenterAndRadius(Point outCenter) {
        int radius = INVALID_RADIUS;
        if (outCenter == null) {
            Logger.e(TAG, "invalid parameter 'outCenter'");
        } else {
            int w = getWidth();
            int h = getHeight();
            int pl = getPaddingLeft();
            int pr = getPaddingRight();
            int pt = getPaddingTop();
            int pb = getPaddingBottom();
            w -= (pl + pr);
            h -= (pt + pb);
            radius = Math.min(w, h) / 2;
            outCenter.x = w / 2 + pl;
            outCenter.y = h / 2 + pt;
        }
        return radius;
    }
}
