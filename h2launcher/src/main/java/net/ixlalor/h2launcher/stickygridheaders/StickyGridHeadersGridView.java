package net.ixlalor.h2launcher.stickygridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A GridView whose items come in sections, each under a header that spans the full width. Given a
 * {@link StickyGridHeadersBaseAdapter}, each section starts on a new row: a header row (the header
 * takes the row's first cell, which has the header's height; the grid draws the header across the
 * whole width over that row), then the section's items, with empty cells filling the last row.
 * With sticky headers on, the header of the section at the top stays pinned at the top of the grid
 * until the next header pushes it away.
 */
public class StickyGridHeadersGridView extends GridView {

    private boolean mAreHeadersSticky = true;
    private SectionedAdapter mSectionedAdapter;
    private int mLastNumColumns = -1;

    public StickyGridHeadersGridView(Context context) {
        super(context);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyGridHeadersGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAreHeadersSticky(boolean useStickyHeaders) {
        if (mAreHeadersSticky != useStickyHeaders) {
            mAreHeadersSticky = useStickyHeaders;
            invalidate();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mSectionedAdapter != null) {
            mSectionedAdapter.detach();
            mSectionedAdapter = null;
        }
        if (adapter instanceof StickyGridHeadersBaseAdapter) {
            mSectionedAdapter = new SectionedAdapter((StickyGridHeadersBaseAdapter) adapter);
            mSectionedAdapter.setNumColumns(currentNumColumns());
            super.setAdapter(mSectionedAdapter);
        } else {
            super.setAdapter(adapter);
        }
    }

    private int currentNumColumns() {
        int columns = getNumColumns();
        // Before the first measure an auto-fit grid does not know its columns yet.
        return columns > 0 ? columns : 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int columns = currentNumColumns();
        if (mSectionedAdapter != null && columns != mLastNumColumns) {
            // The cell layout of the sections depends on the column count: rebuild, then measure
            // again with the new cells.
            mLastNumColumns = columns;
            mSectionedAdapter.setNumColumns(columns);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private int getHeaderWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    /** Lays out a header at the given width; returns its height. */
    private int measureHeader(View header, int width) {
        ViewGroup.LayoutParams lp = header.getLayoutParams();
        int heightSpec;
        if (lp != null && lp.height > 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        header.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY),
                heightSpec);
        header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        return header.getMeasuredHeight();
    }

    private void drawHeader(Canvas canvas, View header, int top) {
        int save = canvas.save();
        canvas.clipRect(getPaddingLeft(), Math.max(top, 0), getWidth() - getPaddingRight(),
                top + header.getHeight());
        canvas.translate(getPaddingLeft(), top);
        header.draw(canvas);
        canvas.restoreToCount(save);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mSectionedAdapter == null) {
            return;
        }
        int width = getHeaderWidth();
        int first = getFirstVisiblePosition();
        int childCount = getChildCount();

        // Headers in the list, drawn over their header rows.
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            int section = mSectionedAdapter.headerSectionAt(first + i);
            if (section >= 0) {
                View header = mSectionedAdapter.getHeader(section, this);
                if (header.getWidth() != width) {
                    measureHeader(header, width);
                }
                drawHeader(canvas, header, child.getTop());
            }
        }

        if (!mAreHeadersSticky || childCount == 0) {
            return;
        }
        // The section at the top of the grid keeps its header pinned, unless its own header row
        // is still fully in view.
        int topSection = mSectionedAdapter.sectionAt(first);
        if (topSection < 0) {
            return;
        }
        View firstChild = getChildAt(0);
        if (mSectionedAdapter.headerSectionAt(first) == topSection
                && firstChild.getTop() >= getPaddingTop()) {
            return;
        }
        View header = mSectionedAdapter.getHeader(topSection, this);
        if (header.getWidth() != width) {
            measureHeader(header, width);
        }
        int top = getPaddingTop();
        // The next section's header row pushes the pinned header up as it arrives.
        for (int i = 0; i < childCount; i++) {
            int section = mSectionedAdapter.headerSectionAt(first + i);
            if (section > topSection) {
                int nextTop = getChildAt(i).getTop();
                if (nextTop < top + header.getHeight()) {
                    top = nextTop - header.getHeight();
                }
                break;
            }
        }
        drawHeader(canvas, header, top);
    }

    /**
     * An empty cell. The grid takes a row's height from the row's last cell, so an empty cell
     * takes the height of its row: in a header row, the header's height; in the last row of a
     * section, the height of the row's first item.
     */
    private final class PlaceholderView extends View {
        private int mSection = -1;
        private int mRowFirstPosition = -1;

        PlaceholderView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = 0;
            if (mSection >= 0 && mSectionedAdapter != null) {
                View header = mSectionedAdapter.getHeader(mSection, StickyGridHeadersGridView.this);
                int width = getHeaderWidth();
                if (width <= 0) {
                    width = MeasureSpec.getSize(widthMeasureSpec);
                }
                height = measureHeader(header, width);
            } else if (mRowFirstPosition >= 0 && mSectionedAdapter != null
                    && mSectionedAdapter.mRowStartPosition == mRowFirstPosition
                    && mSectionedAdapter.mRowStartView != null) {
                // The grid builds a row left to right, so the row's first item is already
                // measured.
                height = mSectionedAdapter.mRowStartView.getMeasuredHeight();
            }
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }

