package net.ixlalor.h2launcher.quickpage.view.advrecyclerview.touchguard;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.ixlalor.lib.widget.recyclerview.RecyclerView;

import net.ixlalor.h2launcher.quickpage.view.advrecyclerview.draggable.RecyclerViewDragDropManager;

/**
 * Guards the list against touches that must not act:
 * <ul>
 * <li>while item animations run, a vertical scroll is swallowed (if
 * {@link #setInterceptVerticalScrollingWhileAnimationRunning(boolean)} is on);</li>
 * <li>with move events off ({@link #setMoveEventsEnabled(boolean)}, the quick page's edit mode),
 * a moving finger neither scrolls the list nor reaches the items;</li>
 * <li>when an item scrolls its own content ({@link #setScrollingEnabled(boolean) false}), the list
 * keeps out of the gesture and a pending long press is dropped.</li>
 * </ul>
 * While disabled it lets everything through. The item views also read {@link #isEnabled()} and
 * {@link #hasItemInteractionStarted()} to decide how to treat touches.
 */
public class RecyclerViewTouchActionGuardManager {

    private RecyclerView mRecyclerView;
    private RecyclerViewDragDropManager mDragDropManager;

    private boolean mEnabled;
    private boolean mInterceptVerticalScrollingWhileAnimationRunning;
    private boolean mItemInteractionStarted;
    private boolean mMoveEventsEnabled = true;
    private boolean mScrollingEnabled = true;

    private boolean mGuarding;
    private int mInitialTouchY;
    private int mTouchSlop;

    private final RecyclerView.OnItemTouchListener mInternalListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            return RecyclerViewTouchActionGuardManager.this.onInterceptTouchEvent(rv, e);
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            RecyclerViewTouchActionGuardManager.this.onTouchEvent(e);
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    };

    public void attachRecyclerView(RecyclerView rv) {
        if (mRecyclerView != null) {
            throw new IllegalStateException("RecyclerView instance has already been set");
        }
        mRecyclerView = rv;
        mRecyclerView.addOnItemTouchListener(mInternalListener);
        mTouchSlop = ViewConfiguration.get(rv.getContext()).getScaledTouchSlop();
    }

    public void release() {
        if (mRecyclerView != null) {
            mRecyclerView.removeOnItemTouchListener(mInternalListener);
        }
        mRecyclerView = null;
        mDragDropManager = null;
    }

    public void setDragDropManager(RecyclerViewDragDropManager manager) {
        mDragDropManager = manager;
    }

    public void setEnabled(boolean enabled) {
        if (mEnabled == enabled) {
            return;
        }
        mEnabled = enabled;
        if (!enabled) {
            mGuarding = false;
        }
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setInterceptVerticalScrollingWhileAnimationRunning(boolean enabled) {
        mInterceptVerticalScrollingWhileAnimationRunning = enabled;
    }

    public void setItemInteractionStarted(boolean started) {
        mItemInteractionStarted = started;
    }

    public boolean hasItemInteractionStarted() {
        return mItemInteractionStarted;
    }

    /**
     * With moves off, a moving finger is taken away from the list and its items and dropped.
     */
    public void setMoveEventsEnabled(boolean enabled) {
        mMoveEventsEnabled = enabled;
    }

    /**
     * Off while an item's own content scrolls under the finger: the list does not take the
     * gesture over, and a long press that has not fired yet is dropped. Every gesture ends with
     * it back on.
     */
    public void setScrollingEnabled(boolean enabled) {
        if (mScrollingEnabled == enabled) {
            return;
        }
        mScrollingEnabled = enabled;
        if (!enabled) {
            if (mDragDropManager != null) {
                mDragDropManager.cancelLongPressDetection();
            }
            if (mRecyclerView != null) {
                mRecyclerView.requestDisallowInterceptTouchEvent(true);
            }
        }
    }

    private boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!mEnabled) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mGuarding = false;
                mInitialTouchY = (int) (e.getY() + 0.5f);
                return false;
            case MotionEvent.ACTION_MOVE:
                if (!mMoveEventsEnabled) {
                    mGuarding = true;
                } else if (mInterceptVerticalScrollingWhileAnimationRunning && rv.isAnimating()
                        && Math.abs((int) (e.getY() + 0.5f) - mInitialTouchY) > mTouchSlop) {
                    mGuarding = true;
                }
                return mGuarding;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                final boolean guarding = mGuarding;
                mGuarding = false;
                return guarding;
            default:
                return mGuarding;
        }
    }

    private void onTouchEvent(MotionEvent e) {
        // The guarded gesture is consumed here; it ends with the finger.
        final int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mGuarding = false;
        }
    }
}
