/*
 * Draws a horizontally centred row of dots, one per page. setPages stores the page count and the
 * active index, then invalidates so that onDraw repaints; the dot at the active index is fully
 * opaque and the others are drawn at alpha 96.
 */
package net.ixlalor.h2launcher;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, one per workspace page; the current page's dot is opaque.
 */
public class PageIndicator extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDotRadius;
    private final float mDotGap;
    private int mPageCount;
    private int mActivePage;

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDotRadius = getResources().getDimension(R.dimen.page_indicator_dot_radius);
        mDotGap = getResources().getDimension(R.dimen.page_indicator_dot_gap);
        mPaint.setColor(getResources().getColor(R.color.page_indicator_dot, null));
    }

    /** Pages left of page 0 (the quick page) give activePage -1: no dot is active. */
    public void setPages(int pageCount, int activePage) {
        mPageCount = pageCount;
        mActivePage = activePage;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With zero or one page there is nothing to show, so no dots are drawn.
        if (mPageCount <= 1) {
            return;
        }
        // Row width is every dot's diameter plus the gaps between them, e.g. 3 dots of radius 4
        // with gap 8 give 3*8 + 2*8 = 40; x starts at the first dot's centre so the row sits
        // centred.
        float width = mPageCount * mDotRadius * 2 + (mPageCount - 1) * mDotGap;
        float x = (getWidth() - width) / 2f + mDotRadius;
        float y = getHeight() / 2f;
        for (int i = 0; i < mPageCount; i++) {
            // An active page of -1, or any index past the last dot, matches no i, so every dot
            // stays dim.
            mPaint.setAlpha(i == mActivePage ? 255 : 96);
            canvas.drawCircle(x, y, mDotRadius, mPaint);
            x += mDotRadius * 2 + mDotGap;
        }
    }
}
