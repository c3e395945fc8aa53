/*
 * A RecyclerView that can postpone a smooth scroll to its last item until the next layout pass, so
 * that the scroll targets an item that has already been laid out. setScrollToLast sets the
 * request, and onLayout carries it out once and then clears it.
 */
package net.ixlalor.h2launcher.iconrearrangement;

import android.content.Context;
import android.util.AttributeSet;

import com.ixlalor.lib.widget.recyclerview.RecyclerView;

import net.ixlalor.h2launcher.R;

public class IconRearrangementRecyclerView extends RecyclerView {
    private int mScreenContainViewCount;
    private boolean mScrollToLast = false;
    private int mItemWidth;

    public IconRearrangementRecyclerView(Context context) {
        this(context, null);
    }

    public IconRearrangementRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconRearrangementRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mItemWidth = context.getResources().getDimensionPixelOffset(R.dimen.icon_rearrangement_item_width);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The flag is cleared before the scroll starts, so each setScrollToLast(true) call
        // produces only one scroll.
        if (mScrollToLast) {
            mScrollToLast = false;
            int targetPos = this.getAdapter().getItemCount() - 1;
            smoothScrollToPosition(targetPos);
        }
    }

    public void setScrollToLast(boolean scrollToLast) {
        mScrollToLast = scrollToLast;
    }
}
