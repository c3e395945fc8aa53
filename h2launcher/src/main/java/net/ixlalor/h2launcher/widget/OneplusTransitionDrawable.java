package net.ixlalor.h2launcher.widget;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;

import net.ixlalor.h2launcher.FastBitmapDrawable;

/**
 * Two-layer fade: mAlpha is the opacity of layer 1 drawn over layer 0, moving from mFrom to mTo
 * over mDuration ms. Needs at least two layers, since getDrawable(1) is read throughout.
 */
public class OneplusTransitionDrawable extends LayerDrawable implements Drawable.Callback {
    /**
     * A transition is about to start.
     */
    private static final int TRANSITION_STARTING = 0;

    /**
     * The transition has started and the animation is in progress
     */
    private static final int TRANSITION_RUNNING = 1;

    /**
     * No transition will be applied
     */
    private static final int TRANSITION_NONE = 2;
    private boolean mCrossFade;
    private int mDuration;
    private AnimationDoneCallback mAnimationDoneCallback;
    private int mFrom;
    private int mTo;
    private int mTransitionState = TRANSITION_NONE;
    private boolean mReverse;
    private long mStartTimeMillis;
    private int mAlpha = 0;
    private boolean mHideFirstLayer;

    private int mOriginalDuration;
    private Drawable mBaseDrawable;

    public OneplusTransitionDrawable(Drawable[] layers) {
        super(layers);
    }

    /**
     * Fades layer 1 in from 0 to 255. The clock starts at the next draw, not here.
     */
    public void startTransition(int durationMillis) {
        mFrom = 0;
        mTo = 255;
        mAlpha = 0;
        mOriginalDuration = durationMillis;
        mDuration = durationMillis;
        mReverse = false;
        mTransitionState = TRANSITION_STARTING;
        invalidateSelf();
    }

    public void resetTransition() {
        mAlpha = 0;
        mTransitionState = TRANSITION_NONE;
        invalidateSelf();
    }

    /**
     * Reverses the transition, picking up where the transition currently is.
     * If the transition is not currently running, this will start the transition
     * with the specified duration. If the transition is already running, the
     * duration is derived from the time elapsed so far.
     * <p>
     * @param duration The duration of the transition, in milliseconds. This
     * will be ignored if the transition is currently running.
     */
    public void reverseTransition(int duration) {
        // Animate from whatever alpha we are *now* to the
        // new target alpha (based on whether we're going to fade in or out)
        long time = SystemClock.uptimeMillis();

        // If the last transition has finished, this flips it fully to the opposite direction with
        // the given duration.
        if ((time - mStartTimeMillis) > mDuration) {
            // We have fully transitioned to the previous target;
            // start to fade in the other direction
            if (mTo == 0) {
                mFrom = 0;
                mTo = 255;
                mAlpha = 0;
                mReverse = false;

            } else {
                mFrom = 255;
                mTo = 0;
                mAlpha = 255;
                mReverse = true;
            }
            mOriginalDuration = duration;
            mDuration = duration;

            mTransitionState = TRANSITION_STARTING;
            invalidateSelf();
        } else {
            // Let's continue changing and reverse from there

            mReverse = !mReverse;

            mFrom = mAlpha;
            mTo = mReverse ? 0 : 255;

            // Fading out takes as long as has already elapsed, and fading back in takes what
            // remains of mOriginalDuration. With 300 ms original and a reverse at 100 ms, the fade
            // out lasts 100 ms.
            mDuration = (int) (mReverse ? time - mStartTimeMillis : mOriginalDuration -
                    (time - mStartTimeMillis));

            mTransitionState = TRANSITION_STARTING;
        }

    }

