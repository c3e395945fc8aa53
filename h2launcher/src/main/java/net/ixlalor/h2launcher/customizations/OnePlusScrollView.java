/*
 * Passes each scroll change, once the base ScrollView has handled it, on to a single listener
 * together with the view itself.
 */
package net.ixlalor.h2launcher.customizations;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that reports its scroll changes to one listener.
 */
public class OnePlusScrollView extends ScrollView {

    public interface OnScrollListener {
        /**
         * l and t are the new horizontal and vertical scroll offsets; oldl and oldt are the
         * offsets before this change.
         */
        void onScrollChanged(OnePlusScrollView scrollView, int l, int t, int oldl, int oldt);
    }

    private OnScrollListener mOnScrollListener;

    public OnePlusScrollView(Context context) {
        super(context);
    }

    public OnePlusScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnePlusScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Replaces any listener set before; null removes it. */
    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The base handling runs first, so the ScrollView's own scroll work is done before the
        // listener is told.
        super.onScrollChanged(l, t, oldl, oldt);
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }
}
