package net.ixlalor.h2launcher.globalsearch;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * History grid inside the search's scroll view: it never scrolls itself but takes the full height
 * of all its rows, so the scroll view around it scrolls the history.
 */
public class SearchHistoryGridView extends GridView {

    public SearchHistoryGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest AT_MOST size makes GridView measure every row.
        int expandedHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandedHeightSpec);
    }
}
