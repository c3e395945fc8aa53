package net.ixlalor.h2launcher.customizations;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.OverScroller;

/**
 * Vertical dragging of a child of a parent view, for sliding cards. The parent feeds it its
 * touch events ({@link #shouldInterceptTouchEvent}, {@link #processTouchEvent}); once the finger
 * moves vertically past the touch slop over a child that the {@link Callback} gives a drag range,
 * that child is captured and follows the finger, clamped by the callback. On release the callback
 * decides where it goes ({@link #settleCapturedViewAt}); the settle runs frame by frame through
 * {@link #continueSettling}, which the parent calls from {@code computeScroll()}.
 *
 * The child is moved with its translationY, so a layout pass does not undo the slide. "Top" is
 * always the child's visual top in the parent: {@code getTop() + getTranslationY()}.
 */
public class DragHelper {

    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAGGING = 1;
    public static final int STATE_SETTLING = 2;

    private static final int BASE_SETTLE_DURATION = 256; // ms
    private static final int MAX_SETTLE_DURATION = 600; // ms

    /** Eases out: fast at first, slowing into the end. */
    private static final Interpolator sInterpolator = new Interpolator() {
        @Override
        public float getInterpolation(float t) {
            t -= 1.0f;
            return t * t * t * t * t + 1.0f;
        }
    };

    /**
     * What the owner decides: how far a child may be dragged, where it may go, and what happens
     * when it moves or is let go.
     */
    public static abstract class Callback {
        /** The captured view moved to {@code top} (by {@code dy}). */
        public void onViewPositionChanged(View changedView, int top, int dy) {
        }

        /**
         * The finger let go of the captured view, moving at {@code yvel} px/s (positive down).
         * Call {@link #settleCapturedViewAt} to send it somewhere.
         */
        public void onViewReleased(View releasedChild, float yvel) {
        }

        /** How far the child can move vertically; 0 means it cannot be dragged. */
        public int getViewVerticalDragRange(View child) {
            return 0;
        }

        /** Limits a proposed top of the child; the default keeps any top. */
        public int clampViewPositionVertical(View child, int top) {
            return top;
        }
    }

    private final ViewGroup mParentView;
    private final Callback mCallback;
    private final int mTouchSlop;
    private final float mMaxVelocity;
    private final float mMinVelocity;
    private final OverScroller mScroller;

    private int mDragState = STATE_IDLE;
    private View mCapturedView;
    private VelocityTracker mVelocityTracker;
    private boolean mTracking;
    private float mInitialMotionX;
    private float mInitialMotionY;
    private float mLastMotionY;
    private boolean mReleaseInProgress;

    /**
     * @param sensitivity how readily a drag starts; the touch slop is divided by it.
     */
    public static DragHelper create(ViewGroup forParent, float sensitivity, Callback cb) {
        return new DragHelper(forParent.getContext(), forParent, sensitivity, cb);
    }

    private DragHelper(Context context, ViewGroup forParent, float sensitivity, Callback cb) {
        mParentView = forParent;
        mCallback = cb;
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = (int) (vc.getScaledTouchSlop() / Math.max(sensitivity, 0.01f));
        mMaxVelocity = vc.getScaledMaximumFlingVelocity();
        mMinVelocity = vc.getScaledMinimumFlingVelocity();
        mScroller = new OverScroller(context, sInterpolator);
    }

    public int getTouchSlop() {
        return mTouchSlop;
    }

    public boolean isDragging() {
        return mDragState == STATE_DRAGGING;
    }

    public void setDragState(int state) {
        if (mDragState != state) {
            mDragState = state;
            if (state == STATE_IDLE) {
                mCapturedView = null;
            }
        }
    }

    /**
     * Forgets the current gesture. A drag in progress stops where it is (no release, no settle);
     * a settle already running carries on.
     */
    public void cancel() {
        mTracking = false;
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
        if (mDragState == STATE_DRAGGING) {
            setDragState(STATE_IDLE);
        }
    }

