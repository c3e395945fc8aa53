/*
 * Lays out item views on a cell grid. setCellDimensions stores the cell size. onMeasure gives each
 * visible child the pixel rectangle from its CellLayout.LayoutParams, or the whole container when
 * fillParent is set, and measures the child exactly to it. onLayout then places each child at the
 * x, y, width and height stored in those params. Children are not clipped to the container's
 * bounds or padding. Params of any other type are converted to CellLayout.LayoutParams, which
 * measure and layout cast to.
 */
package net.ixlalor.h2launcher;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holds the item views of one {@link CellLayout} and lays each out on the cells its
 * {@link CellLayout.LayoutParams} name.
 */
public class ShortcutAndWidgetContainer extends ViewGroup {

    private int mCellWidth;
    private int mCellHeight;

    public ShortcutAndWidgetContainer(Context context) {
        super(context);
        setClipChildren(false);
        setClipToPadding(false);
    }

    /**
     * Must be called before a measure pass, since measureItem hands these values to lp.setup for
     * every item that does not fill its parent.
     */
    public void setCellDimensions(int cellWidth, int cellHeight) {
        mCellWidth = cellWidth;
        mCellHeight = cellHeight;
    }

    /** The child whose cells cover (x, y), or null. */
    public View getChildAt(int x, int y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!(child.getLayoutParams() instanceof CellLayout.LayoutParams)) {
                continue;
            }
            CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
            // Spans are half-open: an item at cellX 1 with cellHSpan 2 covers columns 1 and 2 but
            // not 3. If items overlap, the first matching child in child order wins.
            if (lp.cellX <= x && x < lp.cellX + lp.cellHSpan
                    && lp.cellY <= y && y < lp.cellY + lp.cellVSpan) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureItem(child, width, height);
            }
        }
    }

    private void measureItem(View child, int width, int height) {
        CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
        if (lp.fillParent) {
            lp.x = 0;
            lp.y = 0;
            lp.width = width;
            lp.height = height;
        } else {
            // The x, y, width and height that onLayout reads come from this call with the current
            // cell size.
            lp.setup(mCellWidth, mCellHeight);
        }
        // Negative sizes are clamped to 0, because an EXACTLY spec needs a non-negative size.
        child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, lp.width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, lp.height), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                CellLayout.LayoutParams lp = (CellLayout.LayoutParams) child.getLayoutParams();
                child.layout(lp.x, lp.y, lp.x + lp.width, lp.y + lp.height);
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof CellLayout.LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new CellLayout.LayoutParams(p);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        // Items show their pressed state at once instead of waiting out the scroll-detection
        // delay.
        return false;
    }
}
