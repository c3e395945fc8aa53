package net.ixlalor.h2launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * A grid of cells. Its one child, the {@link ShortcutAndWidgetContainer}, holds the item views and
 * places them by their {@link LayoutParams}; the cell layout keeps which cells are taken.
 */
public class CellLayout extends ViewGroup {

    private int mCountX;
    private int mCountY;
    private int mCellWidth;
    private int mCellHeight;
    private int mFixedWidth = -1;
    private int mFixedHeight = -1;
    private boolean[][] mOccupied;
    private boolean mIsDeleted;
    /** Set for the workspace's custom-content screen: one view fills it, no cell is free. */
    private boolean mCustomContent;

    private final ShortcutAndWidgetContainer mShortcutsAndWidgets;

    public CellLayout(Context context) {
        this(context, null);
    }

    public CellLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CellLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        setClipToPadding(false);
        mShortcutsAndWidgets = new ShortcutAndWidgetContainer(context);
        addView(mShortcutsAndWidgets, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setGridSize(4, 4);
    }

    public void setGridSize(int countX, int countY) {
        mCountX = countX;
        mCountY = countY;
        boolean[][] old = mOccupied;
        mOccupied = new boolean[countX][countY];
        if (old != null) {
            for (int x = 0; x < Math.min(countX, old.length); x++) {
                for (int y = 0; y < Math.min(countY, old[x].length); y++) {
                    mOccupied[x][y] = old[x][y];
                }
            }
        }
        requestLayout();
    }

    public int getCountX() {
        return mCountX;
    }

    public int getCountY() {
        return mCountY;
    }

    void setCustomContent(boolean customContent) {
        mCustomContent = customContent;
    }

    public boolean isCustomContent() {
        return mCustomContent;
    }

