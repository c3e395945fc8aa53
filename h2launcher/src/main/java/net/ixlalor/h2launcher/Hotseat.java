/*
 * Holds the dock's single-row CellLayout: onFinishInflate sizes it from a resource count and, when
 * the style shows an all-apps button, reserves the middle rank for it. Ranks map one to one to
 * cell x, with y fixed at 0, and while the launcher is in any state other than WORKSPACE the
 * hotseat takes all touches from its children.
 */
package net.ixlalor.h2launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import net.ixlalor.h2launcher.oos.StyleManager;

/**
 * The row of apps under the pages. Items sit in one row; an item's rank is its cell.
 */
public class Hotseat extends FrameLayout {

    private CellLayout mContent;
    private Launcher mLauncher;
    /**
     * -1 matches no rank of 0 or more, so isAllAppsButtonRank stays false when the button is off.
     */
    private int mAllAppsButtonRank = -1;

    public Hotseat(Context context) {
        this(context, null);
    }

    public Hotseat(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Hotseat(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLauncher = Launcher.getLauncher(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mContent = (CellLayout) findViewById(R.id.layout);
        int count = getResources().getInteger(R.integer.hotseat_cell_count);
        mContent.setGridSize(count, 1);
        StyleManager styleManager = StyleManager.getInstance();
        if (styleManager != null && styleManager.showAllApps()) {
            // The middle cell: a count of 5 gives rank 2, a count of 4 gives rank 2 as well.
            mAllAppsButtonRank = count / 2;
        }
    }

    public CellLayout getLayout() {
        return mContent;
    }

    /** Makes room for an item of the given rank. */
    void ensureRank(int rank) {
        // Only ever grows the grid: rank 5 in a 5 cell row widens it to 6 cells.
        if (rank >= mContent.getCountX()) {
            mContent.setGridSize(rank + 1, 1);
        }
    }

    /** Empties the hotseat. */
    public void resetLayout() {
        mContent.removeAllItemViews();
    }

    public int getOrderInHotseat(int x, int y) {
        return x;
    }

    public int getCellXFromOrder(int rank) {
        return rank;
    }

    public int getCellYFromOrder(int rank) {
        return 0;
    }

    public boolean isAllAppsButtonRank(int rank) {
        return rank == mAllAppsButtonRank;
    }

    /** The hotseat's icons follow the icon size the user chose. */
    public void updateAllAppsButtonIconSize() {
        Workspace.updateIconSizeIn(mContent,
                Utilities.getIconScaleValue(getContext().getApplicationContext()));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true keeps touches from the icons; without a launcher nothing is intercepted.
        return mLauncher != null && mLauncher.getState() != Launcher.State.WORKSPACE;
    }
}
