package net.ixlalor.h2launcher.customizations;

import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;

import com.ixlalor.lib.widget.recyclerview.RecyclerView;

import net.ixlalor.h2launcher.util.Logger;

/**
 * Computes scroll offsets in pixels for ScrollView, ListView, RecyclerView and GridView. It also
 * forwards top-scroll changes from the supported OnePlus views to one listener.
 */
public class ScrollableViewHelper {

    private static final String TAG = ScrollableViewHelper.class.getSimpleName();

    private OnScrollListener mOnScrollListener;

    /**
     * With isSlidingUp it returns how far the content is scrolled from the top; otherwise it
     * returns how much is left to scroll to the bottom. A null view, an unhandled type or a list
     * with no children gives 0. List offsets assume every item has the height of the measured
     * child.
     */
    public int getScrollableViewScrollPosition(View scrollableView, boolean isSlidingUp) {
        int scrollY = 0;
        if (scrollableView == null) {
            // do nothing
            return scrollY;
        }

        if (scrollableView instanceof ScrollView) {
            if (!isSlidingUp) {
                ScrollView sv = (ScrollView) scrollableView;
                View child = sv.getChildAt(0);
                // Remaining distance below the viewport, e.g. child bottom 2000, height 800,
                // scrollY 500 gives 700. This relies on the ScrollView having a child at index 0.
                scrollY = child.getBottom() - (sv.getHeight() + sv.getScrollY());
            } else {
                ScrollView sv = (ScrollView) scrollableView;
                scrollY = sv.getScrollY();
            }
        } else if (scrollableView instanceof ListView && ((ListView) scrollableView).getChildCount() > 0) {
            ListView lv = (ListView) scrollableView;
            if (lv.getAdapter() == null) {
                // do nothing
                scrollY = 0;
            } else if (!isSlidingUp) {
                // calculate scrolled offset of bottom edge from view bottom
                View child = lv.getChildAt(lv.getChildCount() - 1); // last child
                // For example, with 50 items, last visible position 19, child height 100, last
                // child bottom 1050 and list bottom 1000: 1050 + 30 * 100 - 1000 = 3050.
                scrollY =
                        child.getBottom() // scrolled bottom edge of bottom child
                                + ((lv.getAdapter().getCount() - lv.getLastVisiblePosition() - 1)
                                * child.getHeight()) // multiply remaining total item count by child height
                                - lv.getBottom();
            } else {
                // calculate scrolled offset of top edge from view top
                View child = lv.getChildAt(0);
                // For example, first visible position 5, child height 100 and child top -30 give 5
                // * 100 + 30 = 530.
                scrollY =
                        (lv.getFirstVisiblePosition() * child.getHeight()) // multiply first visible index by child height
                                - child.getTop(); // scrolled top egde of top child
            }
        } else if (scrollableView instanceof RecyclerView && ((RecyclerView) scrollableView).getChildCount() > 0) {
            RecyclerView recyclerView = (RecyclerView) scrollableView;
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (recyclerView.getAdapter() == null) {
                // do nothing
                scrollY = 0;
            } else if (!isSlidingUp) {
                // calculate scrolled offset of bottom edge from view bottom
                View child = recyclerView.getChildAt(recyclerView.getChildCount() - 1); // last child
                scrollY =
                        layoutManager.getDecoratedBottom(child) // scrolled bottom edge of bottom child
                                + ((recyclerView.getAdapter().getItemCount() - recyclerView.getChildLayoutPosition(child) - 1)
                                * layoutManager.getDecoratedMeasuredHeight(child)) // multiply remaining total item count by child height
                                - recyclerView.getBottom();
            } else {
                // calculate scrolled offset of top edge from view top
                View child = recyclerView.getChildAt(0);
                scrollY =
                        (recyclerView.getChildLayoutPosition(child) * layoutManager.getDecoratedMeasuredHeight(child)) // multiply first visible index by child height
                                - layoutManager.getDecoratedTop(child); // scrolled top egde of top child
            }
        } else if (scrollableView instanceof GridView && ((GridView) scrollableView).getChildCount() > 0) {
            GridView gv = (GridView) scrollableView;
            final int columns = gv.getNumColumns();
            if (!isSlidingUp) {
                // to-do
            } else {
                // nearly the same with ListView, just divide first visible item index by number of columns
                // calculate scrolled offset of top edge from view top
                View topRow = gv.getChildAt(0);
                // Position is converted to a row index first. For example, position 7 with 3
                // columns is row 2; with row height 200 and top -50 this gives 2 * 200 + 50 = 450.
                scrollY =
                        ((gv.getFirstVisiblePosition() / columns) * topRow.getHeight()) // multiply first visible row count by row height
                                - topRow.getTop(); // scrolled top egde of top row view
            }
        }

        return scrollY;
    }

    /**
     * Replaces any listener passed before. Only OnePlusScrollView and OnePlusListView report
     * changes; other types only log a warning.
     */
    public void monitorTopScrolled(View scrollableView, OnScrollListener onScrollListener) {
        mOnScrollListener = onScrollListener;
        if (scrollableView instanceof OnePlusScrollView) {
            OnePlusScrollView onePlusScrollView = (OnePlusScrollView) scrollableView;
            onePlusScrollView.setOnScrollListener(new OnScrollViewScrollListener());
        } else if (scrollableView instanceof OnePlusListView) {
            OnePlusListView onePlusListView = (OnePlusListView) scrollableView;
            // Wraps the list's existing listener so it keeps getting its callbacks after ours is
            // installed.
            OnListViewScrollListener listViewScrollListener =
                    new OnListViewScrollListener(onePlusListView.getOnScrollListener());
            onePlusListView.setOnScrollListener(listViewScrollListener);
        } else {
            Logger.w(TAG, "Unsupported scrollable view type: " + scrollableView.getClass().getSimpleName());
        }
    }

    public interface OnScrollListener {
        void onScroll(int scrollY);
    }

    private final class OnScrollViewScrollListener implements OnePlusScrollView.OnScrollListener {

        @Override
        public void onScrollChanged(OnePlusScrollView scrollView, int l, int t, int oldl, int oldt) {
            if (mOnScrollListener != null) {
                // t is the new vertical scroll position.
                mOnScrollListener.onScroll(t);
            }
        }
    }

    /**
     * Delegates to the original listener first, then reports the top offset computed from the
     * visible children.
     */
    private final class OnListViewScrollListener implements AbsListView.OnScrollListener {
        private final AbsListView.OnScrollListener mOriginalOnScrollListener;

        private OnListViewScrollListener(final AbsListView.OnScrollListener originalScrollListener) {
            mOriginalOnScrollListener = originalScrollListener;
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (mOriginalOnScrollListener != null) {
                mOriginalOnScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (mOriginalOnScrollListener != null) {
                mOriginalOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }

            if (mOnScrollListener != null) {
                int scrollY = getScrollableViewScrollPosition(view, true);
                mOnScrollListener.onScroll(scrollY);
            }
        }
    }
}
