/*
 * Draws a two-line digital clock with the hour above the minute and colors any hour digit that is
 * 1 in red. The constructor builds a red foreground span once and creates two text views in the
 * same style. onTimeChanged formats the hour and minute from the inherited calendar and applies
 * the span to the hour text. onMeasure sizes each view to its content, and onLayout centers the
 * pair with mLineSpacing between them. A one-shot global layout listener stores the pair's bounds
 * in the inherited mRect, offset by the status bar height and the left paddings.
 */
package net.ixlalor.h2launcher.internalwidget.clock;

import android.content.Context;
import android.graphics.Rect;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import net.ixlalor.h2launcher.R;

public class DigitalClockVerticalRedOne extends ClockViewGroup {
    private static final String TAG = "DigitalClockVerticalRedOne";

    private TextView mHourTV;
    private TextView mMinTV;

    private int mLineSpacing;

    private ForegroundColorSpan mForegroundColorSpan;

    public DigitalClockVerticalRedOne(Context context) {
        this(context, null);
    }

    public DigitalClockVerticalRedOne(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DigitalClockVerticalRedOne(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        int redColor = getResources().getColor(R.color.clock5_textcolor_red,null);
        // One span instance is created here and attached to each new SpannableString the hour text
        // receives.
        mForegroundColorSpan = new ForegroundColorSpan(redColor);

        initPadding();
        initLayout(context);

        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int marginTop = getStatusBarHeight(mContext);
                int marginLeft = mWorkspacePadding.left + mParentPaddingLeft;

                // The horizontal bounds come from the hour view alone and the bottom from the
                // minute view. The listener removes itself, so this runs for the first layout
                // only.
                int left = marginLeft + mHourTV.getLeft();
                int top = marginTop + mHourTV.getTop();
                int right = marginLeft + mHourTV.getRight();
                int bottom = marginTop + mMinTV.getBottom();

                mRect = new Rect(left, top, right, bottom);
            }
        });
    }

    private void initPadding() {
        mLineSpacing = getResources().getDimensionPixelSize(R.dimen.clock6_line_spacing);
    }

    /**
     * Init view.
     */
    private void initLayout(Context context) {
        // Hour textview.
        mHourTV = new TextView(mContext);
        mHourTV.setTextAppearance(R.style.Clock6TextStyle);
        addView(mHourTV);

        // Minute textview.
        mMinTV = new TextView(mContext);
        mMinTV.setTextAppearance(R.style.Clock6TextStyle);
        addView(mMinTV);
    }

    /**
     * Refresh clock time.
     */
    @Override
    protected void onTimeChanged() {
        super.onTimeChanged();

        if (mHourTV != null) {
            String time;
            if (DateFormat.is24HourFormat(mContext)) {
                time = DateFormat.format(DEFAULT_FORMAT_HOUR_24, mCalendar).toString();
            } else {
                time = DateFormat.format(DEFAULT_FORMAT_HOUR_12, mCalendar).toString();
            }
            // The formatted hour is parsed back to a number to test its digits. Character 0 is
            // treated as the tens digit and character 1 as the units digit.
            int hour = Integer.parseInt(time);
            boolean isTensDigitOne = (hour/10 == 1);
            boolean isUnitsDigitOne = (hour%10 == 1);

            // 11 colors both characters (0 to 2), 10 colors only the first (0 to 1), 21 and 01
            // color only the second (1 to 2), and 23 gets plain text.
            if (isTensDigitOne || isUnitsDigitOne) {
                int start = 0;
                int end = 0;
                if (isTensDigitOne && isUnitsDigitOne) {
                    start = 0;
                    end = 2;
                } else if (isTensDigitOne) {
                    start = 0;
                    end = 1;
                } else if (isUnitsDigitOne) {
                    start = 1;
                    end = 2;
                }
                SpannableString spannable = new SpannableString(time);
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps the color from spreading to text inserted at
                // either end of the range.
                spannable.setSpan(mForegroundColorSpan,start,end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mHourTV.setText(spannable);
            }else {
                mHourTV.setText(time);
            }
        }

        if (mMinTV != null) {
            mMinTV.setText(DateFormat.format(DEFAULT_FORMAT_MINUTE, mCalendar));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int paddingWidth = 0;
        final int paddingHeight = 0;

        // UNSPECIFIED with size 0 lets both text views wrap their own text, regardless of this
        // group's size.
        int widthSpec = MeasureSpec.makeMeasureSpec(paddingWidth, MeasureSpec.UNSPECIFIED);//XXX: JUST PERMIT CHILD SPEC TO WRAP_CONTENT
        int heightSpec = MeasureSpec.makeMeasureSpec(paddingHeight, MeasureSpec.UNSPECIFIED);
        mHourTV.measure(widthSpec, heightSpec);
        mMinTV.measure(widthSpec, heightSpec);

        // The group's own size comes from the parent's spec, not from the two children.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The leftover height is split above and below. For example, a height of 500 with spacing
        // 20 and two 200-high lines leaves 80, so the hour starts at 40 and the minute at 260.
        int paddingHeight = getMeasuredHeight() - mLineSpacing;
        int paddingWidth = getMeasuredWidth();

        paddingHeight -= (mHourTV != null) ? mHourTV.getMeasuredHeight() : 0;
        paddingHeight -= (mMinTV != null) ? mMinTV.getMeasuredHeight() : 0;
        paddingWidth -= (mHourTV != null) ? mHourTV.getMeasuredWidth() : 0;

        // Both views share the left edge centered on the hour width. With a width of 300 and an
        // hour of 180, left is 60, so the minute line is left-aligned with the hour rather than
        // centered on its own width.
        int left = paddingWidth / 2;
        int top = paddingHeight / 2;

        if (mHourTV != null) {
            mHourTV.layout(left, top,
                    left + mHourTV.getMeasuredWidth(),
                    top + mHourTV.getMeasuredHeight());
            top += mHourTV.getMeasuredHeight();
            // The gap between the lines is the same mLineSpacing that was taken out of the height
            // above.
            top += mLineSpacing;
        }
        if (mMinTV != null) {
            mMinTV.layout(left, top,
                    left + mMinTV.getMeasuredWidth(),
                    top + mMinTV.getMeasuredHeight());
        }
    }
}
