/*
 * Drives the switch between the workspace and the folders view through one progress value: 1 means
 * the workspace is showing and 0 means the folders view is fully shown. Touch events pass through
 * onControllerInterceptTouchEvent into a VerticalPullDetector, whose drag callbacks turn finger
 * displacement into progress. On release, onDragEnd picks a direction and stores a duration.
 * animateToFolders and animateToWorkspace then add an animator of the "progress" property to the
 * caller's AnimatorSet. Every progress change goes through setProgress, which fades the scrim,
 * moves the folders view and workspace, and shows or dismisses the folder tutorial. setupViews
 * must run before any progress change.
 */
package net.ixlalor.h2launcher;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.support.annotation.Keep;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.PathInterpolator;

import net.ixlalor.h2launcher.allapps.VerticalPullDetector;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.TouchController;

public class FoldersTransitionController implements TouchController, View.OnLayoutChangeListener, VerticalPullDetector.Listener {
    private static final float PARALLAX_COEFFICIENT = 0.125f;
    private static final int SINGLE_FRAME_MS = 16;
    private static final String TAG = FoldersTransitionController.class.getSimpleName();
    /**
     * Length in ms of the workspace's part of the transition; calculateDuration also uses it as
     * the upper limit for release durations.
     */
    private static final float WORKSPACE_ANIM_DURATION = 175.0f;
    private long mAnimationDuration;
    /**
     * Latest velocity, either stored by onDrag during a drag or derived in setProgress while an
     * animator runs; the animate methods use it to project one frame ahead.
     */
    private float mContainerVelocity;
    private AnimatorSet mCurrentAnimation;
    private final VerticalPullDetector mDetector;
    private FoldersContainerView mFoldersView;
    private final float mFoldersScrimAlpha;
    private Launcher mLauncher;
    private boolean mNoIntercept;
    /**
     * Transition position, 1 for workspace and 0 for folders; it starts at 1.
     */
    private float mProgress;
    /**
     * Pixels of displacement that equal a full 0-to-1 progress change; it stays zero until
     * onLayoutChange sees the folders view laid out.
     */
    private float mShiftRange;
    /**
     * Progress when the current drag began; onDrag adds the total displacement to it instead of
     * accumulating deltas.
     */
    private float mShiftStart;
    private Workspace mWorkspace;
    /**
     * Progress below which the workspace stays at its folders-end state; only the range from here
     * to 1 moves the workspace.
     */
    private final float mWorkspaceEndProgress;
    private final PathInterpolator mPathInterpolator = new PathInterpolator(0.0f, 0.0f, 0.2f, 1.0f);

    public enum State {
        FOLDER,
        WORKSPACE
    }

    public FoldersTransitionController(Context context) {
        // The context must be the Launcher activity, otherwise this cast throws.
        this.mLauncher = (Launcher) context;
        this.mProgress = 1.0f;
        Resources res = context.getResources();
        int foldersTransitionTime = res.getInteger(R.integer.config_foldersTransitionTime);
        this.mFoldersScrimAlpha = res.getInteger(R.integer.config_workspaceScrimAlpha) / 100.0f;
        // Example: a transition time of 350 gives (350 - 175) / 350 = 0.5, so the workspace only
        // animates in the half of the range nearest 1.
        this.mWorkspaceEndProgress = (foldersTransitionTime - WORKSPACE_ANIM_DURATION) / foldersTransitionTime;
        this.mDetector = new VerticalPullDetector(this.mLauncher);
        this.mDetector.setListener(this);
    }

    public void setupViews(FoldersContainerView foldersContainerView, Workspace workspace) {
        this.mFoldersView = foldersContainerView;
        this.mWorkspace = workspace;
        this.mFoldersView.addOnLayoutChangeListener(this);
    }

    /**
     * True only while an AnimatorSet registered by an animate method is running; endAnimation
     * clears the reference.
     */
    public boolean isAnimating() {
        return this.mCurrentAnimation != null && this.mCurrentAnimation.isRunning();
    }

