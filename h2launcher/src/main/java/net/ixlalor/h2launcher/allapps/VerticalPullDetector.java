package net.ixlalor.h2launcher.allapps;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns a stream of touch events into a vertical pull: IDLE until the finger has moved past the
 * touch slop in an allowed direction, then DRAGGING (the listener gets the displacement since the
 * drag began and the velocity), then SETTLING after the finger lifts, until the owner calls
 * {@link #finishedScrolling()}.
 *
 * Displacement and velocity are positive downwards; velocity is in pixels per millisecond.
 */
public class VerticalPullDetector {

    public static final int DIRECTION_UP = 1;
    public static final int DIRECTION_DOWN = 1 << 1;

    /** Release speed, in dp per millisecond, from which a release counts as a fling. */
    private static final float FLING_THRESHOLD_DP_PER_MS = 0.6f;

    /** Time constant of the velocity's low-pass filter, in milliseconds. */
    private static final float VELOCITY_FILTER_MS = 16f;

    private enum State {
        IDLE, DRAGGING, SETTLING
    }

    public interface Listener {
        /** @param start true when the drag begins from rest, false when it takes over a settle. */
        void onDragStart(boolean start);

        boolean onDrag(float displacement, float velocity);

        void onDragEnd(float velocity, boolean fling);
    }

    private final float mTouchSlop;
    private final float mFlingThreshold;

    private Listener mListener;
    private State mState = State.IDLE;
    private int mScrollConditions;
    private boolean mIgnoreSlopWhenSettling;

    private float mDownX;
    private float mDownY;
    private float mLastY;
    private long mLastEventTime;
    private float mVelocity;
    // Displacement at the moment the drag began, so the reported drag starts at zero.
    private float mDisplacementShift;

    public VerticalPullDetector(Context context) {
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mFlingThreshold = FLING_THRESHOLD_DP_PER_MS
                * context.getResources().getDisplayMetrics().density;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * @param scrollDirectionFlags the directions ({@link #DIRECTION_UP}, {@link #DIRECTION_DOWN})
     *        in which a pull may start; 0 lets none start.
     * @param ignoreSlop whether a touch during SETTLING takes over at once, without the slop.
     */
    public void setDetectableScrollConditions(int scrollDirectionFlags, boolean ignoreSlop) {
        mScrollConditions = scrollDirectionFlags;
        mIgnoreSlopWhenSettling = ignoreSlop;
    }

    public boolean isIdleState() {
        return mState == State.IDLE;
    }

    public boolean isDraggingState() {
        return mState == State.DRAGGING;
    }

    public boolean isDraggingOrSettling() {
        return mState == State.DRAGGING || mState == State.SETTLING;
    }

    /** The owner's settle animation has ended. */
    public void finishedScrolling() {
        mState = State.IDLE;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                mLastY = mDownY;
                mLastEventTime = ev.getEventTime();
                mVelocity = 0;
                mDisplacementShift = 0;
                if (mState == State.SETTLING && mIgnoreSlopWhenSettling) {
                    startDrag(false);
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                float y = ev.getY();
                mVelocity = computeVelocity(y - mLastY, ev.getEventTime());
                mLastY = y;
                float displacement = y - mDownY;
                if (mState != State.DRAGGING && shouldStartDrag(ev.getX() - mDownX, displacement)) {
                    mDisplacementShift = displacement;
                    startDrag(mState == State.IDLE);
                }
                if (mState == State.DRAGGING && mListener != null) {
                    mListener.onDrag(displacement - mDisplacementShift, mVelocity);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mState == State.DRAGGING) {
                    mState = State.SETTLING;
                    if (mListener != null) {
                        mListener.onDragEnd(mVelocity, Math.abs(mVelocity) > mFlingThreshold);
                    }
                }
                break;
        }
        return true;
    }

    private void startDrag(boolean fromRest) {
        mState = State.DRAGGING;
        if (mListener != null) {
            mListener.onDragStart(fromRest);
        }
    }

    private boolean shouldStartDrag(float dx, float dy) {
        // A mostly horizontal move is not a pull.
        if (Math.abs(dy) < Math.abs(dx)) {
            return false;
        }
        boolean directionAllowed = (dy > 0 && (mScrollConditions & DIRECTION_DOWN) != 0)
                || (dy < 0 && (mScrollConditions & DIRECTION_UP) != 0);
        if (!directionAllowed) {
            return false;
        }
        boolean slopIgnored = mState == State.SETTLING && mIgnoreSlopWhenSettling;
        return slopIgnored || Math.abs(dy) > mTouchSlop;
    }

    /**
     * Folds a new movement of {@code delta} pixels at time {@code now} (ms) into the smoothed
     * velocity and returns it. A sample with no usable time step leaves the velocity as it was.
     */
    public float computeVelocity(float delta, long now) {
        long dt = now - mLastEventTime;
        mLastEventTime = now;
        if (dt <= 0 || dt > 1000) {
            return mVelocity;
        }
        float sample = delta / dt;
        float weight = dt / (dt + VELOCITY_FILTER_MS);
        mVelocity = weight * sample + (1 - weight) * mVelocity;
        return mVelocity;
    }
}
