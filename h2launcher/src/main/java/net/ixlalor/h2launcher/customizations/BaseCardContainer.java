/*
 * Hosts a pager of customization cards under an action bar, with an optional page indicator, and
 * shows or hides them together. onFinishInflate finds each view through ids that subclasses supply
 * and gives each one its own property animator. animateToState stores the new state in mState
 * first, tells the pager, and then starts the fades and slides, whose end listeners read that
 * field. Saving runs a subclass task on the thread pool, with at most one tracked in
 * mSaveCustomizationTasks. The pager-forwarding methods need onFinishInflate to have found the
 * pager.
 */
package net.ixlalor.h2launcher.customizations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.ixlalor.h2launcher.AlphaUpdateListener;
import net.ixlalor.h2launcher.BaseContainerView;
import net.ixlalor.h2launcher.Insettable;
import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.LauncherViewPropertyAnimator;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.util.Logger;

public abstract class BaseCardContainer extends BaseContainerView implements Insettable {

    private static final String TAG = CustomizationsContainerView.class.getSimpleName();

    protected static final float CUSTOMIZATION_CARD_SLIDE_SHRINK_FACTOR = 0.25f;

    /**
     * Starts INVISIBLE, so a first call of animateToState(INVISIBLE) is skipped and returns false.
     */
    protected State mState = State.INVISIBLE;
    private Rect mNonClickableRegion;
    protected int mNavigationBarHeight = 0;
    /**
     * Non-null while a save started here has not reached onPostExecute; a new save is refused
     * while it is unfinished.
     */
    private BaseCustomizationAsyncTask mSaveCustomizationTasks;

    private ValueAnimator mCardAnimator;

    /**
     * Refreshed on each state change and passed to AlphaUpdateListener.updateVisibility when a
     * fade ends.
     */
    boolean mAccessibilityEnabled = false;

    //view
    View mContent;
    View mRevealView;
    View mContainerView;
    View mActionBar;
    BaseViewPager mPager;
    CustomizationPagerIndicator mPagerIndicator;
    FrameLayout mSearchBarPreviewContainer;
    View mSearchBarPreviewTransparent;
    View mSearchBarPreviewDefault;

    private LauncherViewPropertyAnimator mActionBarAnimator;
    private LauncherViewPropertyAnimator mPagerAnimator;
    private LauncherViewPropertyAnimator mPagerIndicatorAnimator;

    Launcher mLauncher;
    private int mNavigationBarDimColor;