    @Keep
    public void setProgress(float progress) {
        float interpolatedProgress;
        float prevProgress = this.mProgress;
        // Pixel position before the update, compared with the new one below to derive velocity
        // when no drag is feeding it.
        float prevValue = this.mProgress * this.mShiftRange;
        this.mProgress = progress;
        // Remaps the workspace part to 0..1; with an end progress of 0.5, progress 0.75 becomes
        // 0.5 and anything below 0.5 becomes 0.
        if (progress < this.mWorkspaceEndProgress) {
            interpolatedProgress = 0.0f;
        } else {
            interpolatedProgress = (progress - this.mWorkspaceEndProgress) / (1.0f - this.mWorkspaceEndProgress);
        }
        float interpolationProgress = this.mPathInterpolator.getInterpolation(Utilities.boundToRange(interpolatedProgress, 0.0f, 1.0f));
        // With a configured scrim of 50, the folders end (interpolation 0) gives alpha (int) 127.5
        // = 127, and the workspace end gives 0.
        int alpha = (int) (255.0f * this.mFoldersScrimAlpha * (1.0f - interpolationProgress));
        int backgroundColor = Color.argb(alpha, 0, 0, 0);
        // In icon rearrangement mode the scrim goes on the content view instead of on the
        // container.
        if (this.mLauncher.isIconRearrangementMode()) {
            this.mFoldersView.getContentView().setBackgroundColor(backgroundColor);
        } else {
            this.mFoldersView.setBackgroundColor(backgroundColor);
        }
        this.mFoldersView.setProgress(progress);
        float value = this.mShiftRange * progress;
        this.mWorkspace.setWorkspaceYTranslationAndAlpha(0.0f, interpolationProgress, this.mDetector.isDraggingState());
        // During a drag, onDrag has already stored the detector's velocity; it is recomputed here
        // only for animator-driven updates.
        if (!this.mDetector.isDraggingState()) {
            this.mContainerVelocity = this.mDetector.computeVelocity(value - prevValue, System.currentTimeMillis());
        }
        if (this.mLauncher.isIconRearrangementMode()) {
            return;
        }
        // The tutorial shows on arriving at 0 from another value and is dismissed on leaving 0;
        // repeated calls with the same value do neither.
        if (Float.compare(progress, 0.0f) == 0 && Float.compare(prevProgress, this.mProgress) != 0) {
            this.mLauncher.showFolderTutorial();
        } else if (Float.compare(prevProgress, 0.0f) == 0 && Float.compare(prevProgress, this.mProgress) != 0) {
            this.mLauncher.dismissFolderTutorial();
        }
    }

    /**
     * Example: velocity 0 gives divisor 2, so 600 ms per full range; a travel of 0.2 gives 120 ms,
     * and 0.5 gives 300, capped to 175. Velocity 10 gives 240 × 0.2 = 48, raised to 100.
     */
    private void calculateDuration(float velocity, float disp) {
        float halfVelocity = Math.abs(velocity * 0.5f);
        float velocityDivisor = Math.max(2.0f, halfVelocity);
        float travelDistance = Math.max(0.2f, disp / this.mShiftRange);
        this.mAnimationDuration = (long) Math.min(WORKSPACE_ANIM_DURATION, Math.max(100.0f, 1200.0f / velocityDivisor * travelDistance));
    }