    /**
     * Spreads the wrapped adapter's sections over the grid's cells. Each cell is one of: a header
     * cell (first cell of a section's header row), a filler, or an item of the wrapped adapter.
     */
    private final class SectionedAdapter extends BaseAdapter {
        private static final int CELL_FILLER = -1;
        private static final int CELL_HEADER = -2;

        private final StickyGridHeadersBaseAdapter mDelegate;
        private final SparseArray<View> mHeaders = new SparseArray<View>();
        private int mNumColumns = 1;

        // The item view last handed out for the first cell of a row, and its position.
        View mRowStartView;
        int mRowStartPosition = -1;

        // Per cell: the wrapped position (>= 0), or CELL_HEADER / CELL_FILLER.
        private final List<Integer> mCells = new ArrayList<Integer>();
        // Per cell: the section it belongs to.
        private final List<Integer> mCellSections = new ArrayList<Integer>();

        private final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                mHeaders.clear();
                rebuild();
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                mHeaders.clear();
                rebuild();
                notifyDataSetInvalidated();
            }
        };

        SectionedAdapter(StickyGridHeadersBaseAdapter delegate) {
            mDelegate = delegate;
            delegate.registerDataSetObserver(mObserver);
            rebuild();
        }

        void detach() {
            mDelegate.unregisterDataSetObserver(mObserver);
        }

        void setNumColumns(int numColumns) {
            if (numColumns != mNumColumns) {
                mNumColumns = numColumns;
                rebuild();
                notifyDataSetChanged();
            }
        }

        private void addCell(int cell, int section) {
            mCells.add(cell);
            mCellSections.add(section);
        }

        private void rebuild() {
            mCells.clear();
            mCellSections.clear();
            int position = 0;
            int headers = mDelegate.getNumHeaders();
            int total = mDelegate.getCount();
            for (int section = 0; section < headers; section++) {
                addCell(CELL_HEADER, section);
                for (int i = 1; i < mNumColumns; i++) {
                    addCell(CELL_FILLER, section);
                }
                int count = Math.min(mDelegate.getCountForHeader(section), total - position);
                for (int i = 0; i < count; i++) {
                    addCell(position++, section);
                }
                int remainder = count % mNumColumns;
                if (remainder != 0) {
                    for (int i = remainder; i < mNumColumns; i++) {
                        addCell(CELL_FILLER, section);
                    }
                }
            }
        }

        /** The section whose header cell is at this grid position, or -1. */
        int headerSectionAt(int position) {
            if (position < 0 || position >= mCells.size() || mCells.get(position) != CELL_HEADER) {
                return -1;
            }
            return mCellSections.get(position);
        }

        int sectionAt(int position) {
            if (position < 0 || position >= mCellSections.size()) {
                return -1;
            }
            return mCellSections.get(position);
        }

        View getHeader(int section, ViewGroup parent) {
            View header = mHeaders.get(section);
            View newHeader = mDelegate.getHeaderView(section, header, parent);
            if (newHeader.getLayoutParams() == null) {
                // A header inflated without a parent: a text header must have params to be
                // given new text later.
                newHeader.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            if (newHeader != header) {
                mHeaders.put(section, newHeader);
                // Forces a fresh layout at the grid's width.
                newHeader.layout(0, 0, 0, 0);
            }
            return newHeader;
        }

        @Override
        public int getCount() {
            return mCells.size();
        }

        @Override
        public Object getItem(int position) {
            int cell = mCells.get(position);
            return cell >= 0 ? mDelegate.getItem(cell) : null;
        }

        @Override
        public long getItemId(int position) {
            int cell = mCells.get(position);
            return cell >= 0 ? mDelegate.getItemId(cell) : -1 - position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int cell = mCells.get(position);
            return cell >= 0 && mDelegate.isEnabled(cell);
        }

        @Override
        public int getViewTypeCount() {
            return mDelegate.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            int cell = mCells.get(position);
            if (cell < 0) {
                return mDelegate.getViewTypeCount();
            }
            int type = mDelegate.getItemViewType(cell);
            return type == IGNORE_ITEM_VIEW_TYPE ? IGNORE_ITEM_VIEW_TYPE : type;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int cell = mCells.get(position);
            if (cell >= 0) {
                View view = mDelegate.getView(cell, convertView, parent);
                if (position % mNumColumns == 0) {
                    mRowStartView = view;
                    mRowStartPosition = position;
                }
                return view;
            }
            PlaceholderView placeholder = convertView instanceof PlaceholderView
                    ? (PlaceholderView) convertView : new PlaceholderView(parent.getContext());
            int rowFirst = position - position % mNumColumns;
            boolean headerRow = mCells.get(rowFirst) == CELL_HEADER;
            placeholder.mSection = headerRow ? mCellSections.get(position) : -1;
            placeholder.mRowFirstPosition = headerRow ? -1 : rowFirst;
            placeholder.requestLayout();
            return placeholder;
        }
    }
}
