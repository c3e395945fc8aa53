/*
 * Lays children out in a grid of equal fixed-size cells, left to right, starting a new row when
 * wrapping is on and the next cell would pass the right edge. onMeasure stretches the left padding
 * and column gap so the configured columns fill the width, measures each child, sizes the view
 * from the row count and stores that count. onLayout then repeats the same walk to place the
 * children. The height helpers read the stored count and the measured height, so they are
 * meaningful only after a measure pass.
 */
package net.ixlalor.h2launcher.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import net.ixlalor.h2launcher.R;

public class OneplusFlowLayout extends ViewGroup {
    private int mColumnCount;
    private int mChildrenWidth;
    private int mChildrenHeight;
    private int mHorizontalSpacing;
    private int mVerticalSpacing;
    private boolean mWrap;
    /**
     * Row count from the last onMeasure, and 0 before the first one.
     */
    private int mRowCount;
    private int mPaddingLeft;

    /**
     * Left padding and column gap after scaling in onMeasure; onLayout uses these, not the raw
     * values.
     */
    private int mScaledPaddingLeft;
    private int mScaledHorizontalSpacing;

    public OneplusFlowLayout(Context context) {
        this(context, null);
    }

    public OneplusFlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OneplusFlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public OneplusFlowLayout(Context context, AttributeSet attrs, int defStyleAttr, int
            defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable
                .OneplusFlowLayout, defStyleAttr, defStyleRes);
        int attrCount = typedArray.getIndexCount();
        for (int i = 0; i < attrCount; i++) {
            int attr = typedArray.getIndex(i);
            // Indices into R.styleable.OneplusFlowLayout
            switch (attr) {
                // Only attributes that are actually set are visited, so an unset one keeps its
                // Java default of 0 or false; mColumnCount is 0, not 1, when its attribute is
                // absent.
                case 0:
                    mChildrenWidth = typedArray.getDimensionPixelSize(attr, 0);
                    break;
                case 1:
                    mChildrenHeight = typedArray.getDimensionPixelSize(attr, 0);
                    break;
                case 2:
                    mVerticalSpacing = typedArray.getDimensionPixelSize(attr, 0);
                    break;
                case 3:
                    mHorizontalSpacing = typedArray.getDimensionPixelSize(attr, 0);
                    break;
                case 4:
                    mPaddingLeft = typedArray.getDimensionPixelSize(attr, 0);
                    break;
                case 5:
                    mColumnCount = typedArray.getInt(attr, 1);
                    break;
                case 6:
                    mWrap = typedArray.getBoolean(attr, false);
                    break;
            }
        }
        typedArray.recycle();
    }

    /**
     * Only this setter requests a layout; the size, spacing and column setters just store values
     * that take effect at the next measure pass.
     */
    public void setWrap(boolean wrap) {
        if (wrap != mWrap) {
            mWrap = wrap;
            requestLayout();
        }
    }

    public void setChildrenSize(int width, int height) {
        mChildrenWidth = width;
        mChildrenHeight = height;
    }

    public void setHorizontalSpacing(int horizontalSpacing) {
        mHorizontalSpacing = horizontalSpacing;
    }

    public void setVerticalSpacing(int verticalSpacing) {
        mVerticalSpacing = verticalSpacing;
    }

    public void setColumnCount(int columnCount) {
        mColumnCount = columnCount;
    }

    /**
     * Counts down from the stored row count and returns the largest count whose full height fits
     * the measured height. Example: padding 10+10, cell 100, gap 20, measured 250: three rows need
     * 360 and two need 240, so it returns 2. It returns 1 only before any measure or when even the
     * padding does not fit.
     */
    public int getRowCount() {
        int measuredHeight = getMeasuredHeight();
        int heightWithoutPadding = getPaddingTop() + getPaddingBottom();
        if (mRowCount > 0) {
            for (int rowCount = mRowCount; rowCount >= 0; rowCount--) {
                int height = heightWithoutPadding + mChildrenHeight * rowCount +
                        (rowCount - 1 >= 0 ? rowCount - 1 : 0) * mVerticalSpacing;
                if (measuredHeight >= height) {
                    return rowCount;
                }
            }
        }

        return 1;
    }

    public int getMinHeight() {
        return getPaddingTop() + mChildrenHeight + getPaddingBottom();
    }

    public int getMaxHeight() {
        int height = getPaddingTop() +
                mRowCount * mChildrenHeight + (mRowCount - 1) * mVerticalSpacing +
                getPaddingBottom();
        return height;
    }

    /**
     * Uses the same countdown as getRowCount but returns the height, snapped down to a whole
     * number of rows, so 250 becomes 240 in that example; if nothing fits, the measured height is
     * returned unchanged.
     */
    public int getStandardHeight() {
        int measuredHeight = getMeasuredHeight();
        int heightWithoutPadding = getPaddingTop() + getPaddingBottom();
        if (mRowCount > 0) {
            for (int rowCount = mRowCount; rowCount >= 0; rowCount--) {
                int standardHeight = heightWithoutPadding + mChildrenHeight * rowCount +
                        (rowCount - 1 >= 0 ? rowCount - 1 : 0) * mVerticalSpacing;
                if (measuredHeight >= standardHeight) {
                    measuredHeight = standardHeight;
                    break;
                }
            }
        }

        return measuredHeight;
    }

    public int getHeightForSize(int size) {
        return getPaddingTop() + mChildrenHeight * size + mVerticalSpacing * (size - 1) +
                getPaddingBottom();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs first so getMeasuredWidth already holds the spec width for the spare-width
        // calculation; the final size is set again below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        assert MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;

        int count = getChildCount();
        //计算左右padding以及间距，为了好看，需要增加间距进行自适应调整，计算缩放比例
        int diff = getMeasuredWidth() - mColumnCount * mChildrenWidth;
        int totalLandingSpacing = mPaddingLeft * 2 + (mColumnCount - 1) * mHorizontalSpacing;
        // The spare width is shared by both side paddings and the gaps in their configured ratio.
        // Example: width 1080 with 4 columns of 200 leaves 280; padding 20 and gap 20 total 100,
        // so the scale is 2.8 and padding and gaps become 56 each, and 2*56+3*56 fills the 280.
        float scale = 1f * diff / totalLandingSpacing;
        mScaledPaddingLeft = Math.round(mPaddingLeft * scale);
        mScaledHorizontalSpacing = Math.round(mHorizontalSpacing * scale);

        // In EXACTLY mode this size is the final height.
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int x = mScaledPaddingLeft;
        int y = getPaddingTop();
        int row = 0;
        int widthSpec = MeasureSpec.makeMeasureSpec(mChildrenWidth, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(mChildrenHeight, MeasureSpec
                .UNSPECIFIED);

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            child.measure(widthSpec, heightSpec);

            // The cell's right edge is compared with the full width, so no right padding is
            // reserved; without wrap every child stays on row 0.
            if (mWrap && x + mChildrenWidth > getMeasuredWidth()) {
                x = mScaledPaddingLeft;
                y += mChildrenHeight + mVerticalSpacing;
                row++;
            }

            x += mChildrenWidth + mScaledHorizontalSpacing;
        }

        int rowCount = row + 1;

        // y now covers the top padding, every row but the last, and the bottom padding, so one
        // more cell height gives the content height: two rows with padding 10+10, cell 100 and gap
        // 20 give 10+120+10+100 = 240.
        y += getPaddingBottom();

        // UNSPECIFIED takes the content height, AT_MOST takes it only when it is below the limit,
        // and EXACTLY keeps the spec size.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            heightSize = y + mChildrenHeight;
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            if (y + mChildrenHeight < heightSize) {
                heightSize = y + mChildrenHeight;
            }
        }

        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(),
                widthMeasureSpec), heightSize);

        mRowCount = rowCount;

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();

        int width = r - l;

        int x = mScaledPaddingLeft;
        int y = getPaddingTop();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            // This is the same wrap test as in onMeasure, so children land on the rows that were
            // counted there.
            if (mWrap && x + mChildrenWidth > width) {
                x = mScaledPaddingLeft;
                y += mChildrenHeight + mVerticalSpacing;
            }

            // Each child fills one fixed cell whatever size it measured itself to be.
            child.layout(x, y, x + mChildrenWidth, y
                    + mChildrenHeight);

            x += mChildrenWidth + mScaledHorizontalSpacing;
        }
    }
}
