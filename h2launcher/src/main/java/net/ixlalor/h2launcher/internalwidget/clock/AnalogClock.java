/*
 * Draws a clock face over the view group's children, centred in the view. The constructor reads
 * sizes and colour into two paints. It also registers a one-shot layout listener that records the
 * dial's tap rectangle in mRect. dispatchDraw draws the ring, twelve marks and two hands from the
 * time in mCalendar, creating that calendar on first draw if none is set. When the view is shorter
 * than the dial plus its shadow, the whole face is scaled down about the centre.
 */
package net.ixlalor.h2launcher.internalwidget.clock;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.ixlalor.h2launcher.R;

/**
 * Analog clock: a dial ring with twelve hour marks, an hour hand and a minute hand, drawn in the
 * middle of the view.
 */
public class AnalogClock extends ClockViewGroup {

    private final Paint mDialPaint = new Paint();
    /**
     * Shared by the marks, both hands and the centre dot; its stroke width and style are set again
     * before each use.
     */
    private final Paint mHandPaint = new Paint();
    private final int mClockRadius;
    /**
     * Extra room the dial's shadow needs on each side. It is only used to decide whether the face
     * must shrink.
     */
    private final int mShadowHeight;

    public AnalogClock(Context context) {
        this(context, null);
    }

    public AnalogClock(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnalogClock(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources r = mContext.getResources();
        mClockRadius = r.getDimensionPixelSize(R.dimen.clock_radius);
        mShadowHeight = r.getDimensionPixelSize(R.dimen.clock_blur_y_offset)
                + r.getDimensionPixelSize(R.dimen.clock_blur_size);
        // Captured by the layout listener below, which uses it to widen the tap rectangle.
        final int stroke = r.getDimensionPixelSize(R.dimen.clock_dial_width);
        final int color = r.getColor(R.color.grey_A1000, null);

        mDialPaint.setAntiAlias(true);
        mDialPaint.setStyle(Paint.Style.STROKE);
        mDialPaint.setStrokeWidth(stroke);
        mDialPaint.setColor(color);

        mHandPaint.setAntiAlias(true);
        mHandPaint.setStyle(Paint.Style.STROKE);
        mHandPaint.setStrokeCap(Paint.Cap.ROUND);
        mHandPaint.setColor(color);

        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing itself makes the rectangle computed once, from the first layout; later
                // size changes don't move it.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The tap area is the dial, in the same coordinates the other clocks use.
                int marginTop = getStatusBarHeight(mContext);
                int marginLeft = mWorkspacePadding.left + mParentPaddingLeft;
                // The rectangle is the view centre shifted by the margins, reaching radius plus
                // half a stroke so the outer edge of the ring counts. Radius 100, stroke 4, width
                // 400, left margin 20 give left 118 and right 322.
                int left = getWidth() / 2 + marginLeft - mClockRadius - stroke / 2;
                int top = getHeight() / 2 + marginTop - mClockRadius - stroke / 2;
                int right = getWidth() / 2 + marginLeft + mClockRadius + stroke / 2;
                int bottom = getHeight() / 2 + marginTop + mClockRadius + stroke / 2;
                mRect = new Rect(left, top, right, bottom);
            }
        });
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children are drawn first, so the clock lands on top of them.
        super.dispatchDraw(canvas);
        if (mCalendar == null) {
            mCalendar = GregorianCalendar.getInstance();
        }
        final float cx = getWidth() / 2f;
        final float cy = getHeight() / 2f;

        // Shrinks the dial when the view is too low for it and its shadow.
        final int desiredHeight = (mClockRadius + mShadowHeight) * 2;
        // Radius 100 and shadow 10 ask for 220 px. At a height of 176 the face is scaled by 0.8
        // about the centre. A zero height skips scaling.
        final boolean scaled = desiredHeight > getHeight() && getHeight() > 0;
        if (scaled) {
            float scale = (float) getHeight() / desiredHeight;
            canvas.save();
            canvas.scale(scale, scale, cx, cy);
        }

        canvas.drawCircle(cx, cy, mClockRadius, mDialPaint);

        final float stroke = mDialPaint.getStrokeWidth();
        // Angles run clockwise from twelve o'clock, because x adds sin and y subtracts cos in
        // screen coordinates, where y grows downward. Marks at 12, 3, 6 and 9 (i % 3 == 0) start
        // further in, so they are longer.
        for (int i = 0; i < 12; i++) {
            double angle = Math.toRadians(i * 30);
            float outer = mClockRadius * 0.9f;
            float inner = mClockRadius * (i % 3 == 0 ? 0.75f : 0.82f);
            // Reset on every pass because drawHand leaves a wider stroke from the previous frame.
            mHandPaint.setStrokeWidth(stroke);
            canvas.drawLine(cx + (float) (inner * Math.sin(angle)), cy - (float) (inner * Math.cos(angle)),
                    cx + (float) (outer * Math.sin(angle)), cy - (float) (outer * Math.cos(angle)),
                    mHandPaint);
        }

        final int minutes = mCalendar.get(Calendar.MINUTE);
        // HOUR runs 0 to 11, and the minutes move the hour hand smoothly. At 3:30, hours is 3.5,
        // giving 105 degrees, while the minute hand is at 30 × 6 = 180 degrees.
        final float hours = mCalendar.get(Calendar.HOUR) + minutes / 60f;
        drawHand(canvas, cx, cy, hours * 30f, mClockRadius * 0.5f, stroke * 2);
        drawHand(canvas, cx, cy, minutes * 6f, mClockRadius * 0.75f, stroke * 1.5f);

        // The centre dot covers the hand joints. The style goes back to STROKE because the next
        // frame's ring and marks assume it.
        mHandPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, stroke * 2, mHandPaint);
        mHandPaint.setStyle(Paint.Style.STROKE);

        // Paired with the save above, which only happens when scaled.
        if (scaled) {
            canvas.restore();
        }
    }

    /**
     * degrees is measured clockwise from twelve o'clock; the hand runs from the centre outward by
     * length.
     */
    private void drawHand(Canvas canvas, float cx, float cy, float degrees, float length, float width) {
        double angle = Math.toRadians(degrees);
        mHandPaint.setStrokeWidth(width);
        canvas.drawLine(cx, cy, cx + (float) (length * Math.sin(angle)),
                cy - (float) (length * Math.cos(angle)), mHandPaint);
    }
}
