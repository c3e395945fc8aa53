/*
 * Adds an overscroll bounce to the list, driven by one Spring. While a drag goes past the first or
 * last item, the spring's current value follows the scaled finger distance. On release the spring
 * gets that offset plus velocity and is sent back to 0. A fling that stops at an edge gives a
 * bounce sized from the last two scroll deltas. When scrolling goes idle, the main-button runnable
 * runs at once or waits until the spring rests near 0. While the window is visible, time
 * broadcasts refresh note reminders through the wrapped QuickPageAdapter.
 */
package net.ixlalor.h2launcher.quickpage.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import com.ixlalor.lib.widget.recyclerview.LinearLayoutManager;
import com.ixlalor.lib.widget.recyclerview.RecyclerView;

import java.util.ArrayList;

import net.ixlalor.h2launcher.quickpage.QuickPageAdapter;
import net.ixlalor.h2launcher.quickpage.rebound.Spring;
import net.ixlalor.h2launcher.quickpage.rebound.SpringConfig;
import net.ixlalor.h2launcher.quickpage.rebound.SpringListener;
import net.ixlalor.h2launcher.quickpage.rebound.SpringSystem;
import net.ixlalor.h2launcher.quickpage.view.advrecyclerview.utils.WrapperAdapterUtils;
import net.ixlalor.h2launcher.util.Logger;

/**
 * RecyclerViewWrapper for showing the quick page view.
 */
public class RecyclerViewWrapper extends RecyclerView {

    static final String TAG = "RecyclerViewWrapper";

    /**
     * Scales finger travel past an edge into spring units. For example, an 80 px pull gives a
     * value of 30.
     */
    private static final float FACTOR = 0.375f;

    private VelocityTracker mVelocityTracker;

    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;

    private Spring mSpring;
    /**
     * Set to true when a fling starts settling. It is cleared when the spring rests within 1 of 0,
     * or when scrolling goes idle away from both edges.
     */
    public boolean mSpringAnimating;
    private float mStartY;
    private boolean mReachTop;
    private boolean mReachBottom;

    /**
     * Spring value at the start of a drag. A new pull at the same edge adds to it, so the pull
     * continues an ongoing bounce instead of jumping.
     */
    private double mLastSpringValTop;
    private double mLastSpringValBottom;

    /**
     * Both configs have the same tension. CONVERGING, with lower friction, is used away from the
     * edges, and CONVERGING_BOUNCE while pulling past one.
     */
    private SpringConfig CONVERGING = SpringConfig.fromOrigamiTensionAndFriction(500, 60);
    private SpringConfig CONVERGING_BOUNCE = SpringConfig.fromOrigamiTensionAndFriction(500, 120);

    private Runnable mShowMainButtonRunnable;
    /**
     * Holds at most one runnable, because it is only added to when empty.
     */
    private ArrayList<Runnable> mShowOnSpringAnimatingEnd = new ArrayList<Runnable>();
    private boolean mFirstMove = true;
    /**
     * The first flag marks the next move as the start of a drag. The second makes the first move
     * that reaches an edge reset mStartY.
     */
    private boolean mFirstAtTopOrBottom = true;

    private int mFirstDownX = 0;
    private int mFirstDownY = 0;
    private int mTouchSlop = 0;
    private boolean mIsMoving = false;

    private boolean mAttached = false;

    /**
     * Set when a drag has already moved the spring at an edge, so the fling bounce on idle is
     * skipped for that gesture.
     */
    private boolean mSkipScrollingBouncing = false;

    private boolean mScrolling = false;

    private Handler mHandler = new Handler();

    public RecyclerViewWrapper(Context context) {
        super(context);
        init();
    }

