package net.ixlalor.h2launcher.quickpage.view.advrecyclerview.draggable;

import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ixlalor.lib.widget.recyclerview.RecyclerView;

/**
 * Drag and drop of list items.
 *
 * <p>A touch held still on an item for the long-press time starts a press
 * ({@link OnItemDragEventListener#onItemLongPress}) if the adapter allows it
 * ({@link DraggableItemAdapter#onCheckCanStartDrag}). Moving the finger then drags the item: it
 * follows the finger, and each time its middle passes the middle of a neighbour inside the
 * adapter's {@link ItemDraggableRange} the two change places through
 * {@link DraggableItemAdapter#onMoveItem}. Near the top or bottom edge the list scrolls. Lifting
 * the finger drops the item ({@link OnItemDragEventListener#onItemDragFinished}) and then reports
 * the release ({@link OnItemDragEventListener#onItemRelease}); a press released without a drag
 * only reports the release.</p>
 */
public class RecyclerViewDragDropManager {

    /**
     * Events of a press and drag, on the UI thread.
     */
    public interface OnItemDragEventListener {
        /**
         * The item view {@code v} at {@code position} was long-pressed.
         */
        void onItemLongPress(View v, int position);

        /**
         * The dragged item moved; {@code translationY} is its offset from its place in the list.
         */
        void onDragProgress(int translationY);

        /**
         * The dragged item changed places, from {@code fromPosition} to {@code toPosition}.
         */
        void onItemDragPositionChanged(int fromPosition, int toPosition);

        /**
         * The drag ended: the item went from {@code fromPosition} to {@code toPosition};
         * {@code result} is false when the drag was cancelled (the item went back).
         */
        void onItemDragFinished(int fromPosition, int toPosition, boolean result);

        /**
         * The finger left the screen after a long press, with or without a drag.
         *
         * @return true if the listener took the release (the gesture ends here)
         */
        boolean onItemRelease();
    }

    private static final int STATE_IDLE = 0;
    private static final int STATE_DETECTING = 1;
    private static final int STATE_PRESSED = 2;
    private static final int STATE_DRAGGING = 3;

    /** Share of the list height at each end where a dragged item scrolls the list. */
    private static final float SCROLL_EDGE_RATIO = 0.15f;
    /** Largest scroll step per frame, in dp. */
    private static final float MAX_SCROLL_SPEED_DP = 12f;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private RecyclerView mRecyclerView;
    private DraggableItemWrapperAdapter mWrapperAdapter;
    private OnItemDragEventListener mListener;
    private TopBottomEdgeEffectDecorator mEdgeEffectDecorator;

    private boolean mInitiateOnLongPress = true;
    private boolean mInitiateOnMove;
    private int mTouchSlop;
    private float mDisplayDensity;

    private int mState = STATE_IDLE;
    private RecyclerView.ViewHolder mHolder;
    private long mItemId = RecyclerView.NO_ID;
    private int mFromPosition = RecyclerView.NO_POSITION;
    private int mCurrentPosition = RecyclerView.NO_POSITION;
    private ItemDraggableRange mRange;
    private int mDownX;
    private int mDownY;
    private int mLastTouchY;
    /** Distance from the finger to the top of the dragged item when the drag started. */
    private int mGrabOffsetY;