    /** Stops a settle where it is. */
    public void stopSettling() {
        if (mDragState == STATE_SETTLING) {
            mScroller.abortAnimation();
            setDragState(STATE_IDLE);
        }
    }

    private static int getViewTop(View view) {
        return view.getTop() + (int) view.getTranslationY();
    }

    private void moveViewTo(View view, int top) {
        int oldTop = getViewTop(view);
        int dy = top - oldTop;
        if (dy != 0) {
            view.setTranslationY(top - view.getTop());
            mCallback.onViewPositionChanged(view, top, dy);
        }
    }

    /** Puts {@code view} at {@code top} at once, without animation. */
    public void slideTo(View view, int top) {
        mScroller.abortAnimation();
        moveViewTo(view, top);
        if (mDragState == STATE_SETTLING) {
            setDragState(STATE_IDLE);
        }
    }

    /**
     * Animates {@code view} to {@code top}. Returns true if it has to move, so the caller must keep
     * calling {@link #continueSettling} until it ends.
     */
    public boolean smoothSlideViewTo(View view, int top) {
        mCapturedView = view;
        return startSettle(top, 0);
    }

    /**
     * Sends the captured view to {@code top}, carrying the release velocity. Only valid while a
     * release is being handled ({@link Callback#onViewReleased}).
     */
    public void settleCapturedViewAt(int top) {
        if (!mReleaseInProgress) {
            throw new IllegalStateException(
                    "settleCapturedViewAt may only be called from Callback.onViewReleased");
        }
        float yvel = 0;
        if (mVelocityTracker != null) {
            mVelocityTracker.computeCurrentVelocity(1000, mMaxVelocity);
            yvel = mVelocityTracker.getYVelocity();
        }
        startSettle(top, (int) yvel);
    }

    private boolean startSettle(int finalTop, int yvel) {
        if (mCapturedView == null) {
            return false;
        }
        int startTop = getViewTop(mCapturedView);
        int dy = finalTop - startTop;
        if (dy == 0) {
            mScroller.abortAnimation();
            setDragState(STATE_IDLE);
            return false;
        }
        mScroller.startScroll(0, startTop, 0, dy, computeSettleDuration(dy, yvel));
        setDragState(STATE_SETTLING);
        return true;
    }

    /** Longer for a longer way, shorter for a faster release. */
    private int computeSettleDuration(int dy, int yvel) {
        int range = Math.max(1, mCallback.getViewVerticalDragRange(mCapturedView));
        int duration;
        float absVel = Math.abs(yvel);
        if (absVel > mMinVelocity) {
            // Time the distance takes at the release speed, with a little slack.
            duration = (int) (1000f * Math.abs(dy) / absVel * 2);
        } else {
            duration = (int) ((1f + (float) Math.abs(dy) / range) * BASE_SETTLE_DURATION);
        }
        return Math.min(duration, MAX_SETTLE_DURATION);
    }

    /**
     * Advances a settle by one frame. Returns true while it still runs. With
     * {@code deferCallbacks} the end of the settle is marked idle on the next frame, so the
     * caller's current layout/draw pass is not disturbed.
     */
    public boolean continueSettling(boolean deferCallbacks) {
        if (mDragState != STATE_SETTLING) {
            return false;
        }
        boolean keepGoing = mScroller.computeScrollOffset();
        if (mCapturedView != null) {
            moveViewTo(mCapturedView, mScroller.getCurrY());
            if (keepGoing && mScroller.getCurrY() == mScroller.getFinalY()) {
                mScroller.abortAnimation();
                keepGoing = false;
            }
        } else {
            keepGoing = false;
        }
        if (!keepGoing) {
            if (deferCallbacks) {
                mParentView.post(mSetIdleRunnable);
            } else {
                setDragState(STATE_IDLE);
            }
        }
        return mDragState == STATE_SETTLING;
    }