    public RecyclerViewWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RecyclerViewWrapper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        mSpring = SpringSystem.create().createSpring();
        mSpring.setSpringConfig(CONVERGING);
        mSpring.addListener(new SpringListener() {

            @Override
            public void onSpringActivate(Spring spring) {
            }

            @Override
            public void onSpringChainUpdate(Spring spring, Spring controlSpring) {
            }

            @Override
            public void onSpringAtRest(Spring spring) {
                // The deferred runnable runs only once the spring has come to rest within 1 of 0.
                if (Math.abs(spring.getCurrentValue()) < 1d) {
                    mSpringAnimating = false;
                    if (mShowOnSpringAnimatingEnd.size() > 0) {
                        mShowOnSpringAnimatingEnd.get(0).run();
                        mShowOnSpringAnimatingEnd.clear();
                    }
                }
            }

            @Override
            public void onSpringUpdate(Spring spring) {

            }

            @Override
            public void onSpringEndStateChange(Spring spring) {

            }
        });

        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The delta is negated, so signDy gives the direction of the bounce below. The
                // previous delta is kept so the idle handler can compare the last two.
                signDy = Math.signum(-dy);
                mLastDy = mDy;
                mDy = -dy;
            }

            float mDy = 0f;
            float mLastDy = 0f;
            float signDy;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                    boolean reachTop = false;
                    boolean reachBottom = false;
                    // The layout manager must be a LinearLayoutManager.
                    int firstVisibleItem = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
                    int childCount = getChildCount();
                    int itemCount = getLayoutManager().getItemCount();
                    if (firstVisibleItem == 0) {
                        View firstChild = getChildAt(firstVisibleItem);
                        if (firstChild != null && firstChild.getTop() >= 0) {
                            reachTop = true;
                        } else {
                            reachTop = false;
                        }
                    }
                    // The last item is visible when the first position plus the child count equals
                    // the item count. For example, first 5 with 4 children and 9 items.
                    if (firstVisibleItem + childCount == itemCount) {
                        View lastChild = getChildAt(childCount - 1);
                        if (lastChild != null && lastChild.getBottom() <= getHeight() && itemCount >= childCount) {
                            reachBottom = true;
                        } else {
                            reachBottom = false;
                        }
                    }

                    if (!reachTop && !reachBottom)
                        mSpringAnimating = false;

                    // The bounce is used only for a scroll that began with a touch move
                    // (mScrolling) and that no drag already bounced, with both recorded deltas
                    // nonzero.
                    if ((reachTop || reachBottom) && mLastDy != 0f && mDy != 0f
                            && !mSkipScrollingBouncing && mScrolling) {
                        float val;
                        // Example: mDy = 40, mLastDy = 10 gives max(30, 40) = 40, and the spring
                        // starts at 60 times the sign. mDy = 10, mLastDy = 4 gives (6 + 10) / 2 =
                        // 8, so it starts at 12.
                        if (Math.abs(mDy) > 30) {
                            val = Math.max(Math.abs(mDy - mLastDy), Math.abs(mDy));
                        } else {
                            val = (Math.abs(mDy - mLastDy) + Math.abs(mDy)) / 2.f;
                        }
                        mSpring.setCurrentValue(signDy * val * 1.5).setEndValue(0);
                    }

                    // Nothing runs during a long press. setShowMainButtonRunnable must be called
                    // before scrolling first goes idle.
                    if (!getDraggableItemWrapperAdapter().isLongPressing()) {
                        if (mSpringAnimating && Math.abs(mSpring.getCurrentValue()) >= 1d) {
                            if (mShowOnSpringAnimatingEnd.size() == 0)
                                mShowOnSpringAnimatingEnd.add(mShowMainButtonRunnable);
                        } else
                            mShowMainButtonRunnable.run();
                    }

                    // The deltas are reset so the next idle state does not reuse this fling's
                    // values.
                    mDy = 0f;
                    mLastDy = 0f;
                    mScrolling = false;

                } else if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    // A new fling drops any queued runnable, so only the last idle state decides
                    // when the button shows.
                    mShowOnSpringAnimatingEnd.clear();
                    mSpringAnimating = true;
                }
            }
        });
    }

    /**
     * Get the QuickPageAdapter.
     *
     * @return The instance of the QuickPageAdapter.
     */
    private QuickPageAdapter getDraggableItemWrapperAdapter() {
        return WrapperAdapterUtils.findWrappedAdapter(getAdapter(), QuickPageAdapter.class);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Multi-pointer events are always intercepted, and onTouchEvent consumes them without
        // scrolling.
        if (e.getPointerCount() != 1) {
            return true;
        }
        final int action = e.getAction();
        int x = (int) e.getX();
        int y = (int) e.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mFirstDownX = x;
                mFirstDownY = y;
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mFirstDownY = 0;
                mFirstDownX = 0;
                mIsMoving = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (!mIsMoving) {
                    // Until the summed x and y travel reaches twice the touch slop, children keep
                    // the gesture. With a slop of 8 that is 16 px.
                    if (Math.abs(x - mFirstDownX) + Math.abs(y - mFirstDownY) < mTouchSlop * 2) {
                        return false;
                    }
                    mIsMoving = true;
                }
                break;
            default:
                break;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getPointerCount() != 1) {
            return true;
        }
        QuickPageAdapter dragAdapter = getDraggableItemWrapperAdapter();
        if (dragAdapter != null) {
            // While an item is being long-pressed for dragging, the bounce is sent home and normal
            // handling takes over.
            if (dragAdapter.isLongPressing()) {
                mSpring.setEndValue(0d);
                return super.onTouchEvent(e);
            }
        } else {
            Logger.e(TAG, "cannot find corresponding drag adapter");
            return super.onTouchEvent(e);
        }

        // The tracker is obtained lazily on first use and cleared after each gesture.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        int firstVisibleItem;
        int childCount;
        int itemCount;
        View wrappedView;
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                final int y = (int) (e.getY() + 0.5f);
                // Only a drag that reached an edge and recorded a start point is released into the
                // spring.
                if ((mReachTop || mReachBottom) && mStartY != 0.f) {
                    final float dy = (y - mStartY) * FACTOR;
                    mVelocityTracker.addMovement(e);
                    // The integer divisions give units of 4 ms and 16 ms. For example, 1000 px/s
                    // reads as 4 for a short pull under 20 and as 16 for a longer one.
                    if (Math.abs(dy) < 20.f) {
                        mVelocityTracker.computeCurrentVelocity(1000 / 250);
                    } else {
                        mVelocityTracker.computeCurrentVelocity(1000 / 62);
                    }
                    float velocityY = mVelocityTracker.getYVelocity();
                    // A cancel drops both the velocity and the offset, so the spring is set to 0
                    // with no fling.
                    if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        velocityY = 0.f;
                    }
                    if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        mSpring.setCurrentValue(0f);
                    } else {
                        mSpring.setCurrentValue(dy + velocityY);
                    }
                    mSpring.setEndValue(0d);
                }

                mVelocityTracker.clear();
                // Resetting these makes the next ACTION_MOVE start a new drag.
                mFirstMove = true;
                mStartY = 0.f;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                firstVisibleItem = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
                childCount = getChildCount();
                itemCount = getLayoutManager().getItemCount();
                // The first move of a gesture only records the pointer and start point, and picks
                // a base value for whichever edge was already reached. It then lets the list
                // scroll normally.
                if (mFirstMove) {
                    mActivePointerId = e.getPointerId(0);
                    final int initialTouchY = (int) (e.getY() + 0.5f);
                    mVelocityTracker.addMovement(e);
                    mFirstMove = false;
                    mFirstAtTopOrBottom = true;
                    mSkipScrollingBouncing = false;
                    mScrolling = true;
                    mStartY = initialTouchY;
                    if (mReachTop) {
                        mLastSpringValTop = mSpring.getCurrentValue();
                        mLastSpringValBottom = 0d;
                    } else if (mReachBottom) {
                        mLastSpringValBottom = mSpring.getCurrentValue();
                        mLastSpringValTop = 0d;
                    } else {
                        mLastSpringValTop = 0d;
                        mLastSpringValBottom = 0d;
                    }
                    break;
                }
                int index = e.findPointerIndex(mActivePointerId);
                if (index < 0) {
                    Logger.e(TAG, "Error processing scroll; pointer index for id " +
                            mActivePointerId + " not found. Did any MotionEvents get skipped?");
                    // The pointer id comes from the first move. If it is missing, the remaining
                    // pointer takes over.
                    mActivePointerId = e.getPointerId(0);
                    index = 0;
                }
                final int y = (int) (e.getY(index) + 0.5f);
                // At the top, the first item must be fully down and the finger must be below its
                // start point.
                if (firstVisibleItem == 0) {
                    wrappedView = getChildAt(firstVisibleItem);
                    mReachTop = wrappedView != null && (wrappedView.getTop() +
                            getPaddingTop() >= 0 && y - mStartY > 0);
                } else {
                    mReachTop = false;
                }
                // At the bottom, the last child must end within the height and the finger must be
                // above its start point.
                if (firstVisibleItem + childCount == itemCount) {
                    wrappedView = getChildAt(childCount - 1);
                    mReachBottom = wrappedView != null && (wrappedView.getBottom() +
                            getPaddingBottom() <= getHeight() && itemCount >= childCount && y - mStartY < 0);
                } else {
                    mReachBottom = false;
                }
                if (!mReachTop && !mReachBottom) {
                    mSpring.setSpringConfig(CONVERGING);
                    mFirstAtTopOrBottom = true;
                } else {
                    mSpring.setSpringConfig(CONVERGING_BOUNCE);
                    // Offsets count from where the edge was first reached. For example, with an
                    // edge hit at y = 180 and the finger at 260, dy is 80 * 0.375 = 30.
                    if (mFirstAtTopOrBottom) {
                        mStartY = y;
                        mFirstAtTopOrBottom = false;
                    }
                }
                if (mReachTop || mReachBottom) {
                    final float dy = (y - mStartY) * FACTOR;
                    double val = 0d;
                    if (mReachTop)
                        val = mLastSpringValTop;
                    else if (mReachBottom)
                        val = mLastSpringValBottom;
                    mSpring.setCurrentValue(dy + val);
                    mSkipScrollingBouncing = true;

                    mVelocityTracker.addMovement(e);
                    // Returning without calling super keeps the list from scrolling while it is
                    // pulled past the edge.
                    if (mReachTop && y - mStartY > 0) {
                        return true;
                    }
                    if (mReachBottom && y - mStartY < 0) {
                        return true;
                    }
                }
                break;
            }
        }
        return super.onTouchEvent(e);
    }

    /**
     * This does nothing when no QuickPageAdapter is found in the adapter chain.
     */
    private void onTimeChanged() {
        QuickPageAdapter adapter = getDraggableItemWrapperAdapter();
        if (adapter != null) {
            adapter.updateNoteReminders();
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Logger.d(TAG, "onWindowVisibilityChanged:" + visibility);
        // mAttached keeps the receiver from being registered twice. INVISIBLE leaves it
        // registered, and only GONE removes it. Reminders refresh on each change to VISIBLE.
        if (visibility == View.VISIBLE) {
            if (!mAttached) {
                mAttached = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_TIME_TICK);
                filter.addAction(Intent.ACTION_TIME_CHANGED);
                filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
                // Broadcasts are delivered through mHandler, so onReceive runs on the thread that
                // built this view.
                getContext().registerReceiver(mIntentReceiver, filter, null, mHandler);
            }
            onTimeChanged();
        } else if (visibility == View.GONE) {
            if (mAttached) {
                getContext().unregisterReceiver(mIntentReceiver);
                mAttached = false;
            }
        }
    }

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onTimeChanged();
        }
    };

    /**
     * The spring is exposed so that other code can read or follow the bounce value.
     */
    public Spring getSpring() {
        return mSpring;
    }

    /**
     * Set the runnable for showing main button.
     *
     * @param r
     *   The runnable to be set.
     */
    public void setShowMainButtonRunnable(Runnable r) {
        mShowMainButtonRunnable = r;
    }
}
