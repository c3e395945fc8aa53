/*
 * Animates a view's alpha and X/Y translation from wherever they stand to set targets. The builder
 * methods mark which properties move and store their end values in parallel arrays. The
 * constructor makes the animator's value run from 0 to 1 and registers two listeners: the animator
 * itself for each frame, and an adapter for start and end. The start values are captured on the
 * first frame and blended toward the ends on each frame. Any hardware layer this animator turned
 * on is undone at the end.
 */
package net.ixlalor.h2launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * An {@link Animator} that moves a view's alpha and translation to target values, so view
 * animations can be kept in animator lists and played in an AnimatorSet. The start values are read
 * off the view when the animation actually starts (after any start delay), as a view property
 * animation does. {@link #withLayer()} renders the view into a hardware layer while it runs.
 */
public class LauncherViewPropertyAnimator extends ValueAnimator
        implements ValueAnimator.AnimatorUpdateListener {

    /**
     * Indices into the three per-property arrays, which PROPERTY_COUNT sizes.
     */
    private static final int ALPHA = 0;
    private static final int TRANSLATION_X = 1;
    private static final int TRANSLATION_Y = 2;
    private static final int PROPERTY_COUNT = 3;

    private final View mTarget;
    private final boolean[] mAnimating = new boolean[PROPERTY_COUNT];
    private final float[] mStartValues = new float[PROPERTY_COUNT];
    private final float[] mEndValues = new float[PROPERTY_COUNT];

    /**
     * Cleared on each start, so a replay reads fresh start values on its first frame.
     */
    private boolean mStartValuesTaken;
    private boolean mWithLayer;
    private int mPreviousLayerType = View.LAYER_TYPE_NONE;
    private boolean mLayerSet;

    public LauncherViewPropertyAnimator(View target) {
        mTarget = target;
        // The animated value, after interpolation, is used directly as the blend fraction.
        setFloatValues(0f, 1f);
        addUpdateListener(this);
        // Added first, so it runs before the callers' listeners.
        addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                mStartValuesTaken = false;
                // A view that already has a hardware layer is left alone, so the end handler won't
                // reset a layer this animator didn't set.
                if (mWithLayer && mTarget.getLayerType() != View.LAYER_TYPE_HARDWARE) {
                    mPreviousLayerType = mTarget.getLayerType();
                    mTarget.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    mLayerSet = true;
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // ValueAnimator also calls onAnimationEnd after a cancel, so a cancelled run
                // restores the layer too.
                if (mLayerSet) {
                    mTarget.setLayerType(mPreviousLayerType, null);
                    mLayerSet = false;
                }
            }
        });
    }

    public LauncherViewPropertyAnimator alpha(float value) {
        return animateTo(ALPHA, value);
    }

    public LauncherViewPropertyAnimator translationX(float value) {
        return animateTo(TRANSLATION_X, value);
    }

    public LauncherViewPropertyAnimator translationY(float value) {
        return animateTo(TRANSLATION_Y, value);
    }

    public LauncherViewPropertyAnimator withLayer() {
        mWithLayer = true;
        return this;
    }

    @Override
    public LauncherViewPropertyAnimator setDuration(long duration) {
        super.setDuration(duration);
        return this;
    }

    private LauncherViewPropertyAnimator animateTo(int property, float value) {
        // Calling the same setter twice keeps only the last target.
        mAnimating[property] = true;
        mEndValues[property] = value;
        return this;
    }

    private float readProperty(int property) {
        switch (property) {
            case ALPHA:
                return mTarget.getAlpha();
            case TRANSLATION_X:
                return mTarget.getTranslationX();
            // TRANSLATION_Y is the only index that reaches this branch.
            default:
                return mTarget.getTranslationY();
        }
    }

    private void writeProperty(int property, float value) {
        switch (property) {
            case ALPHA:
                mTarget.setAlpha(value);
                break;
            case TRANSLATION_X:
                mTarget.setTranslationX(value);
                break;
            default:
                mTarget.setTranslationY(value);
                break;
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The values are read here rather than in onAnimationStart, so they reflect the view after
        // any start delay.
        if (!mStartValuesTaken) {
            for (int i = 0; i < PROPERTY_COUNT; i++) {
                if (mAnimating[i]) {
                    mStartValues[i] = readProperty(i);
                }
            }
            mStartValuesTaken = true;
        }
        // This is a Float because the range was set with setFloatValues.
        float fraction = (Float) animation.getAnimatedValue();
        for (int i = 0; i < PROPERTY_COUNT; i++) {
            if (mAnimating[i]) {
                // For example, alpha from 0.2 to 1 at a fraction of 0.5 gives 0.2 + 0.8 × 0.5 =
                // 0.6. Properties that were never set are not written.
                writeProperty(i, mStartValues[i] + (mEndValues[i] - mStartValues[i]) * fraction);
            }
        }
    }
}