    private final Runnable mSetIdleRunnable = new Runnable() {
        @Override
        public void run() {
            if (mDragState == STATE_SETTLING && mScroller.isFinished()) {
                setDragState(STATE_IDLE);
            }
        }
    };

    /** The topmost child under the point that the callback lets be dragged, or null. */
    private View findDraggableChildUnder(float x, float y) {
        for (int i = mParentView.getChildCount() - 1; i >= 0; i--) {
            View child = mParentView.getChildAt(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            float left = child.getLeft() + child.getTranslationX();
            float top = child.getTop() + child.getTranslationY();
            if (x >= left && x < left + child.getWidth() && y >= top && y < top + child.getHeight()
                    && mCallback.getViewVerticalDragRange(child) > 0) {
                return child;
            }
        }
        return null;
    }

    private void capture(View child) {
        mScroller.abortAnimation();
        mCapturedView = child;
        setDragState(STATE_DRAGGING);
    }

    private void trackMovement(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void startTracking(MotionEvent ev) {
        cancel();
        mTracking = true;
        mInitialMotionX = ev.getX();
        mInitialMotionY = ev.getY();
        mLastMotionY = mInitialMotionY;
        trackMovement(ev);
    }

    /** True once the move is vertical and past the slop over a draggable child. */
    private boolean tryStartDrag(MotionEvent ev) {
        float dx = ev.getX() - mInitialMotionX;
        float dy = ev.getY() - mInitialMotionY;
        if (Math.abs(dy) > mTouchSlop && Math.abs(dy) > Math.abs(dx)) {
            View child = findDraggableChildUnder(mInitialMotionX, mInitialMotionY);
            if (child != null) {
                capture(child);
                // Follow from here on, so the view does not jump by the slop.
                mLastMotionY = ev.getY();
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the parent should take over the gesture from its children.
     */
    public boolean shouldInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTracking(ev);
                // A touch on a settling view catches it.
                if (mDragState == STATE_SETTLING) {
                    View child = findDraggableChildUnder(ev.getX(), ev.getY());
                    if (child != null && child == mCapturedView) {
                        capture(child);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mTracking) {
                    break;
                }
                trackMovement(ev);
                if (mDragState != STATE_DRAGGING) {
                    tryStartDrag(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                cancel();
                break;
        }
        return mDragState == STATE_DRAGGING;
    }

    /**
     * Handles a touch event that reached the parent's own onTouchEvent.
     */
    public void processTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                startTracking(ev);
                View child = findDraggableChildUnder(ev.getX(), ev.getY());
                if (child != null) {
                    capture(child);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!mTracking) {
                    startTracking(ev);
                    break;
                }
                trackMovement(ev);
                if (mDragState != STATE_DRAGGING) {
                    tryStartDrag(ev);
                    break;
                }
                float y = ev.getY();
                int dy = (int) (y - mLastMotionY);
                if (dy != 0 && mCapturedView != null) {
                    int oldTop = getViewTop(mCapturedView);
                    int top = mCallback.clampViewPositionVertical(mCapturedView, oldTop + dy);
                    moveViewTo(mCapturedView, top);
                    // Only the pixels actually applied are consumed.
                    mLastMotionY += dy;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (mDragState == STATE_DRAGGING) {
                    trackMovement(ev);
                    release();
                }
                cancel();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragState == STATE_DRAGGING) {
                    release();
                }
                cancel();
                break;
        }
    }

    private void release() {
        float yvel = 0;
        if (mVelocityTracker != null) {
            mVelocityTracker.computeCurrentVelocity(1000, mMaxVelocity);
            yvel = mVelocityTracker.getYVelocity();
            if (Math.abs(yvel) < mMinVelocity) {
                yvel = 0;
            }
        }
        mReleaseInProgress = true;
        mCallback.onViewReleased(mCapturedView, yvel);
        mReleaseInProgress = false;
        // Nothing was settled: the drag simply ends.
        if (mDragState == STATE_DRAGGING) {
            setDragState(STATE_IDLE);
        }
    }
}