    private final RecyclerView.OnItemTouchListener mItemTouchListener = new RecyclerView.OnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            return onTouch(e, true);
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            onTouch(e, false);
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    };

    private final RecyclerView.ItemDecoration mDragDecoration = new RecyclerView.ItemDecoration() {
        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            // The list may lay the dragged item out at a new place (after a move or a scroll);
            // it is kept under the finger on every frame.
            if (mState == STATE_DRAGGING) {
                updateDraggingItemTranslation(false);
            }
        }
    };

    private final Runnable mLongPressRunnable = new Runnable() {
        @Override
        public void run() {
            onLongPress();
        }
    };

    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            mScrollScheduled = false;
            // Runs frame after frame only while the list really scrolls.
            if (mState == STATE_DRAGGING && mRecyclerView != null && autoScroll()) {
                scheduleAutoScroll();
            }
        }
    };
    private boolean mScrollScheduled;

    public void setInitiateOnLongPress(boolean initiateOnLongPress) {
        mInitiateOnLongPress = initiateOnLongPress;
    }

    /**
     * With this on, a move past the touch slop starts a drag right away (no long press needed).
     */
    public void setInitiateOnMove(boolean initiateOnMove) {
        mInitiateOnMove = initiateOnMove;
    }

    public void setOnItemDragEventListener(OnItemDragEventListener listener) {
        mListener = listener;
    }

    /**
     * Wraps an adapter that implements {@link DraggableItemAdapter} and has stable ids; the
     * returned adapter is the one to set on the list.
     */
    public RecyclerView.Adapter createWrappedAdapter(RecyclerView.Adapter adapter) {
        if (mWrapperAdapter != null) {
            throw new IllegalStateException("already have a wrapped adapter");
        }
        mWrapperAdapter = new DraggableItemWrapperAdapter(this, adapter);
        return mWrapperAdapter;
    }

    public void attachRecyclerView(RecyclerView rv) {
        if (mRecyclerView != null) {
            throw new IllegalStateException("RecyclerView instance has already been set");
        }
        if (mWrapperAdapter == null || rv.getAdapter() != mWrapperAdapter) {
            throw new IllegalStateException("adapter is not set properly");
        }
        mRecyclerView = rv;
        mTouchSlop = ViewConfiguration.get(rv.getContext()).getScaledTouchSlop();
        mDisplayDensity = rv.getResources().getDisplayMetrics().density;
        mRecyclerView.addOnItemTouchListener(mItemTouchListener);
        mRecyclerView.addItemDecoration(mDragDecoration);
        mEdgeEffectDecorator = new TopBottomEdgeEffectDecorator(mRecyclerView);
    }

    public void release() {
        cancelDrag();
        if (mRecyclerView != null) {
            mRecyclerView.removeOnItemTouchListener(mItemTouchListener);
            mRecyclerView.removeItemDecoration(mDragDecoration);
        }
        if (mEdgeEffectDecorator != null) {
            mEdgeEffectDecorator.finish();
            mEdgeEffectDecorator = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        mRecyclerView = null;
        mWrapperAdapter = null;
        mListener = null;
    }

    /**
     * Stops a press or a drag without a release event. A dragged item goes back to where it was.
     */
    public void cancelDrag() {
        if (mState == STATE_DRAGGING) {
            finishDragging(false);
        }
        reset();
    }

    /**
     * Stops waiting for a long press of the current touch (a press already recognised stays).
     */
    public void cancelLongPressDetection() {
        if (mState == STATE_DETECTING) {
            reset();
        }
    }

    boolean isDragging() {
        return mState == STATE_DRAGGING;
    }

    boolean isDraggingItemId(long id) {
        return mState == STATE_DRAGGING && id == mItemId;
    }

    boolean isInDraggableRange(int position) {
        return mRange != null && mRange.checkInRange(position);
    }

    /**
     * @return true to take the gesture from the list's children
     */
    private boolean onTouch(MotionEvent e, boolean intercepting) {
        if (mRecyclerView == null || mWrapperAdapter == null) {
            return false;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (intercepting) {
                    onDown(e);
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                return onMove(e);
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return onUp();
            default:
                return mState >= STATE_PRESSED;
        }
    }

    private void onDown(MotionEvent e) {
        // A new gesture: anything left over from the last one is dropped.
        cancelDrag();
        mDownX = (int) (e.getX() + 0.5f);
        mDownY = (int) (e.getY() + 0.5f);
        mLastTouchY = mDownY;

        final View child = mRecyclerView.findChildViewUnder(e.getX(), e.getY());
        if (child == null) {
            return;
        }
        final RecyclerView.ViewHolder holder = mRecyclerView.getChildViewHolder(child);
        final int position = holder == null ? RecyclerView.NO_POSITION : holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        final int x = mDownX - (int) (child.getLeft() + child.getTranslationX() + 0.5f);
        final int y = mDownY - (int) (child.getTop() + child.getTranslationY() + 0.5f);
        if (!mWrapperAdapter.getDraggableItemAdapter().onCheckCanStartDrag(holder, position, x, y)) {
            return;
        }
        mHolder = holder;
        mItemId = holder.getItemId();
        mState = STATE_DETECTING;
        if (mInitiateOnLongPress) {
            mHandler.postDelayed(mLongPressRunnable, ViewConfiguration.getLongPressTimeout());
        }
    }

    private void onLongPress() {
        if (mState != STATE_DETECTING || mHolder == null) {
            return;
        }
        final int position = mHolder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            reset();
            return;
        }
        mState = STATE_PRESSED;
        if (mListener != null) {
            mListener.onItemLongPress(mHolder.itemView, position);
        }
    }

    private boolean onMove(MotionEvent e) {
        final int x = (int) (e.getX() + 0.5f);
        final int y = (int) (e.getY() + 0.5f);
        mLastTouchY = y;
        final boolean beyondSlop = Math.abs(x - mDownX) > mTouchSlop || Math.abs(y - mDownY) > mTouchSlop;
        switch (mState) {
            case STATE_DETECTING:
                if (beyondSlop) {
                    if (mInitiateOnMove) {
                        mState = STATE_PRESSED;
                        startDragging();
                        return true;
                    }
                    // A move before the long press is a scroll, not a press.
                    reset();
                }
                return false;
            case STATE_PRESSED:
                if (beyondSlop) {
                    startDragging();
                }
                return true;
            case STATE_DRAGGING:
                updateDraggingItemTranslation(true);
                if (getAutoScrollStep() != 0) {
                    scheduleAutoScroll();
                } else {
                    mEdgeEffectDecorator.releaseBothGlows();
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Finger up or gesture cancelled: a drag is dropped where it is, and a press is released.
     */
    private boolean onUp() {
        switch (mState) {
            case STATE_DRAGGING:
                finishDragging(true);
                notifyRelease();
                reset();
                return true;
            case STATE_PRESSED:
                notifyRelease();
                reset();
                return true;
            case STATE_DETECTING:
                reset();
                return false;
            default:
                return false;
        }
    }

    private void notifyRelease() {
        if (mListener != null) {
            mListener.onItemRelease();
        }
    }

    private void startDragging() {
        final int position = mHolder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            reset();
            return;
        }
        mFromPosition = position;
        mCurrentPosition = position;
        mRange = mWrapperAdapter.getDraggableItemAdapter().onGetItemDraggableRange(mHolder, position);
        if (mRange == null) {
            mRange = new ItemDraggableRange(0, Math.max(0, mWrapperAdapter.getItemCount() - 1));
        }
        final View view = mHolder.itemView;
        mGrabOffsetY = mDownY - view.getTop();
        mState = STATE_DRAGGING;
        if (mHolder instanceof DraggableItemViewHolder) {
            ((DraggableItemViewHolder) mHolder).setDragStateFlags(DraggableItemConstants.STATE_FLAG_DRAGGING
                    | DraggableItemConstants.STATE_FLAG_IS_ACTIVE
                    | DraggableItemConstants.STATE_FLAG_IS_IN_RANGE
                    | DraggableItemConstants.STATE_FLAG_IS_UPDATED);
        }
        view.animate().cancel();
        // Lifted above its neighbours so it is drawn over them.
        view.setTranslationZ(8 * mDisplayDensity);
        mRecyclerView.getParent().requestDisallowInterceptTouchEvent(true);
        mEdgeEffectDecorator.start();
        updateDraggingItemTranslation(true);
    }

    /**
     * @param allowMove whether the item may also change places now (not while the list draws)
     */
    private void updateDraggingItemTranslation(boolean allowMove) {
        if (mHolder == null) {
            return;
        }
        final View view = mHolder.itemView;
        final int translationY = mLastTouchY - mGrabOffsetY - view.getTop();
        if ((int) view.getTranslationY() != translationY) {
            view.setTranslationY(translationY);
            if (mListener != null) {
                mListener.onDragProgress(translationY);
            }
        }
        if (allowMove) {
            swapIfNeeded();
        }
    }

    /**
     * Moves the dragged item one place up or down when its middle has passed the middle of the
     * neighbour on that side.
     */
    private void swapIfNeeded() {
        final int position = mHolder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION || mRecyclerView.isComputingLayout()) {
            return;
        }
        final View view = mHolder.itemView;
        final float middle = view.getTop() + view.getTranslationY() + view.getHeight() / 2f;
        final float translationY = view.getTranslationY();

        int target = RecyclerView.NO_POSITION;
        if (translationY > 0 && position + 1 <= mRange.getEnd()) {
            final RecyclerView.ViewHolder below = mRecyclerView.findViewHolderForAdapterPosition(position + 1);
            if (below != null && middle > below.itemView.getTop() + below.itemView.getHeight() / 2f) {
                target = position + 1;
            }
        } else if (translationY < 0 && position - 1 >= mRange.getStart()) {
            final RecyclerView.ViewHolder above = mRecyclerView.findViewHolderForAdapterPosition(position - 1);
            if (above != null && middle < above.itemView.getTop() + above.itemView.getHeight() / 2f) {
                target = position - 1;
            }
        }
        if (target == RecyclerView.NO_POSITION) {
            return;
        }
        mWrapperAdapter.getDraggableItemAdapter().onMoveItem(position, target);
        mCurrentPosition = target;
        if (mListener != null) {
            mListener.onItemDragPositionChanged(position, target);
        }
    }

    private void scheduleAutoScroll() {
        if (!mScrollScheduled) {
            mScrollScheduled = true;
            mRecyclerView.postOnAnimation(mScrollRunnable);
        }
    }

    /**
     * Pixels to scroll per frame for the finger's place: negative near the top edge, positive
     * near the bottom edge, faster closer to the edge; 0 elsewhere.
     */
    private int getAutoScrollStep() {
        final int height = mRecyclerView.getHeight();
        if (height <= 0) {
            return 0;
        }
        final float edge = height * SCROLL_EDGE_RATIO;
        final float maxStep = MAX_SCROLL_SPEED_DP * mDisplayDensity;
        if (mLastTouchY < edge) {
            return -(int) Math.ceil(maxStep * (edge - mLastTouchY) / edge);
        } else if (mLastTouchY > height - edge) {
            return (int) Math.ceil(maxStep * (mLastTouchY - (height - edge)) / edge);
        }
        return 0;
    }

    /**
     * Scrolls one step if the finger is near an edge; at the end of the list the edge glows.
     *
     * @return whether the list scrolled
     */
    private boolean autoScroll() {
        final int step = getAutoScrollStep();
        if (step == 0) {
            return false;
        }
        if (!mRecyclerView.canScrollVertically(step)) {
            final float pull = Math.abs(step) / (float) mRecyclerView.getHeight();
            if (step < 0) {
                mEdgeEffectDecorator.pullFirstEdge(pull);
            } else {
                mEdgeEffectDecorator.pullSecondEdge(pull);
            }
            return false;
        }
        mRecyclerView.scrollBy(0, step);
        updateDraggingItemTranslation(true);
        return true;
    }

    private void finishDragging(boolean result) {
        final RecyclerView.ViewHolder holder = mHolder;
        mRecyclerView.removeCallbacks(mScrollRunnable);
        mScrollScheduled = false;
        mEdgeEffectDecorator.releaseBothGlows();
        mEdgeEffectDecorator.finish();
        mState = STATE_IDLE;
        if (holder instanceof DraggableItemViewHolder) {
            ((DraggableItemViewHolder) holder).setDragStateFlags(DraggableItemConstants.STATE_FLAG_IS_UPDATED);
        }
        int toPosition = mCurrentPosition;
        if (!result && mCurrentPosition != mFromPosition
                && mCurrentPosition != RecyclerView.NO_POSITION) {
            // Cancelled: the item goes back to where the drag started.
            mWrapperAdapter.getDraggableItemAdapter().onMoveItem(mCurrentPosition, mFromPosition);
            toPosition = mFromPosition;
        }
        if (holder != null) {
            holder.itemView.animate().translationY(0f).translationZ(0f)
                    .setDuration(150).start();
        }
        if (mListener != null) {
            mListener.onItemDragFinished(mFromPosition, toPosition, result);
        }
    }

    private void reset() {
        mHandler.removeCallbacks(mLongPressRunnable);
        if (mRecyclerView != null) {
            mRecyclerView.removeCallbacks(mScrollRunnable);
        }
        mScrollScheduled = false;
        mState = STATE_IDLE;
        mHolder = null;
        mItemId = RecyclerView.NO_ID;
        mFromPosition = RecyclerView.NO_POSITION;
        mCurrentPosition = RecyclerView.NO_POSITION;
        mRange = null;
    }
}
