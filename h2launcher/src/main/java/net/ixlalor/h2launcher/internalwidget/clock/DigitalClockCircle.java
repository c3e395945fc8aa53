/*
 * Draws the clock straight onto the canvas as three parts: a stroked ring, a filled dot on the
 * ring placed by the current minute with the minute number inside it, and the hour in the center
 * with the weekday above it and AM/PM below it. setupDigits formats every string from mCalendar
 * and measures its text bounds. onTimeChanged calls it, and dispatchDraw calls it too if any
 * string is still null. dispatchDraw uses the measured heights to centre text and shrinks the
 * whole drawing when the view is too short. A one-shot layout listener stores the ring's bounding
 * box in mRect, offset by the status bar and padding.
 */
package net.ixlalor.h2launcher.internalwidget.clock;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import java.util.Calendar;
import java.util.GregorianCalendar;

import net.ixlalor.h2launcher.R;

/**
 * Digital clock drawn as a dial ring, with the minute shown as a dot on the ring
 * and the hour, weekday and AM/PM in the center.
 */
public class DigitalClockCircle extends ClockViewGroup {

    /**
     * All four are null until setupDigits first runs, and dispatchDraw checks for that before
     * drawing.
     */
    private String mHourString;
    private String mMinuteString;
    private String mWeekString;
    private String mAMPMString;

    private final Paint mDialPaint = new Paint();
    private final Paint mHourPaint = new Paint();
    private final Paint mMinPaint = new Paint();
    private final Paint mWeekPaint = new Paint();
    private final Paint mAMPMPaint = new Paint();

    // rect
    private final Rect mHourRect = new Rect();
    /**
     * Bounds are filled by getTextBounds in setupDigits; half the height of mMinRect and mHourRect
     * moves a baseline down so the text sits roughly centred on its anchor point.
     */
    private final Rect mMinRect = new Rect();
    private final Rect mWeekRect = new Rect();
    private final Rect mAMPMRect = new Rect();

    /**
     * Minute of the hour, 0 to 59, copied from mCalendar; it alone sets the dot's angle on the
     * ring.
     */
    protected int mMinutes;

    /**
     * Pixel sizes from dimension resources; together they set the height that dispatchDraw needs
     * before it scales down.
     */
    private final int mClockRadius;
    private final int mClockMinRadius;
    private final int mShadowHeight;

    /**
     * DateFormat patterns: "E" gives the short weekday name and "a" the AM/PM marker; both are
     * upper-cased after formatting.
     */
    protected static final CharSequence DEFAULT_FORMAT_WEEK = "E";
    protected static final CharSequence DEFAULT_FORMAT_AMPM = "a";

    public DigitalClockCircle(Context context) {
        this(context, null);
    }

    public DigitalClockCircle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DigitalClockCircle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        Resources r = mContext.getResources();

        mClockRadius = r.getDimensionPixelSize(R.dimen.clock_radius);
        mClockMinRadius = r.getDimensionPixelSize(R.dimen.clock5_min_radius);
        // Shadow allowance is the blur's vertical offset plus its size, counted once above and
        // once below in dispatchDraw.
        mShadowHeight = r.getDimensionPixelSize(R.dimen.clock_blur_y_offset) + r.getDimensionPixelSize(R.dimen.clock_blur_size);

        // The stroke width is also captured by the layout listener, because a stroke is centred on
        // the circle's outline and sticks out by half its width.
        final int stroke = r.getDimensionPixelSize(R.dimen.clock_dial_width);

        final Typeface tf_roboto_regular = Typeface.create("sans-serif", Typeface.NORMAL);
        final Typeface tf_roboto_light = Typeface.create("sans-serif-light", Typeface.NORMAL);

        mDialPaint.setAntiAlias(true);
        mDialPaint.setStyle(Paint.Style.STROKE);
        mDialPaint.setStrokeWidth(stroke);
        mDialPaint.setColor(context.getResources().getColor(R.color.grey_A1000, null));

        mHourPaint.setAntiAlias(true);
        mHourPaint.setTextAlign(Paint.Align.CENTER);
        mHourPaint.setColor(r.getColor(R.color.grey_A1000, null));
        mHourPaint.setTextSize(r.getDimensionPixelSize(R.dimen.clock5_hour_text_size));
        mHourPaint.setTypeface(tf_roboto_regular);

        mMinPaint.setAntiAlias(true);
        mMinPaint.setTextAlign(Paint.Align.CENTER);
        // The minute text uses grey_1000, while the dot it is drawn on is filled with mHourPaint's
        // grey_A1000.
        mMinPaint.setColor(r.getColor(R.color.grey_1000, null));
        mMinPaint.setTextSize(r.getDimensionPixelSize(R.dimen.clock5_min_text_size));
        mMinPaint.setTypeface(tf_roboto_light);

        mWeekPaint.setAntiAlias(true);
        mWeekPaint.setTextAlign(Paint.Align.CENTER);
        mWeekPaint.setColor(r.getColor(R.color.grey_A1000, null));
        mWeekPaint.setTextSize(r.getDimensionPixelSize(R.dimen.clock5_week_text_size));
        mWeekPaint.setTypeface(tf_roboto_regular);