    public BaseCardContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mLauncher = (Launcher) context;
        mNavigationBarDimColor = getResources().getColor(R.color.wallpaper_picker_translucent_gray, null);
    }

    public BaseCardContainer(Context context) {
        this(context, null);
    }

    public BaseCardContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onUpdateBackgroundAndPaddings(Rect searchBarBounds, Rect padding) {
        // mContainerBoundsInset is inherited; for example a bottom padding of 150 with an inset of
        // 24 gives 126.
        mNavigationBarHeight = padding.bottom - mContainerBoundsInset;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mContent = findViewById(R.id.content);
        mContainerView = findViewById(getContainerViewId());
        mRevealView = findViewById(getRevealViewId());
        int actionBarId = getActionBarId();
        mActionBar = findViewById(actionBarId);
        if (mActionBar != null) {
            TextView title = (TextView) mActionBar.findViewById(R.id.title);
            if (title != null) {
                title.setText(getActionBarTitleId());
            }
        }
        // The animator is built even if no action bar was found; later uses of mActionBar are
        // null-checked, but cancel() is not.
        mActionBarAnimator = new LauncherViewPropertyAnimator(mActionBar);
        mActionBarAnimator.setInterpolator(new DecelerateInterpolator(2));
        // Makes the bar visible before a fade-in starts. At the end, AlphaUpdateListener decides
        // visibility from the final alpha and the accessibility flag.
        mActionBarAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(final Animator animation) {
                if (mActionBar != null) {
                    mActionBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(final Animator animation) {
                if (mActionBar != null) {
                    AlphaUpdateListener.updateVisibility(mActionBar, mAccessibilityEnabled);
                }
            }
        });

        mPager = (BaseViewPager) findViewById(getPagerId());
        mPagerAnimator = new LauncherViewPropertyAnimator(mPager);
        mPagerAnimator.setInterpolator(new PathInterpolator(0.215f, 0.610f, 0.355f, 1f));
        Point displaySize = Utilities.getScreenDimensions(getContext(), true);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mPager.getLayoutParams();
        // Sets the pager height as a fraction of the display height: 1920 px gives 1920 *
        // 0.4859375 = 933 px. It edits the layout params in place, with no requestLayout call.
        params.height = (int) (displaySize.y * 0.4859375f);

        mPagerIndicator = (CustomizationPagerIndicator) findViewById(getPagerIndicatorId());
        if (mPagerIndicator != null) {
            // Binds the indicator to the pager so it follows page changes; without an indicator
            // view there is no indicator animator at all.
            mPagerIndicator.setViewPager(mPager);

            mPagerIndicatorAnimator = new LauncherViewPropertyAnimator(mPagerIndicator);
            mPagerIndicatorAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(final Animator animation) {
                    if (mPagerIndicator != null) {
                        mPagerIndicator.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(final Animator animation) {
                    if (mPagerIndicator != null) {
                        AlphaUpdateListener.updateVisibility(mPagerIndicator, mAccessibilityEnabled);
                    }
                }
            });
        }
    }

    public View getContentView() {
        return mContainerView;
    }

    public View getRevealView() {
        return mRevealView;
    }

    public BaseViewPager getPager() {
        return mPager;
    }

    public void resetPageToZero() {
        if (mPager != null) {
            mPager.setCurrentItem(0, false);
        }
    }

    public void reloadCustomizations() {
        if (mPager != null) {
            mPager.reloadCustomizations();
        }
    }

    public boolean isShowing() {
        return mState.equals(BaseCardContainer.State.VISIBLE);
    }

    /**
     * Returns false and changes nothing when already in newState, otherwise true. A duration of
     * zero or less jumps straight to the end values with no animation.
     */
    public boolean animateToState(final BaseCardContainer.State newState, final int duration) {
        if (mState == newState) {
            Log.d(TAG, "Skip animation since new state (" + newState + ") is the same as current state (" + mState + ")");
            return false;
        }

        // Set before anything is animated, so the end listeners and
        // onLeaving/onShowingCardContainer see the new state.
        mState = newState;
        if (mState == State.INVISIBLE) {
            onLeavingCardContainer();
        } else if (mState == State.VISIBLE) {
            onShowingCardContainer();
        }

        final AccessibilityManager am = (AccessibilityManager) getContext()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        // The flag is read once per transition, because the system setting can change between
        // transitions.
        mAccessibilityEnabled = am.isEnabled();

        // ActionBar
        mActionBarAnimator.cancel();
        if (mActionBar != null) {
            final float startAlpha = mState == State.VISIBLE ? 0f : 1f;
            final float endAlpha = mState == State.VISIBLE ? 1f : 0f;
            // With only two states the alphas always differ here; the check mirrors the pager
            // branch, where the values can be equal.
            if (Float.compare(startAlpha, endAlpha) != 0) {
                if (duration > 0) {
                    mActionBar.setAlpha(startAlpha);
                    mActionBarAnimator.alpha(endAlpha)
                            .withLayer()
                            .setDuration(duration)
                            .start();
                } else {
                    mActionBar.setAlpha(endAlpha);
                    AlphaUpdateListener.updateVisibility(mActionBar, mAccessibilityEnabled);
                }
            }
        }

        // Page
        mPagerAnimator.cancel();
        if (mPager != null) {
            // Slides the pager by its own height. If the pager has not been laid out, its height
            // is 0, startY and endY are both 0, and no slide is started.
            final int animateHeight = mPager.getHeight();
            final int startY = mState == State.VISIBLE ? animateHeight : 0;
            final int endY = mState == State.VISIBLE ? 0 : animateHeight;
            if (Float.compare(startY, endY) != 0) {
                if (duration > 0) {
                    mPager.setTranslationY(startY);
                    // A new listener is added on every slide and removes itself once the slide
                    // finishes, so listeners do not build up on the shared animator. Animator
                    // calls onAnimationEnd after cancel too, so a cancelled slide still runs this
                    // check.
                    mPagerAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            // Each slide adds its own listener, used once.
                            animation.removeListener(this);
                            // Asks the launcher for its cling only when the pager is shown with
                            // more than one page.
                            if (mState == State.VISIBLE
                                    && mPager.getChildCount() > 1) {
                                mLauncher.showCustomizationsClingIfNecessary();
                            }
                        }
                    });
                    mPagerAnimator.translationY(endY)
                            .withLayer()
                            .setDuration(duration)
                            .start();


                } else {
                    mPager.setTranslationY(endY);
                }
            }
        }

        // PageIndicator
        if (mPagerIndicator != null
                && mPager != null
                && mPager.getChildCount() > 1) {
            mPagerIndicatorAnimator.cancel();

            final float startAlpha = mState == State.VISIBLE ? 0f : 1f;
            final float endAlpha = mState == State.VISIBLE ? 1f : 0f;
            if (Float.compare(startAlpha, endAlpha) != 0) {
                if (duration > 0) {
                    mPagerIndicator.setAlpha(startAlpha);
                    mPagerIndicatorAnimator.alpha(endAlpha)
                            .withLayer()
                            .setDuration(duration)
                            .start();
                } else {
                    mPagerIndicator.setAlpha(endAlpha);
                    AlphaUpdateListener.updateVisibility(mPagerIndicator, mAccessibilityEnabled);
                }
            }
        }

        // Render hide card when container is invisible
        if (mState == State.INVISIBLE && mPager != null) {
            // Cancels an earlier card return so two animators do not drive slideTo at once.
            if (mCardAnimator != null) {
                mCardAnimator.cancel();
            }

            final BaseCustomizationCard card = mPager.getCurrentCustomizationCard();
            float thisOffset = card.getSlideOffset();
            // Runs the current card's slide offset back to 0, for example 0.6 down to 0 over the
            // given duration; a card already at 0 is left alone.
            if (thisOffset != 0) {
                if (duration > 0) {
                    mCardAnimator = ValueAnimator.ofFloat(thisOffset, 0f);
                    mCardAnimator.setDuration(duration);
                    mCardAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(final ValueAnimator animation) {
                            card.slideTo((float) animation.getAnimatedValue());
                        }
                    });
                    mCardAnimator.start();
                } else {
                    card.slideTo(0f);
                }
            }
        }
        return true;
    }

    public BaseViewPager getCustomizationPager() {
        return mPager;
    }

    /**
     * Returns the same Rect on each call, updated in place. Only top and bottom are set, so left
     * and right stay 0. For example, an action bar bottom of 200, a pager top of 900 and a min
     * card top of 60 give top 200 and bottom 960. If either view is missing, the earlier values
     * are kept.
     */
    public Rect getPreviewRegion() {
        if (mNonClickableRegion == null) {
            mNonClickableRegion = new Rect();
        }
        if (mActionBar != null && mPager != null) {
            mNonClickableRegion.top = mActionBar.getBottom();
            mNonClickableRegion.bottom = mPager.getTop() + mPager.getMinCardTop();
        }
        return mNonClickableRegion;
    }


    public void onShowingCardContainer() {
        mPager.notifyShowCustomizations();
    }

    public void onLeavingCardContainer() {
        mPager.notifyLeavingCustomizations();
    }

    /**
     * Only one save runs at a time. A call made while a save is unfinished is dropped, not queued.
     */
    public void saveCustomizations(){
        if (Utilities.isTaskUnfinished(mSaveCustomizationTasks)) {
            Logger.d(TAG, "saveCustomizations# tasks are still running so skip this call.");
        } else {
            mSaveCustomizationTasks = getSaveCustomizations();
            // The thread pool executor lets the save run in parallel with other AsyncTasks instead
            // of waiting in the serial queue.
            mSaveCustomizationTasks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public void onLeftCardContainer() {
        mPager.notifyLeftCustomizations();
    }

    public void onSystemLowMemory(final int level) {
        mPager.notifySystemOnLowMemory(level);
    }

    public enum State {
        VISIBLE,
        INVISIBLE
    }

    /**
     * Subclasses receive the current card slide offset here.
     */
    abstract void onCardSlided(float offset);

    /**
     * These ids are looked up in onFinishInflate. getActionBarTitleId must be a string resource,
     * because it is passed to TextView.setText(int).
     */
    abstract int getContainerViewId();
    abstract int getRevealViewId();
    abstract int getPagerId();
    abstract int getActionBarId();
    abstract int getActionBarTitleId();
    abstract int getPagerIndicatorId();


    /**
     * Must return a new task on each call, since an AsyncTask can be executed only once.
     */
    abstract BaseCustomizationAsyncTask getSaveCustomizations();

    /**
     * onPostExecute clears the tracking field so the next save can start. Subclasses that override
     * it must call super, or later saves stay blocked while the finished task is still tracked.
     */
    abstract class BaseCustomizationAsyncTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPostExecute(final Void aVoid) {
            mSaveCustomizationTasks = null;
        }
    }
}
