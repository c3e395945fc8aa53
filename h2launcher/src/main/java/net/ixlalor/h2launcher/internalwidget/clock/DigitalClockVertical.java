/*
 * Draws a vertical digital clock: an hour line, a thin grey divider, a minute line and a date
 * line, stacked top to bottom inside this view group. The constructor reads dimensions and builds
 * the four children. onTimeChanged fills their text from the inherited calendar, onMeasure sizes
 * each child to its own content, and onLayout stacks the children with equal space above and
 * below. After the first layout pass, a one-shot listener stores the bounds of the hour-to-date
 * block in the inherited mRect, shifted by the status bar height and the left paddings.
 */
package net.ixlalor.h2launcher.internalwidget.clock;

import android.content.Context;
import android.graphics.Rect;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import java.util.Locale;

import net.ixlalor.h2launcher.R;

public class DigitalClockVertical extends ClockViewGroup {
    private static final String TAG = "DigitalClockVertical";

    private TextView mHourTV;
    private TextView mMinTV;
    private TextView mDateTV;
    private View mDivider;

    private int mPaddingTop;
    private int mPaddingLeft;
    private int mDividerWidth;
    private int mDividerHeight;

    public DigitalClockVertical(Context context) {
        this(context, null);
    }

    public DigitalClockVertical(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DigitalClockVertical(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initPadding();
        initLayout(context);

        ViewTreeObserver vto = getViewTreeObserver();
        // The listener removes itself on its first call, so mRect is computed from the first
        // layout only and is not updated here by later layouts.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int marginTop = getStatusBarHeight(mContext);
                // Adds back the same left paddings that onLayout subtracts, so with mPaddingLeft
                // of 40 the rect's left edge comes out as 40 whatever those paddings are.
                int marginLeft = mWorkspacePadding.left + mParentPaddingLeft;

                int left = marginLeft + mHourTV.getLeft();
                int top = marginTop + mHourTV.getTop();
                // The right edge is the wider of the hour and date lines; the top comes from the
                // hour line and the bottom from the date line, the first and last children in the
                // stack.
                int right = marginLeft + Math.max(mHourTV.getRight(), mDateTV.getRight());
                int bottom = marginTop + mDateTV.getBottom();

                mRect = new Rect(left, top, right, bottom);
            }
        });
    }

    private void initPadding() {
        mPaddingTop = getResources().getDimensionPixelSize(R.dimen.clock2_padding_top);
        mPaddingLeft = getResources().getDimensionPixelSize(R.dimen.clock2_padding_left);
        mDividerWidth = getResources().getDimensionPixelSize(R.dimen.clock2_divider_width);
        mDividerHeight = getResources().getDimensionPixelSize(R.dimen.clock2_divider_height);
    }

    /**
     * Init view.
     */
    private void initLayout(Context context) {
        // Hour textview.
        mHourTV = new TextView(mContext);
        mHourTV.setTextAppearance(R.style.Clock2HourTextStyle);
        addView(mHourTV);

        // Minute textview.
        mMinTV = new TextView(mContext);
        mMinTV.setTextAppearance(R.style.Clock2MinuteTextStyle);
        addView(mMinTV);

        // Date textview.
        mDateTV = new TextView(mContext);
        mDateTV.setTextAppearance(R.style.Clock2DateTextStyle);
        addView(mDateTV);

        // Divider line.
        mDivider = new View(mContext);
        // The divider is fixed at 198 by 3 pixels in its layout params, and onMeasure reads this
        // back as an exact size.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(198, 3);
        mDivider.setLayoutParams(params);
        mDivider.setBackgroundColor(
                mContext.getResources().getColor(R.color.grey_A1000, null));
        addView(mDivider);
    }

    /**
     * Refresh clock time.
     */
    @Override
    protected void onTimeChanged() {
        // The superclass step runs before mCalendar is formatted below.
        super.onTimeChanged();

        // Each view is checked for null before use, so a call made while a view is still null
        // leaves that view untouched.
        if (mHourTV != null) {
            if (DateFormat.is24HourFormat(mContext)) {
                mHourTV.setText(DateFormat.format(DEFAULT_FORMAT_HOUR_24, mCalendar));
            } else {
                mHourTV.setText(DateFormat.format(DEFAULT_FORMAT_HOUR_12, mCalendar));
            }
        }

        if (mMinTV != null) {
            mMinTV.setText(DateFormat.format(DEFAULT_FORMAT_MINUTE, mCalendar));
        }
        if (mDateTV != null) {
            // For Chinese, the date is built from three parts joined without spaces: the month-day
            // text, the R.string.day suffix and the weekday. Every other language uses
            // DEFAULT_FORMAT_DATE in upper case, and toUpperCase follows the default locale.
            if (Locale.getDefault().getLanguage().equals("zh")){
                String date_month = DateFormat.format(FORMAT_MONTH_DAY_zh, mCalendar).toString();
                String week_day =  DateFormat.format(FORMAT_WEEK_DAY_zh, mCalendar).toString();
                String day = mContext.getString(R.string.day);
                mDateTV.setText(date_month + day + week_day);
            } else {
                mDateTV.setText(DateFormat.format(DEFAULT_FORMAT_DATE, mCalendar).toString().toUpperCase());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int paddingWidth = 0;
        final int paddingHeight = 0;

        // UNSPECIFIED with size 0 lets each text view take the natural size of its text, whatever
        // size this group is given.
        int widthSpec = MeasureSpec.makeMeasureSpec(paddingWidth, MeasureSpec.UNSPECIFIED);//XXX: JUST PERMIT CHILD SPEC TO WRAP_CONTENT
        int heightSpec = MeasureSpec.makeMeasureSpec(paddingHeight, MeasureSpec.UNSPECIFIED);
        mHourTV.measure(widthSpec, heightSpec);
        mMinTV.measure(widthSpec, heightSpec);
        mDateTV.measure(widthSpec, heightSpec);

        ViewGroup.LayoutParams params = mDivider.getLayoutParams();
        // The divider is measured at exactly its layout-params size.
        widthSpec = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
        heightSpec = MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY);
        mDivider.measure(widthSpec, heightSpec);

        // The group's own size comes from the parent's spec through getDefaultSize, not from its
        // children.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int totalHeight = getMeasuredHeight();

        int remainedHeight = totalHeight;
        remainedHeight -= (mHourTV != null) ? mHourTV.getMeasuredHeight() : 0;
        remainedHeight -= (mDivider != null) ? mDivider.getMeasuredHeight() : 0;
        remainedHeight -= (mMinTV != null) ? mMinTV.getMeasuredHeight() : 0;

        // Splits the leftover height equally above and below the stack. For example, a height of
        // 600 with hour 200, divider 3, minute 200 and date 50 leaves 197 - 50 = 147, so the stack
        // starts at 73.
        final int paddingHeight = (remainedHeight - ((mDateTV != null) ? mDateTV.getMeasuredHeight() : 0)) / 2;

        // mPaddingLeft is shifted back by the workspace and parent left paddings. Every child
        // shares this left edge, so the lines are left-aligned.
        int left = mPaddingLeft - mWorkspacePadding.left - mParentPaddingLeft;
        int top = paddingHeight;

        // top advances by each child's height, so the children sit directly under one another with
        // no gap.
        if (mHourTV != null) {
            mHourTV.layout(left, top,
                    left + mHourTV.getMeasuredWidth(),
                    top + mHourTV.getMeasuredHeight());
            top += mHourTV.getMeasuredHeight();
        }
        if (mDivider != null) {
            mDivider.layout(left, top,
                    left + mDivider.getMeasuredWidth(),
                    top + mDivider.getMeasuredHeight());
            top += mDivider.getMeasuredHeight();
        }
        if (mMinTV != null) {
            mMinTV.layout(left, top,
                    left + mMinTV.getMeasuredWidth(),
                    top + mMinTV.getMeasuredHeight());
            top += mMinTV.getMeasuredHeight();
        }
        if (mDateTV != null) {
            mDateTV.layout(left, top,
                    left + mDateTV.getMeasuredWidth(),
                    top + mDateTV.getMeasuredHeight());
            top += mDateTV.getMeasuredHeight();
        }
    }
}