    public ShortcutAndWidgetContainer getShortcutsAndWidgets() {
        return mShortcutsAndWidgets;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    void setDeleted(boolean deleted) {
        mIsDeleted = deleted;
    }

    /** A fixed size overrides the size the parent gives; width or height -1 drops it. */
    public void setFixedSize(int width, int height) {
        mFixedWidth = width;
        mFixedHeight = height;
    }

    /**
     * Turns the accessible way of moving items on or off: each item becomes focusable for
     * accessibility so it can be picked and put down without a drag.
     */
    public void enableAccessibleDrag(boolean enable, int dragType) {
        for (int i = 0; i < mShortcutsAndWidgets.getChildCount(); i++) {
            View child = mShortcutsAndWidgets.getChildAt(i);
            child.setImportantForAccessibility(enable ? IMPORTANT_FOR_ACCESSIBILITY_YES
                    : IMPORTANT_FOR_ACCESSIBILITY_AUTO);
        }
    }

    /** Adds an item view at the cells its params name; false if they lie outside the grid. */
    public boolean addViewToCellLayout(View child, int index, int childId, LayoutParams lp,
            boolean markCells) {
        if (!mCustomContent && (lp.cellX < 0 || lp.cellY < 0
                || lp.cellX + lp.cellHSpan > mCountX || lp.cellY + lp.cellVSpan > mCountY)) {
            return false;
        }
        if (childId != -1) {
            child.setId(childId);
        }
        mShortcutsAndWidgets.addView(child, index, lp);
        if (markCells) {
            markCells(lp, true);
        }
        return true;
    }

    private void markCells(LayoutParams lp, boolean occupied) {
        for (int x = lp.cellX; x < lp.cellX + lp.cellHSpan && x < mCountX; x++) {
            for (int y = lp.cellY; y < lp.cellY + lp.cellVSpan && y < mCountY; y++) {
                if (x >= 0 && y >= 0) {
                    mOccupied[x][y] = occupied;
                }
            }
        }
    }

    private void markCellsAsUnoccupiedForView(View child) {
        if (child != null && child.getLayoutParams() instanceof LayoutParams) {
            markCells((LayoutParams) child.getLayoutParams(), false);
        }
    }

    @Override
    public void removeView(View view) {
        if (view != null && view.getParent() == mShortcutsAndWidgets) {
            markCellsAsUnoccupiedForView(view);
            mShortcutsAndWidgets.removeView(view);
        } else {
            super.removeView(view);
        }
    }

    public void removeAllItemViews() {
        mShortcutsAndWidgets.removeAllViews();
        mOccupied = new boolean[mCountX][mCountY];
    }

    /** The item view whose cells cover (x, y), or null. */
    public View getChildAt(int x, int y) {
        return mShortcutsAndWidgets.getChildAt(x, y);
    }

    public boolean isOccupied(int x, int y) {
        if (x < 0 || y < 0 || x >= mCountX || y >= mCountY) {
            return true;
        }
        return mCustomContent || mOccupied[x][y];
    }

    /**
     * Finds the first free area of spanX by spanY cells, row by row from the top left, and writes
     * its top-left cell to cellXY. False if there is none.
     */
    public boolean findCellForSpan(int[] cellXY, int spanX, int spanY) {
        if (mCustomContent) {
            return false;
        }
        for (int y = 0; y + spanY <= mCountY; y++) {
            for (int x = 0; x + spanX <= mCountX; x++) {
                if (isAreaVacant(x, y, spanX, spanY)) {
                    if (cellXY != null) {
                        cellXY[0] = x;
                        cellXY[1] = y;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public boolean getVacantCell(int[] vacant, int spanX, int spanY) {
        return findCellForSpan(vacant, spanX, spanY);
    }

    private boolean isAreaVacant(int cellX, int cellY, int spanX, int spanY) {
        for (int x = cellX; x < cellX + spanX; x++) {
            for (int y = cellY; y < cellY + spanY; y++) {
                if (isOccupied(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (mFixedWidth > 0 && mFixedHeight > 0) {
            width = mFixedWidth;
            height = mFixedHeight;
        }
        int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int innerHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED && mFixedHeight <= 0) {
            // Inside a scroll view (an open folder): rows of the folder cell height.
            mCellWidth = mCountX > 0 ? innerWidth / mCountX : 0;
            mCellHeight = getResources().getDimensionPixelSize(R.dimen.folder_cell_height);
            innerHeight = mCellHeight * mCountY;
            height = innerHeight + getPaddingTop() + getPaddingBottom();
        } else {
            mCellWidth = mCountX > 0 ? innerWidth / mCountX : 0;
            mCellHeight = mCountY > 0 ? innerHeight / mCountY : 0;
        }
        mShortcutsAndWidgets.setCellDimensions(mCellWidth, mCellHeight);
        mShortcutsAndWidgets.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mShortcutsAndWidgets.layout(getPaddingLeft(), getPaddingTop(),
                getPaddingLeft() + mShortcutsAndWidgets.getMeasuredWidth(),
                getPaddingTop() + mShortcutsAndWidgets.getMeasuredHeight());
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    /** Where an item sits on the grid, and its pixel frame once measured. */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int cellX;
        public int cellY;
        public int cellHSpan = 1;
        public int cellVSpan = 1;
        /** Fills the whole layout instead of its cells (the quick page). */
        public boolean fillParent;
        int x;
        int y;

        public LayoutParams(int cellX, int cellY, int cellHSpan, int cellVSpan) {
            super(MATCH_PARENT, MATCH_PARENT);
            this.cellX = cellX;
            this.cellY = cellY;
            this.cellHSpan = cellHSpan;
            this.cellVSpan = cellVSpan;
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        void setup(int cellWidth, int cellHeight) {
            width = cellHSpan * cellWidth - leftMargin - rightMargin;
            height = cellVSpan * cellHeight - topMargin - bottomMargin;
            x = cellX * cellWidth + leftMargin;
            y = cellY * cellHeight + topMargin;
        }

        @Override
        public String toString() {
            return "(" + cellX + ", " + cellY + ")";
        }
    }
}
