/*
 * Shows the time above the date in two child TextViews created in the constructor. onTimeChanged
 * sets their text, onMeasure measures each at its natural size, and onLayout stacks them with the
 * pair centred vertically. Each view's left edge comes from a resource offset minus workspace and
 * parent padding. A one-shot layout listener then records the union of both views in mRect,
 * shifted by the status bar height and the left padding.
 */
package net.ixlalor.h2launcher.internalwidget.clock;

import android.content.Context;
import android.graphics.Rect;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.Locale;

import net.ixlalor.h2launcher.R;

/**
 * Digital clock showing the time with the date below it.
 */
public class DigitalClockHorizontal extends ClockViewGroup {

    private static final String TAG = "DigitalClockHorizontal";

    protected TextView mTimeTV;
    protected TextView mDateTV;

    private int mPaddingTop;
    /**
     * Offsets are read from resources; onLayout subtracts the workspace and parent left padding
     * from them.
     */
    protected int mTimePaddingLeft;
    protected int mDatePaddingLeft;

    public DigitalClockHorizontal(Context context) {
        this(context, null);
    }

    public DigitalClockHorizontal(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initPadding and initLayout here are private, so a subclass defining methods with the same
     * names does not change what this constructor runs.
     */
    public DigitalClockHorizontal(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPadding();
        initLayout();

        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int marginTop = getStatusBarHeight(mContext);
                int marginLeft = mWorkspacePadding.left + mParentPaddingLeft;
                // The box takes its top from the time and its bottom from the date, which assumes
                // the time is laid out above the date; the right edge is the wider of the two.
                int left = marginLeft + mTimeTV.getLeft();
                int top = marginTop + mTimeTV.getTop();
                int right = marginLeft + Math.max(mTimeTV.getRight(), mDateTV.getRight());
                int bottom = marginTop + mDateTV.getBottom();
                mRect = new Rect(left, top, right, bottom);
            }
        });
    }

    private void initPadding() {
        mPaddingTop = getResources().getDimensionPixelSize(R.dimen.clock1_padding_top);
        mTimePaddingLeft = getResources().getDimensionPixelSize(R.dimen.clock1_time_padding_left);
        mDatePaddingLeft = getResources().getDimensionPixelSize(R.dimen.clock1_date_padding_left);
    }

    private void initLayout() {
        mTimeTV = new TextView(mContext);
        mTimeTV.setTextAppearance(R.style.Clock1TimeTextStyle);
        addView(mTimeTV);

        mDateTV = new TextView(mContext);
        mDateTV.setTextAppearance(R.style.Clock1DateTextStyle);
        addView(mDateTV);
    }

    @Override
    protected void onTimeChanged() {
        super.onTimeChanged();

        // Null checks skip the update if the views have not been created yet.
        if (mTimeTV != null) {
            if (DateFormat.is24HourFormat(mContext)) {
                mTimeTV.setText(DateFormat.format(DEFAULT_FORMAT_TIME_24, mCalendar));
            } else {
                mTimeTV.setText(DateFormat.format(DEFAULT_FORMAT_TIME_12, mCalendar));
            }
        }

        if (mDateTV != null) {
            String language = Locale.getDefault().getLanguage();
            // For Chinese, the box shows the month-day text, then the localised "day" string, then
            // the weekday, joined in that order; other languages get DEFAULT_FORMAT_DATE
            // upper-cased in the default locale.
            if (language.equals("zh")) {
                String month = DateFormat.format(FORMAT_MONTH_DAY_zh, mCalendar).toString();
                String week = DateFormat.format(FORMAT_WEEK_DAY_zh, mCalendar).toString();
                String day = mContext.getString(R.string.day);
                mDateTV.setText(month + day + week);
            } else {
                mDateTV.setText(DateFormat.format(DEFAULT_FORMAT_DATE, mCalendar).toString().toUpperCase());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // UNSPECIFIED with size 0 lets each TextView take its full text size, while this view's
        // own size comes from getDefaultSize.
        final int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        final int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        mTimeTV.measure(widthSpec, heightSpec);
        mDateTV.measure(widthSpec, heightSpec);

        setMeasuredDimension(
                getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec)
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Example: measured height 300, time 120 and date 40 leaves 180, and top is (180 - 40) / 2
        // = 70; the time covers 70 to 190 and the date 190 to 230, leaving 70 px above and below.
        int remainedHeight = getMeasuredHeight();
        remainedHeight -= mTimeTV != null ? mTimeTV.getMeasuredHeight() : 0;
        int top = (remainedHeight - (mDateTV != null ? mDateTV.getMeasuredHeight() : 0)) / 2;

        // Padding is subtracted because the resource offsets are relative to an outer edge, and
        // child coordinates start inside that padding.
        int timeLeft = mTimePaddingLeft - mWorkspacePadding.left - mParentPaddingLeft;
        int dateLeft = mDatePaddingLeft - mWorkspacePadding.left - mParentPaddingLeft;

        if (mTimeTV != null) {
            mTimeTV.layout(timeLeft, top, timeLeft + mTimeTV.getMeasuredWidth(), top + mTimeTV.getMeasuredHeight());
            top += mTimeTV.getMeasuredHeight();
        }

        if (mDateTV != null) {
            mDateTV.layout(dateLeft, top, dateLeft + mDateTV.getMeasuredWidth(), top + mDateTV.getMeasuredHeight());
            top += mDateTV.getMeasuredHeight();
        }
    }
}
