/*
 * Shows a horizontal strip of the shortcuts collected during icon rearrangement, with a button
 * that merges them into a folder. The adapter is built over mShortcutInfos and reports changes
 * through onItemChanged, which re-runs checkAndUpdateState to switch between the empty and
 * non-empty views and to set whether the folder button is enabled. Item clicks and folder-button
 * clicks are forwarded to the IconRearrangementHelper, so setIconRearrangementHelper must be
 * called before the user can click. When a scroll comes to rest, the strip snaps to the nearest
 * item boundary so that the first visible item sits flush at the left edge.
 */
package net.ixlalor.h2launcher.iconrearrangement;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ixlalor.lib.widget.recyclerview.LinearLayoutManager;
import com.ixlalor.lib.widget.recyclerview.LinearSmoothScroller;
import com.ixlalor.lib.widget.recyclerview.RecyclerView;

import java.util.ArrayList;
import java.util.Set;

import net.ixlalor.h2launcher.DeviceProfile;
import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.ShortcutInfo;
import net.ixlalor.h2launcher.Utilities;

public class IconRearrangementPanel extends RelativeLayout implements View.OnClickListener,
        IconRearrangementAdapter.OnItemClickListener, IconRearrangementAdapter.OnItemChangedListener {
    private static final float MILLISECONDS_PER_INCH = 125f;
    private static final int ANIMATION_DURATION = 400;
    /**
     * The number of item slots needed to cover the list width, counting a partly shown slot. It is
     * computed lazily; for example, a width of 1000 px with 240 px items gives 1000/240 = 4, and
     * because 4*240 is not 1000 the count rises to 5.
     */
    private int mRecyclerViewVisibleViewCount;
    /**
     * The first visible item's x when the last items end flush at the list edge. With the example
     * above this is 1000 - 5*240 = -200.
     */
    private int mMaxScrollFirstItemScrollX;

    private RelativeLayout mRecyclerViewContainer;
    private IconRearrangementRecyclerView mRecyclerView;
    Launcher mLauncher;
    IconRearrangementHelper mHelper;
    private IconRearrangementAdapter mAdapter;
    /**
     * The backing list handed to the adapter. clearAllItem clears it directly and then notifies
     * the adapter, and the size and contains checks in this class read this list.
     */
    private ArrayList<ShortcutInfo> mShortcutInfos = new ArrayList<>();
    private View mEmptyView;
    private View mNonEmptyView;
    private View mDividerLineView;
    private int mItemWidth;

    private IconRearrangementAddFolderIcon mFolderButton;
    private boolean mFolderButtonForceDisable = false;

    public IconRearrangementPanel(Context context) {
        this(context, null);
    }

    public IconRearrangementPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconRearrangementPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLauncher = (Launcher)context;
        mAdapter = new IconRearrangementAdapter(context, mShortcutInfos, this, this);
        // The item width in pixels, used by the snap calculations. It must be non-zero because the
        // visible-count calculation divides by it.
        mItemWidth = context.getResources().getDimensionPixelOffset(R.dimen.icon_rearrangement_item_width);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mRecyclerView = (IconRearrangementRecyclerView) findViewById(R.id.icon_rearrangement_list_view);
        mRecyclerView.setAdapter(mAdapter);
        mEmptyView = findViewById(R.id.empty_view);
        mNonEmptyView = findViewById(R.id.non_empty_view);
        mDividerLineView = findViewById(R.id.divider_line);
        mRecyclerViewContainer = (RelativeLayout) findViewById(R.id.icon_rearrangement_list_view_container);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL,false) {
            @Override
            protected int getExtraLayoutSpace(RecyclerView.State state) {
                DeviceProfile grid = mLauncher.getDeviceProfile();
                // Adds the device's available height in pixels to the off-screen area the manager
                // lays out, so that more items are prepared ahead of scrolling.
                return super.getExtraLayoutSpace(state) + grid.availableHeightPx;
            }

            @Override
            public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
                // Captured so that the anonymous scroller can ask this manager for the scroll
                // direction.
                LinearLayoutManager layoutManager = this;
                LinearSmoothScroller linearSmoothScroller =
                        new LinearSmoothScroller(mLauncher) {
                            @Override
                            public PointF computeScrollVectorForPosition(int targetPosition) {
                                return layoutManager.computeScrollVectorForPosition(targetPosition);
                            }

                            @Override
                            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                                // Sets the scroll speed to 125 ms per inch of travel; at 480 dpi
                                // this is about 0.26 ms per pixel.
                                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
                            }
                        };
                linearSmoothScroller.setTargetPosition(position);
                startSmoothScroll(linearSmoothScroller);
            }
        });
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy){

            }

            @Override
            public void onScrollStateChanged(RecyclerView view, int newState) {
                // Computed once, on the first scroll-state change, when the list already has its
                // real width.
                if (mRecyclerViewVisibleViewCount == 0) {
                    mRecyclerViewVisibleViewCount = mRecyclerView.getWidth() / mItemWidth;
                    if (mItemWidth * mRecyclerViewVisibleViewCount !=
                            mRecyclerView.getWidth()) {
                        mRecyclerViewVisibleViewCount++;
                    }
                    mMaxScrollFirstItemScrollX = mRecyclerView.getWidth() - mRecyclerViewVisibleViewCount * mItemWidth;
                }
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The child under point (0,0) is the item that covers the leading edge of the
                    // strip.
                    View firstVisibleView = mRecyclerView.findChildViewUnder(0, 0);
                    // An x of 0 means the item is already aligned, so no snap is needed.
                    if (firstVisibleView != null && firstVisibleView.getX() != 0) {

                        int targetPos = mRecyclerView.getChildAdapterPosition(firstVisibleView);

                        int firstViewScrollX = (int) firstVisibleView.getX();
                        if (firstViewScrollX < 0) {
                            firstViewScrollX = -firstViewScrollX;
                        }
                        int firstViewWidth = firstVisibleView.getWidth();
                        int dx = firstViewWidth - firstViewScrollX;
                        // Snaps to the nearer boundary. With a 100 px item at x = -30, the offset
                        // is 30 and 60 < 100, so dx = -30 and the item scrolls back into place. At
                        // x = -70, dx = 100 - 70 = 30, which brings the next item to the edge.
                        if (firstViewScrollX * 2 < firstViewWidth) {
                            dx = -firstViewScrollX;
                        }
                        boolean isRtl =  Utilities.isRtl(mLauncher.getResources());
                        // Skips a forward snap when the list is already at its end, where dx > 0
                        // would try to scroll past the last item. In LTR the end is reached when
                        // the first visible item is at position count - visibleCount and its x
                        // equals the maximum offset; in RTL the test uses position visibleCount -
                        // 1.
                        if (((isRtl && targetPos == mRecyclerViewVisibleViewCount - 1 &&
                                mMaxScrollFirstItemScrollX == firstVisibleView.getX() && dx > 0)
                                || (!isRtl && targetPos == mAdapter.getItemCount() - mRecyclerViewVisibleViewCount &&
                                mMaxScrollFirstItemScrollX == firstVisibleView.getX() && dx > 0))) {
                            // do nothing
                        } else {
                            mRecyclerView.smoothScrollBy(dx, 0);
                        }
                    }
                }
            }
        });

        LinearLayout folderButtonLayout = (LinearLayout) findViewById(R.id.folder_button_layout);
        // The folder button is inflated on its own and then added into folder_button_layout.
        mFolderButton = IconRearrangementAddFolderIcon.fromXml(R.layout.icon_rearrangement_add_folder_icon, mLauncher, folderButtonLayout);
        mFolderButton.setTextVisible(true);
        mFolderButton.setSingleLine(false);
        mFolderButton.setOnClickListener(this);
        mRecyclerView.setFocusable(false);
        folderButtonLayout.addView(mFolderButton);

        // The list is empty at inflation, so this first call shows the empty view.
        checkAndUpdateState();
    }

    public void setIconRearrangementHelper(IconRearrangementHelper helper) {
        mHelper = helper;
    }

    public RelativeLayout getRecyclerViewContainer() {
        return mRecyclerViewContainer;
    }

    public View getRecyclerView() {
        return mRecyclerView;
    }

    @Override
    public void onClick(View view) {
        if (view == mFolderButton) {
            // mHelper must already be set, or this call throws a NullPointerException.
            mHelper.mergeFolder();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        ShortcutInfo shortcutInfo = (ShortcutInfo) view.getTag();
        // The view's tag must be a ShortcutInfo. Items that are no longer in the list are ignored,
        // so a stale view cannot be dropped twice.
        if (shortcutInfo != null && mShortcutInfos.contains(shortcutInfo)) {
            mHelper.dropIcon(shortcutInfo, view);
        }
    }

    @Override
    public void onItemChanged() {
        checkAndUpdateState();
    }

    public boolean addShortcutInfo(ShortcutInfo shortcutInfo) {
        if (mAdapter.addShortcutInfo(shortcutInfo)) {
            // Defers the scroll to the last item until the recycler's next layout, after the new
            // item has been laid out.
            mRecyclerView.setScrollToLast(true);
            return true;
        }
        return false;
    }

    public boolean removeShortcutInfoAnimated(ShortcutInfo shortcutInfo, View v, IconRearrangementHelper.TaskStageCallback taskStageCallback, Runnable onTaskStartRunnable, Runnable onTaskEndRunnable) {
        return mAdapter.removeShortcutInfoAnimated(shortcutInfo, v, taskStageCallback, onTaskStartRunnable, onTaskEndRunnable);
    }

    public void removeShortcutInfosAnimated(ArrayList<ShortcutInfo> shortcutInfos) {
        mAdapter.removeShortcutInfosAnimated(shortcutInfos);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returns true so that touches on the panel never reach the views behind it.
        super.onTouchEvent(ev);
        // Always consume the touch event.
        return true;
    }

    public void checkAndUpdateState() {
        int shortCutInfosSize = mShortcutInfos.size();
        if (shortCutInfosSize > 0) {
            mEmptyView.setVisibility(GONE);
            mNonEmptyView.setVisibility(VISIBLE);

            // The folder button needs at least two items and no forced disable; one item keeps it
            // disabled, and two items with the flag off enable it.
            mFolderButton.setEnabled(shortCutInfosSize > 1 && (!mFolderButtonForceDisable));
            mFolderButton.invalidate();
        } else {
            mEmptyView.setVisibility(VISIBLE);
            mNonEmptyView.setVisibility(GONE);
        }
    }

    public Set<View> getAllItemViews() {
        return mAdapter.getAllItemViews();
    }

    public ArrayList<View> getVisibleViews() {
        return mAdapter.getVisibleViews();
    }

    public void setFolderButtonAlpha(float alpha) {
        mFolderButton.setAlpha(alpha);
    }

    ArrayList<ShortcutInfo> getShortcutInfos() {
        // Returns a copy, so callers can iterate over it while the panel's own list keeps
        // changing.
        ArrayList<ShortcutInfo> shortcutInfos = new ArrayList<>();
        shortcutInfos.addAll(mShortcutInfos);
        return shortcutInfos;
    }

    public int getShortcutInfoCount() {
        return mShortcutInfos.size();
    }

    public void clearAllItem() {
        mShortcutInfos.clear();
        mAdapter.notifyDataSetChanged();
        checkAndUpdateState();
    }

    public void setFolderButtonForceDisable(boolean folderButtonForceDisable) {
        // The state is recomputed only when the flag actually changes.
        if (mFolderButtonForceDisable != folderButtonForceDisable) {
            mFolderButtonForceDisable = folderButtonForceDisable;
            checkAndUpdateState();
        }
    }

    public boolean containsShortcutInfo(ShortcutInfo shortcutInfo) {
        return mShortcutInfos.contains(shortcutInfo);
    }

    public IconRearrangementAddFolderIcon getFolderButton() {
        return mFolderButton;
    }
}