    /**
     * With an idle detector the transition is not following a drag, so the given duration is used
     * and the folders view is made visible. After a drag, the duration stored by onDragEnd is kept
     * and the argument is ignored. Returns true only in the idle case; the caller starts the set.
     */
    public boolean animateToFolders(AnimatorSet workspaceAnim, long duration) {
        boolean appsViewAnimated;
        if (this.mDetector.isIdleState()) {
            appsViewAnimated = true;
            this.mAnimationDuration = duration;
            prepare();
        } else {
            appsViewAnimated = false;
            float currentProgress = this.mProgress;
            float shiftRange = this.mShiftRange;
            // Advance by one frame at the current drag velocity
            float nextFrameProgress = currentProgress + ((this.mContainerVelocity * 16.0f) / shiftRange);
            // The projection is applied only if it does not pass 0; otherwise the animator starts
            // from the current progress.
            if (nextFrameProgress >= 0.0f) {
                this.mProgress = nextFrameProgress;
            }
        }
        // Animates from wherever progress stands now to 0, calling setProgress on each frame.
        ObjectAnimator oa = ObjectAnimator.ofFloat(this, "progress", this.mProgress, 0.0f);
        oa.setDuration(this.mAnimationDuration);
        workspaceAnim.play(oa);
        workspaceAnim.addListener(new AnimatorListenerAdapter() {
            // AnimatorSet still calls onAnimationEnd after a cancel, so this flag keeps a
            // cancelled run from snapping to the folder state.
            boolean canceled = false;

            @Override
            public void onAnimationCancel(Animator animation) {
                this.canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!this.canceled) {
                    FoldersTransitionController.this.endAnimation(State.FOLDER);
                }
            }
        });
        this.mCurrentAnimation = workspaceAnim;
        return appsViewAnimated;
    }

    /**
     * Mirror of animateToFolders toward progress 1. This listener has no cancel flag, so a
     * cancelled run still ends in the workspace state.
     */
    public boolean animateToWorkspace(AnimatorSet workspaceAnim, long duration) {
        boolean appsViewAnimated;
        if (this.mDetector.isIdleState()) {
            appsViewAnimated = true;
            prepare();
            this.mAnimationDuration = duration;
        } else {
            appsViewAnimated = false;
            float currentProgress = this.mProgress;
            float shiftRange = this.mShiftRange;
            // Advance by one frame at the current drag velocity
            float nextFrameProgress = currentProgress + ((this.mContainerVelocity * 16.0f) / shiftRange);
            // The projection is applied only if it stays at or below 1.
            if (nextFrameProgress <= 1.0f) {
                this.mProgress = nextFrameProgress;
            }
        }
        ObjectAnimator oa = ObjectAnimator.ofFloat(this, "progress", this.mProgress, 1.0f);
        oa.setDuration(this.mAnimationDuration);
        workspaceAnim.play(oa);
        workspaceAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Stops any pending scrollbar-show animation as the exit begins, when the folders
                // view has a scrollbar.
                if (FoldersTransitionController.this.mFoldersView.getFolderScrollBar() != null) {
                    FoldersTransitionController.this.mFoldersView.getFolderScrollBar().cancelShowScrollbarAnimation();
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                FoldersTransitionController.this.endAnimation(State.WORKSPACE);
            }
        });
        this.mCurrentAnimation = workspaceAnim;
        return appsViewAnimated;
    }

    /**
     * Reads the detector, not the animators: true while a drag or its settle is in progress.
     */
    public boolean isTransitioning() {
        return this.mDetector.isDraggingOrSettling();
    }

    private void prepare() {
        // Only ever makes the folders view visible; hiding happens in endAnimation.
        if (!this.mLauncher.isFoldersViewVisible()) {
            Logger.d(TAG, "prepare# show folders view");
            this.mFoldersView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Snaps to the final state. For WORKSPACE it hides the view and closes the folder before
     * setting progress 1, then removes the folder; either way the detector is reset and the
     * animation reference dropped.
     */
    public void endAnimation(State state) {
        if (state == State.FOLDER) {
            setProgress(0.0f);
        } else {
            Logger.d(TAG, "endAnimation# dismiss folders view");
            this.mFoldersView.setVisibility(View.GONE);
            this.mLauncher.closeFolder();
            setProgress(1.0f);
            this.mFoldersView.removeFolder();
        }
        this.mDetector.finishedScrolling();
        this.mCurrentAnimation = null;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int leftWas, int topWas, int rightWas, int bottomWas) {
        if (v instanceof FoldersContainerView) {
            // Integer division: a height of 1601 gives a range of 800.
            this.mShiftRange = (bottom - top) / 2;
        }
    }

    @Override
    public void onDragStart(boolean start) {
        Logger.d(TAG, "onDragStart# launcher state=" + this.mLauncher.getState());
        // Anchors the drag at the present progress, which may be mid-animation.
        this.mShiftStart = this.mProgress;
        if (start) {
            prepare();
        }
    }

    @Override
    public boolean onDrag(float displacement, float velocity) {
        // Drags are refused until setupViews has run.
        if (this.mFoldersView == null) {
            return false;
        }
        this.mContainerVelocity = velocity;
        // Example: start 1, range 800, displacement -200 gives 0.75; results are clamped to 0..1.
        float progress = Math.min(Math.max(0.0f, this.mShiftStart + (displacement / this.mShiftRange)), 1.0f);
        setProgress(progress);
        return true;
    }

    @Override
    public void onDragEnd(float velocity, boolean fling) {
        Logger.d(TAG, "onDragEnd# launcher state=" + this.mLauncher.getState());
        if (this.mFoldersView == null) {
            return;
        }
        // Without a fling, progress at 0.33 or more heads to the workspace and less heads to
        // folders. A fling with negative velocity heads to folders, any other fling to the
        // workspace. Duration uses the remaining pixels: progress 0.5 with range 800 leaves 400
        // either way.
        if (!fling) {
            if (this.mProgress >= 0.33f) {
                calculateDuration(velocity, Math.abs(this.mShiftRange * (1.0f - this.mProgress)));
                this.mLauncher.closeFolder();
                return;
            } else {
                calculateDuration(velocity, Math.abs(this.mShiftRange * this.mProgress));
                this.mLauncher.showFoldersView(true);
                return;
            }
        }
        if (velocity < 0.0f) {
            calculateDuration(velocity, Math.abs(this.mShiftRange * this.mProgress));
            this.mLauncher.showFoldersView(true);
            return;
        }
        calculateDuration(velocity, Math.abs(this.mShiftRange * (1.0f - this.mProgress)));
        this.mLauncher.closeFolder();
    }

    @Override
    public boolean onControllerTouchEvent(MotionEvent ev) {
        // Touches reach the detector only while the folders view is visible.
        return this.mLauncher.isFoldersViewVisible() && this.mDetector.onTouchEvent(ev);
    }

    @Override
    public boolean onControllerInterceptTouchEvent(MotionEvent ev) {
        Folder folder;
        // The decision is made on ACTION_DOWN and kept in mNoIntercept for the rest of the
        // gesture.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            this.mNoIntercept = false;
            if (this.mFoldersView != null) {
                folder = this.mFoldersView.getCurrentFolder();
            } else {
                folder = null;
            }
            if (!this.mLauncher.isFoldersViewVisible()) {
                Logger.d(TAG, "onInterceptTouchEvent# not in folders mode");
                this.mNoIntercept = true;
            } else if (this.mLauncher.isFoldersViewVisible() && folder != null && !folder.isScrolledToTop()) {
                Logger.d(TAG, "onInterceptTouchEvent# folders mode but can't scroll the container");
                this.mNoIntercept = true;
            } else if (this.mLauncher.isFoldersViewVisible() && folder != null && folder.isEditingName()) {
                Logger.d(TAG, "onInterceptTouchEvent# editing folder name");
                this.mNoIntercept = true;
            } else {
                // Flag 2 is passed only when the detector is idle and the folders view is visible;
                // otherwise 0 is passed.
                int directionsToDetectScroll = 0;
                if (this.mDetector.isIdleState() && this.mLauncher.isFoldersViewVisible()) {
                    directionsToDetectScroll |= 2;
                }
                this.mDetector.setDetectableScrollConditions(directionsToDetectScroll, false);
            }
        }
        // Returning true steals the gesture from child views once the detector is dragging or
        // settling.
        if (!this.mNoIntercept) {
            if (this.mLauncher.isFoldersViewVisible()) {
                this.mDetector.onTouchEvent(ev);
            }
            return this.mDetector.isDraggingOrSettling();
        }
        return false;
    }
}
