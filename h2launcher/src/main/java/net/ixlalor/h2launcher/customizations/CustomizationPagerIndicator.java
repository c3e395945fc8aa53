/*
 * Draws one dot per pager page and a solid dot that follows the pager's scroll position between
 * them. setViewPager attaches page and adapter listeners: scroll callbacks update position and
 * offset, adapter changes update the page count, which sets the measured width. onDraw centres the
 * row in the content area, mirrors it for right-to-left layouts, and draws nothing with fewer than
 * two pages.
 */
package net.ixlalor.h2launcher.customizations;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import net.ixlalor.h2launcher.R;

/**
 * A row of dots, one per page of a customization pager; the dot of the current page is drawn
 * solid, and the highlight glides between dots while the pages are dragged. With a single page
 * nothing is drawn.
 */
public class CustomizationPagerIndicator extends View {

    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mActivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDotRadius;
    private final float mDotSpacing;

    private ViewPager mViewPager;
    private int mPageCount;
    private int mPosition;
    private float mPositionOffset;
    /**
     * Tracked so onPageSelected can tell a drag or settle from an idle jump.
     */
    private int mScrollState = ViewPager.SCROLL_STATE_IDLE;

    private final ViewPager.OnPageChangeListener mPageChangeListener =
            new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int offsetPixels) {
                    mPosition = position;
                    mPositionOffset = positionOffset;
                    invalidate();
                }

                @Override
                public void onPageSelected(int position) {
                    // While scrolling, onPageScrolled already moves the highlight smoothly; only a
                    // selection made while idle jumps it straight to the page.
                    if (mScrollState != ViewPager.SCROLL_STATE_IDLE) {
                        return;
                    }
                    mPosition = position;
                    mPositionOffset = 0;
                    invalidate();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    mScrollState = state;
                }
            };

    private final ViewPager.OnAdapterChangeListener mAdapterChangeListener =
            new ViewPager.OnAdapterChangeListener() {
                @Override
                public void onAdapterChanged(@NonNull ViewPager viewPager,
                        @Nullable PagerAdapter oldAdapter, @Nullable PagerAdapter newAdapter) {
                    updatePageCount();
                }
            };

    public CustomizationPagerIndicator(Context context) {
        this(context, null);
    }

    public CustomizationPagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomizationPagerIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDotRadius = getResources().getDimension(R.dimen.customization_pager_indicator_dot_size) / 2f;
        mDotSpacing = getResources().getDimension(R.dimen.customization_pager_indicator_dot_spacing);
        int color = context.getColor(R.color.customization_pager_indicator_color);
        mActivePaint.setColor(color);
        mDotPaint.setColor(color);
        // The other pages' dots are fainter.
        mDotPaint.setAlpha(Math.round(mDotPaint.getAlpha() * 0.3f));
    }

    public void setViewPager(ViewPager viewPager) {
        // Detaching from the old pager stops it updating this view; passing null leaves the
        // indicator with zero pages.
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(mPageChangeListener);
            mViewPager.removeOnAdapterChangeListener(mAdapterChangeListener);
        }
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(mPageChangeListener);
            viewPager.addOnAdapterChangeListener(mAdapterChangeListener);
            mPosition = viewPager.getCurrentItem();
        }
        // Reset so a half-finished drag on the old pager does not shift the highlight.
        mPositionOffset = 0;
        updatePageCount();
    }

    private void updatePageCount() {
        PagerAdapter adapter = mViewPager != null ? mViewPager.getAdapter() : null;
        int count = adapter != null ? adapter.getCount() : 0;
        // Layout is requested only when the count changes, because only the width depends on it; a
        // redraw is always requested.
        if (count != mPageCount) {
            mPageCount = count;
            requestLayout();
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = Math.max(mPageCount, 0);
        // Width fits count dots and the gaps between them: 3 dots of radius 4 with spacing 8 need
        // 24 + 16 = 40 pixels plus padding.
        int width = (int) Math.ceil(count * mDotRadius * 2 + Math.max(0, count - 1) * mDotSpacing)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(mDotRadius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPageCount <= 1) {
            return;
        }
        float step = mDotRadius * 2 + mDotSpacing;
        float rowWidth = mPageCount * mDotRadius * 2 + (mPageCount - 1) * mDotSpacing;
        // Centres the row in the content area and adds one radius so startX is the first dot's
        // centre.
        float startX = getPaddingLeft()
                + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f + mDotRadius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        for (int i = 0; i < mPageCount; i++) {
            int slot = rtl ? mPageCount - 1 - i : i;
            canvas.drawCircle(startX + slot * step, cy, mDotRadius, mDotPaint);
        }
        // Position plus offset gives a fractional slot: page 1 with offset 0.25 puts the highlight
        // a quarter step past dot 1. min keeps it from passing the last dot.
        float activeSlot = Math.min(mPosition + mPositionOffset, mPageCount - 1);
        if (rtl) {
            // In right-to-left layouts the slots are mirrored, so page 0 is the rightmost dot.
            activeSlot = mPageCount - 1 - activeSlot;
        }
        canvas.drawCircle(startX + activeSlot * step, cy, mDotRadius, mActivePaint);
    }
}