        mAMPMPaint.setAntiAlias(true);
        mAMPMPaint.setTextAlign(Paint.Align.CENTER);
        mAMPMPaint.setColor(r.getColor(R.color.grey_A1000, null));
        mAMPMPaint.setTextSize(r.getDimensionPixelSize(R.dimen.clock5_ampm_text_size));
        mAMPMPaint.setTypeface(tf_roboto_regular);

        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener makes it run only at the first layout, so later size
                // changes leave mRect as it was.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int marginTop = getStatusBarHeight(mContext);
                int marginLeft = mWorkspacePadding.left + mParentPaddingLeft;
                // Example: width and height 400, radius 100, stroke 4, marginLeft 20, status bar
                // 50 gives left 118, right 322, top 148, bottom 352, a 204 px square equal to the
                // diameter plus the stroke.
                int left = getWidth() / 2 + marginLeft - mClockRadius - stroke / 2;
                int top = getHeight() / 2 + marginTop - mClockRadius - stroke / 2;
                int right = getWidth() / 2 + marginLeft + mClockRadius + stroke / 2;
                int bottom = getHeight() / 2 + marginTop + mClockRadius + stroke / 2;
                mRect = new Rect(left, top, right, bottom);
            }
        });
    }

    @Override
    protected void onTimeChanged() {
        super.onTimeChanged();

        setupDigits();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Covers a draw that comes before any onTimeChanged call.
        if (mMinuteString == null || mHourString == null || mWeekString == null || mAMPMString == null) {
            setupDigits();
        }

        boolean scaled = false;
        // The ring plus the minute dot's radius plus the shadow, on both sides. Example: radius
        // 100, dot 20, shadow 10 gives 260; at a height of 200 the scale is about 0.77, taken
        // about the centre. Taller views are never enlarged.
        final int desiredHeight = (mClockRadius + mClockMinRadius + mShadowHeight) * 2;

        final int h = getHeight();
        if (desiredHeight > getHeight()) {
            scaled = true;
            float scale = (float)h / desiredHeight;

            // The save is matched by the restore at the end, and only when scaled is true.
            canvas.save();
            canvas.scale(scale, scale, getWidth() / 2, getHeight() / 2);
        }

        // draw dial ring
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, mClockRadius, mDialPaint);

        // draw min dot
        final Double theta = Math.toRadians((float)mMinutes / 60 * 360 - 90);
        // Angle in degrees is minutes / 60 * 360 - 90, so minute 0 lands at the top; because
        // canvas y grows downward, minute 15 gives 0 degrees (right) and minute 30 gives 90
        // degrees (bottom), going clockwise.
        final float coordX = (float) (getWidth() / 2 + mClockRadius * Math.cos(theta));
        final float coordY = (float) (getHeight() / 2 + mClockRadius * Math.sin(theta));
        // The dot is filled with mHourPaint, which has the default fill style and the hour's
        // colour.
        canvas.drawCircle(coordX, coordY, mClockMinRadius, mHourPaint);

        // draw min text
        canvas.drawText(mMinuteString, coordX, coordY + mMinRect.height() / 2, mMinPaint);

        // draw hour text
        final int hourX = getWidth()/ 2;
        // The baseline is the centre plus half the text-bounds height, which places the hour's
        // glyphs about the view's centre.
        final int hourY = getHeight() / 2 + mHourRect.height() / 2;
        canvas.drawText(mHourString, hourX, hourY, mHourPaint);

        // draw week text
        final int weekY = hourY - (0 - mHourPaint.getFontMetricsInt().ascent) - mWeekPaint.getFontMetricsInt().descent;
        // weekY lifts the weekday above the hour by the hour's ascent plus the weekday's descent,
        // so the weekday's lowest point meets the top of the hour's font.
        canvas.drawText(mWeekString, hourX, weekY, mWeekPaint);

        // draw ampm text
        final int ampmY = hourY + mHourPaint.getFontMetricsInt().descent + (0 - mAMPMPaint.getFontMetricsInt().ascent);
        // ampmY drops below the hour by the hour's descent plus the AM/PM ascent, so the two fonts
        // touch without overlapping.
        canvas.drawText(mAMPMString, hourX, ampmY, mAMPMPaint);

        if (scaled) {
            canvas.restore();
        }
    }

    /**
     * Empty because everything is drawn in dispatchDraw and no child views are placed.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    /**
     * Creates the calendar if none exists yet. It chooses the 24-hour or 12-hour hour pattern from
     * the system setting, formats the minute, weekday and AM/PM, upper-cases the last two with the
     * default locale, then measures all four for dispatchDraw.
     */
    private void setupDigits() {
        if (mCalendar == null) {
            mCalendar = GregorianCalendar.getInstance();
        }
        mMinutes = mCalendar.get(Calendar.MINUTE);

        if (DateFormat.is24HourFormat(mContext)) {
            mHourString = DateFormat.format(DEFAULT_FORMAT_HOUR_24, mCalendar).toString();
        } else {
            mHourString = DateFormat.format(DEFAULT_FORMAT_HOUR_12, mCalendar).toString();
        }
        mMinuteString = DateFormat.format(DEFAULT_FORMAT_MINUTE, mCalendar).toString();

        mWeekString = DateFormat.format(DEFAULT_FORMAT_WEEK, mCalendar).toString().toUpperCase();
        mAMPMString = DateFormat.format(DEFAULT_FORMAT_AMPM, mCalendar).toString().toUpperCase();

        mHourPaint.getTextBounds(mHourString, 0, mHourString.length(), mHourRect);
        mMinPaint.getTextBounds(mMinuteString, 0, mMinuteString.length(), mMinRect);
        mWeekPaint.getTextBounds(mWeekString, 0, mWeekString.length(), mWeekRect);
        mAMPMPaint.getTextBounds(mAMPMString, 0, mAMPMString.length(), mAMPMRect);
    }
}