    /**
     * Draws the layers according to the current state of the transition.
     *
     * @param canvas The canvas to paint into.
     */
    @Override
    public void draw(Canvas canvas) {
        boolean done = true;
        switch (mTransitionState) {
            case TRANSITION_STARTING:
                // Starting the clock on the first frame keeps a late first draw from eating into
                // the duration.
                mStartTimeMillis = SystemClock.uptimeMillis();

                done = false;
                mTransitionState = TRANSITION_RUNNING;

                break;

            case TRANSITION_RUNNING:
                if (mStartTimeMillis >= 0) {
                    float normalized = (float) (SystemClock.uptimeMillis()
                            - mStartTimeMillis) / mDuration;

                    // If duration is 0 anyway we want to be done.
                    done = normalized >= 1.0f;
                    normalized = Math.min(normalized, 1.0f);
                    // Halfway from 255 to 0 gives 255 - 127.5, truncated to 127.
                    mAlpha = (int) (mFrom + (mTo - mFrom) * normalized);
                }
                break;
        }

        final int alpha = mAlpha;
        final boolean crossFade = mCrossFade;

        /*
         * Paint cases
         * 1. done
         *
         * draw drawable(0)
         * draw drawable(1)
         *
         * 2. not done
         *
         * draw base drawable, if any
         * draw drawable(0) [alpha]
         * draw drawable(1) [alpha]
         */

        if (done) {
            if (mHideFirstLayer) {
                // The zero alpha stays on layer 0. Only the cross-fade path below sets it back to
                // 255.
                getDrawable(0).setAlpha(0);
            } else if (!crossFade || alpha == 0) {
                getDrawable(0).draw(canvas);
            }
            // A finished fade out (alpha 0) shows layer 0 alone.
            if (alpha == 0xFF) {
                getDrawable(1).draw(canvas);
            }
            // This runs on every draw that finds the transition done, including when state is
            // NONE.
            if (mAnimationDoneCallback != null) {
                mAnimationDoneCallback.onAnimationDone(getDrawable(0), getDrawable (1));
            }
        } else {
            if (mBaseDrawable != null) {
                mBaseDrawable.draw(canvas);
            }

            Drawable d = getDrawable(0);

            if (crossFade) {
                // Layer 0 gets the inverse alpha so the pair adds up to full opacity. It is
                // restored afterwards.
                d.setAlpha(0xFF - alpha);
            }
            d.draw(canvas);
            if (crossFade) {
                d.setAlpha(0xFF);
            }
            if (alpha > 0) {
                d = getDrawable(1);
                d.setAlpha(alpha);
                d.draw(canvas);
                // Restored so that the done branch, which draws layer 1 without setting alpha,
                // finds it opaque.
                d.setAlpha(0xFF);
            }

            if (!done) {
                // Schedules the next frame, which is what advances the animation.
                invalidateSelf();
            }
        }
    }

    /**
     * <p>Enables or disables the cross fade of the drawable. When cross fade
     * is disabled, the first drawable is always drawn opaque. With cross
     * fade enabled, the first drawable is drawn with the opposite alpha of
     * the second drawable. Cross fade is disabled by default.</p>
     *
     * @param enabled True to enable cross fading, false otherwise.
     */
    public void setCrossFadeEnabled(boolean enabled) {
        mCrossFade = enabled;
    }

    /**
     * Indicates whether cross fade is enabled for this transition.
     *
     * @return true if cross fading is enabled, false otherwise.
     *
     * @see #setCrossFadeEnabled(boolean)
     */
    public boolean isCrossFadeEnabled() {
        return mCrossFade;
    }

    public void setFirstLayerHidden(boolean enabled) {
        mHideFirstLayer = enabled;
    }

    public boolean isFirstLayerHidden() {
        return mHideFirstLayer;
    }
    /**
     * Return whether animation is running.
     *
     * @return true if the transition is running otherwise false.
     */
    public boolean isRunning() {
        // draw never moves the state out of RUNNING, so this stays true after the fade completes,
        // until reset or cancel.
        return mTransitionState == TRANSITION_RUNNING;
    }

    public void setAnimationDoneCallback(AnimationDoneCallback callback) {
        mAnimationDoneCallback = callback;
    }

    public int getTransitionAlpha() {
        return mAlpha;
    }

    public void setBaseDrawable(Drawable baseDrawable) {
        mBaseDrawable = baseDrawable;
    }

    public void cancelTransition() {
        // Leaves mAlpha and the layers as last drawn. onAnimationCancel fires only if a transition
        // had been started.
        if (mTransitionState != TRANSITION_NONE) {
            mTransitionState = TRANSITION_NONE;
            if (mAnimationDoneCallback != null) {
                mAnimationDoneCallback.onAnimationCancel(getDrawable(0), getDrawable (1));
            }
        }
    }

    public interface AnimationDoneCallback {
        void onAnimationCancel(Drawable first, Drawable second);

        void onAnimationDone(Drawable first, Drawable second);
    }

    /**
     * Only FastBitmapDrawable layers react, and others are skipped. isPressed and getBrightness
     * read layer 1 alone.
     */
    public void setPressed(boolean pressed) {
        setDrawablePressed(mBaseDrawable, pressed);
        setDrawablePressed(getDrawable(0), pressed);
        setDrawablePressed(getDrawable(1), pressed);
    }

    private void setDrawablePressed(Drawable drawable, boolean pressed) {
        if (drawable != null && drawable instanceof FastBitmapDrawable) {
            ((FastBitmapDrawable) drawable).setPressed(pressed);
        }
    }

    public boolean isPressed() {
        Drawable d = getDrawable(1);
        if (d != null && d instanceof FastBitmapDrawable)
            return ((FastBitmapDrawable) d).isPressed();
        return false;
    }

    public int getBrightness() {
        Drawable d = getDrawable(1);
        if (d != null && d instanceof FastBitmapDrawable)
            return ((FastBitmapDrawable) d).getBrightness();
        return 0;
    }

    public void setBrightness(int brightness) {
        setDrawableBrightness(mBaseDrawable, brightness);
        setDrawableBrightness(getDrawable(0), brightness);
        setDrawableBrightness(getDrawable(1), brightness);
    }

    private void setDrawableBrightness(Drawable drawable, int brightness) {
        if (drawable != null && drawable instanceof FastBitmapDrawable) {
            ((FastBitmapDrawable)drawable).setBrightness(brightness);
        }
    }
}
