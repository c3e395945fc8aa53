/*
 * Provides a ListView that keeps the scroll listener it is given so callers can read it back with
 * getOnScrollListener, since the platform list view exposes no getter for it.
 */
package net.ixlalor.h2launcher.customizations;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListView;

public class OnePlusListView extends ListView {

    public OnePlusListView(Context context) {
        super(context);
    }

    public OnePlusListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnePlusListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public AbsListView.OnScrollListener getOnScrollListener() {
        return mOnScrollListener;
    }

    /**
     * Passed to super first, then stored, so both hold the same listener; null clears both.
     */
    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        super.setOnScrollListener(l);
        mOnScrollListener = l;
    }

    private AbsListView.OnScrollListener mOnScrollListener;
}
