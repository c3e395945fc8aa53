/*
 * Keeps the parent's two TextViews and measuring but restyles them, and stacks them upward from a
 * bottom line: the date sits at the bottom and the time goes above it. Both take the time's left
 * offset so their edges line up. The layout listener records the same union box in mRect as the
 * parent does.
 */
package net.ixlalor.h2launcher.internalwidget.clock;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import net.ixlalor.h2launcher.R;

/**
 * Smaller variant of the horizontal digital clock, laid out from the bottom edge.
 */
public class DigitalClockHorizontalSmall extends DigitalClockHorizontal {

    /**
     * Distance kept between the bottom line and this view's measured bottom, read from a resource.
     */
    private int mPaddingBottom;

    public DigitalClockHorizontalSmall(Context context) {
        this(context, null);
    }

    public DigitalClockHorizontalSmall(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The parent constructor has already created the views and registered its own listener; this
     * one adds a second listener that computes the same box after this class's layout.
     */
    public DigitalClockHorizontalSmall(Context context, AttributeSet attrs, int defStyle) {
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
                int left = marginLeft + mTimeTV.getLeft();
                int top = marginTop + mTimeTV.getTop();
                int right = marginLeft + Math.max(mTimeTV.getRight(), mDateTV.getRight());
                int bottom = marginTop + mDateTV.getBottom();
                mRect = new Rect(left, top, right, bottom);
            }
        });
    }

    private void initPadding() {
        mPaddingBottom = mPaddingBottom = getResources().getDimensionPixelSize(R.dimen.clock4_padding_bottom);
    }

    private void initLayout() {
        // Restyling works only because the parent constructor has already created both views.
        mTimeTV.setTextAppearance(R.style.Clock4TimeTextStyle);
        mDateTV.setTextAppearance(R.style.Clock4DateTextStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int remainedHeight = getMeasuredHeight();
        remainedHeight -= mTimeTV != null ? mTimeTV.getMeasuredHeight() : 0;
        remainedHeight -= mDateTV != null ? mDateTV.getMeasuredHeight() : 0;

        // Example: measured height 300, mParentPaddingBottom 16, mPaddingBottom 40 gives bottom
        // 276; a 40 px date covers 236 to 276 and a 120 px time covers 116 to 236.
        int bottom = getMeasuredHeight() + mParentPaddingBottom - mPaddingBottom;
        // The date also uses mTimePaddingLeft, so both left edges line up.
        int left = mTimePaddingLeft - mWorkspacePadding.left - mParentPaddingLeft;

        if (mDateTV != null) {
            mDateTV.layout(left, bottom - mDateTV.getMeasuredHeight(), left + mDateTV.getMeasuredWidth(), bottom);
            bottom -= mDateTV.getMeasuredHeight();
        }

        if (mTimeTV != null) {
            mTimeTV.layout(left, bottom - mTimeTV.getMeasuredHeight(), left + mTimeTV.getMeasuredWidth(), bottom);
            bottom -= mTimeTV.getMeasuredHeight();
        }
    }
}
