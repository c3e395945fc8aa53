/*
 * Animates a launcher's global search screen as it opens and closes. The parts are the search
 * input bar sliding down or up, a dimming mask fading, the app and contact history cards
 * staggering in, the cross-fade between history and results, and the T9 keypad sliding. Each entry
 * or exit call first re-fetches the Launcher from LauncherAppState and every view from the
 * GlobalSearchView passed to setGlobalSearchView, and does nothing if any of them is null. Every
 * animator is kept in a field and replaced on each rebuild, so cancelAnimator, isAnimating and
 * T9KeyboardIsAnimating act on the latest instance only. runSearchResultAnimation skips the fetch
 * and uses view fields filled by an earlier enter or exit call.
 */
package net.ixlalor.h2launcher.globalsearch;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixlalor.lib.widget.recyclerview.LinearLayoutManager;
import com.ixlalor.lib.widget.recyclerview.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.LauncherAppState;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.util.Logger;

/**
 * Holds no views after construction; view references exist only after a successful
 * initGlobalSearchAnimation, and stay from the last fetch until the next one.
 */
public class GlobalSearchAnimationHelper {
    private static final String TAG = GlobalSearchAnimationHelper.class.getSimpleName();

    private Launcher mLauncher;

    private GlobalSearchView mGlobalSearchView;

    private View mSearchContainer;
    private View mSearchContainerMask;
    private View mKeyboardContainer;
    private View mSearchInputContainer;
    private EditText mSearchInputTextField;
    /**
     * Refreshed from search_input_container_height on every init; stays 0 until the first init
     * with a Launcher present.
     */
    private int mSearchInputHeight = 0;
    /**
     * Distance the input bar travels: enter slides it from -this to 0, exit from 0 to -this, and
     * on exit the results and history containers also move up by this amount.
     */
    private int mSearchInputAreaHeight;

    private RecyclerView mSearchResultContainer;
    private ObjectAnimator mSearchResultContainerAlphaAnimator = null;

    private View mSearchHistoryContainer;
    private ObjectAnimator mSearchHistoryContainerAlphaAnimator = null;
    private ObjectAnimator mSearchHistoryContainerYAnimator = null;

    private ObjectAnimator mSearchResultContainerExitAlphaAnimator = null;
    private ObjectAnimator mSearchResultContainerExitYAnimator = null;
    private ObjectAnimator mSearchHistoryContainerExitAlphaAnimator = null;
    private ObjectAnimator mSearchHistoryContainerExitYAnimator = null;

    private ScrollView mScrollView;
    private int mSearchHistoryTranslationY;
    /**
     * Starting downward offset for every history card piece; each piece's ValueAnimator runs from
     * this value to 0 while its alpha follows the animated fraction.
     */
    private int mSearchHistoryContainerAnimationOffset;
    /**
     * The keypad show animation starts this many pixels below its resting translation, so the
     * keypad always travels exactly this distance.
     */
    private int mT9KeyboardHeight;

    private ObjectAnimator mRotateObjectAnimator = null;

    /**
     * Absolute y the results list starts from in the exit animation, before rising by
     * mSearchInputAreaHeight.
     */
    private int mSearchResultContainerMarginTop;
    /**
     * Refreshed from the search view at the start of every runSearchResultAnimation call.
     */
    private int mResultHeight;

    /**
     * Each set here is rebuilt by the method that runs it and overwrites the previous instance, so
     * the running checks and cancelAnimator only reach the most recently built one.
     */
    private AnimatorSet mKeyboardShowAnimatorSet = null;
    private AnimatorSet mKeyboardDismissAnimatorSet = null;
    private ValueAnimator mSearchInputContainerAnimator = null;
    private ValueAnimator mSearchContainerMaskAnimator = null;
    private AnimatorSet mSearchHistoryAppEnterAnimatorSet = null;
    private AnimatorSet mSearchHistoryContactEnterAnimatorSet = null;
    private AnimatorSet mSearchResultAnimatorSet = null;
    private AnimatorSet mSearchHistoryAnimatorSet = null;
    private AnimatorSet mSearchResultExitAnimatorSet = null;
    private AnimatorSet mSearchHistoryExitAnimatorSet = null;

    private TextView mAppsSearchHistoryTitleView;
    private SearchHistoryGridView mAppsSearchHistoryGridView;
    private TextView mContactsSearchHistoryTitleView;
    private SearchHistoryGridView mContactsSearchHistoryGridView;
    private View mSearchHistoryAppBackground;
    private View mSearchHistoryContactBackground;
    private View mSearchHistoryAppContainer;
    private View mSearchHistoryContactContainer;

    /**
     * The per-piece card animators (background, title, grid for each of apps and contacts); they
     * are grouped into mSearchHistoryAppEnterAnimatorSet and
     * mSearchHistoryContactEnterAnimatorSet.
     */
    private ValueAnimator mSearchHistoryAppBackgroundEnterAnimator;
    private ValueAnimator mSearchHistoryContactBackgroundEnterAnimator;
    private ValueAnimator mSearchHistoryAppTitleEnterAnimator;
    private ValueAnimator mSearchHistoryAppContentEnterAnimator;
    private ValueAnimator mSearchHistoryContactTitleEnterAnimator;
    private ValueAnimator mSearchHistoryContactContentEnterAnimator;

    /**
     * Durations and delays are in milliseconds, as Animator.setDuration and setStartDelay take
     * them.
     */
    private static final long SEARCH_INPUT_ENTER_ANIMATION_DURATION = 400;
    private static final long CARD_BACKGROUND_ENTER_ANIMATION_DURATION = 225;
    private static final long CONTAINER_ENTER_ANIMATION_DURATION = 275;
    /**
     * Card timing example: the app set waits 75 ms, so its background runs 75 to 300 ms and its
     * title 75 to 350 ms, while its grid waits another 65 ms and runs 140 to 415 ms after the
     * input bar starts.
     */
    private static final long ENTER_ANIMATION_DELAY_1 = 75;
    private static final long ENTER_ANIMATION_DELAY_2 = 65;
    private static final long EXIT_ANIMATION_DURATION = 300;
    private static final long ROTATE_ANIMATION_DURATION = 300;
    private static final long SEARCH_RESULT_ANIMATION_DURATION = 300;
    private static final long T9_KEYBOARD_ENTER_ANIMATION_DURATION = 300;
    private static final long Y_VELOCITY_THRESHOLD = 200;
    /**
     * Target opacity of the dimming mask; enter ramps it from 0 up to this, exit ramps it from
     * this down to 0.
     */
    private static final float SEARCH_CONTAINER_MASK_ALPHA = 0.78f;

    /**
     * Static, so one cubic-Bezier curve with control points (0.4, 0) and (0.2, 1) is shared by the
     * keypad show and dismiss sets of every helper instance.
     */
    private static Interpolator sKeyboardInterpolator
            = new PathInterpolator(0.4f, 0.0f, 0.2f, 1f);

    /**
     * Reads five pixel sizes from resources once; it touches no views, so it can run before the
     * search view exists.
     */
    public GlobalSearchAnimationHelper(Context context) {
        mSearchInputAreaHeight = context.getResources()
                .getDimensionPixelSize(R.dimen.result_margin_top);
        mSearchHistoryTranslationY = context.getResources()
                .getDimensionPixelSize(R.dimen.search_history_translation);
        mSearchHistoryContainerAnimationOffset = context.getResources()
                .getDimensionPixelSize(R.dimen.search_history_container_offset);
        mT9KeyboardHeight = context.getResources()
                .getDimensionPixelSize(R.dimen.result_keyboard_height);
        mSearchResultContainerMarginTop = context.getResources()
                .getDimensionPixelSize(R.dimen.search_result_container_margin_top);
    }

    /**
     * The cast throws ClassCastException for any view that is not a GlobalSearchView; until this
     * is called, every init attempt fails and the public entry and exit calls do nothing.
     */
    public void setGlobalSearchView(View view) {
        mGlobalSearchView = (GlobalSearchView) view;
    }

    /**
     * Re-resolves the Launcher and every view on each call and returns true only when all of them
     * are non-null. If the Launcher or search view is null, the other fields keep whatever an
     * earlier call stored, but the result is still false.
     */
    private boolean initGlobalSearchAnimation() {
        mLauncher = LauncherAppState.getInstance().getLauncher();
        boolean initFinish;
        if (mLauncher != null) {
            // getDimensionPixelOffset truncates to whole pixels, unlike the getDimensionPixelSize
            // calls in the constructor, which round.
            mSearchInputHeight = mLauncher.getResources().getDimensionPixelOffset(
                    R.dimen.search_input_container_height);
            if (mGlobalSearchView != null) {
                mSearchContainer = mGlobalSearchView.getSearchContainer();
                mSearchContainerMask = mGlobalSearchView.getSearchContainerMask();
                mSearchInputContainer = mGlobalSearchView.getSearchInputContainer();
                mSearchInputTextField = mGlobalSearchView.getSearchInputTextField();
                mSearchResultContainer = mGlobalSearchView.getSearchResultContainer();
                mSearchHistoryContainer = mGlobalSearchView.getSearchHistoryContainer();

                mSearchHistoryAppBackground = mGlobalSearchView.getSearchHistoryAppBackground();
                mSearchHistoryAppContainer = mGlobalSearchView.getSearchHistoryAppContainer();
                mSearchHistoryContactBackground = mGlobalSearchView.getSearchHistoryContactBackground();
                mSearchHistoryContactContainer = mGlobalSearchView.getSearchHistoryContactContainer();

                mAppsSearchHistoryTitleView = mGlobalSearchView.getAppsSearchHistoryTitleView();
                mContactsSearchHistoryTitleView = mGlobalSearchView.getContactsSearchHistoryTitleView();

                // Both grid getters must return SearchHistoryGridView instances or these casts
                // throw.
                mAppsSearchHistoryGridView =
                        (SearchHistoryGridView) mGlobalSearchView.getAppsSearchHistoryGridView();
                mContactsSearchHistoryGridView =
                        (SearchHistoryGridView) mGlobalSearchView.getContactsSearchHistoryGridView();

                mKeyboardContainer = mGlobalSearchView.getKeyboardContainer();
            }
        }
        // Every reference checked here is dereferenced without further null checks by
        // enterWithAnimation, exitWithAnimation and exitWithoutAnimation, so a single null must
        // stop them all.
        initFinish = mLauncher != null && mGlobalSearchView != null && mKeyboardContainer != null
                && mSearchInputContainer != null && mSearchContainer != null && mSearchContainerMask != null
                && mSearchResultContainer != null && mSearchInputTextField != null && mSearchHistoryContainer != null
                && mSearchHistoryAppBackground != null && mSearchHistoryContactBackground != null
                && mSearchHistoryAppContainer != null && mSearchHistoryContactContainer != null
                && mAppsSearchHistoryTitleView != null && mContactsSearchHistoryTitleView != null
                && mAppsSearchHistoryGridView != null && mContactsSearchHistoryGridView != null;

        // On failure, writes a warning for each null reference so the missing view can be
        // identified from the log.
        if (!initFinish) {
            dumpInitGlobalSearchAnimationError();
        }
        return initFinish;
    }

    /**
     * Only logs; it changes no state, and one warning is emitted for each null reference after the
     * opening marker.
     */
    private void dumpInitGlobalSearchAnimationError() {
        Logger.w(TAG, "start dump initGlobalSearchAnimation error");
        if (mLauncher == null) {
            Logger.w(TAG, "initGlobalSearchAnimation mLauncher = null");
        }
        if (mGlobalSearchView == null) {
            Logger.w(TAG, "initGlobalSearchAnimation mGlobalSearchView = null");
        }
        if (mKeyboardContainer == null) {
            Logger.w(TAG, "initGlobalSearchAnimation mKeyboardContainer = null");
        }
        if (mSearchInputContainer == null) {
            Logger.w(TAG, "initGlobalSearchAnimation mSearchInputContainer = null");
        }
        if (mSearchContainer == null) {
            Logger.w(TAG, "initGlobalSearchAnimation mSearchContainer = null");
        }
        if (mSearchContainerMask == null) {
            Logger.w(TAG, "initGlobalSearchAnimation mSearchContainerMask = null");
        }
        if (mSearchResultContainer == null) {
            Logger.w(TAG, "initGlobalSearchAnimation mSearchResultContainer = null");
        }
        if (mSearchHistoryContainer == null) {
            Logger.w(TAG, "initGlobalSearchAnimation mSearchHistoryContainer = null");
        }
        if (mSearchHistoryAppBackground == null) {
            Logger.w(TAG, "initGlobalSearchAnimation mSearchHistoryAppBackground = null");
        }
        if (mSearchHistoryContactBackground == null) {
            Logger.w(TAG, "initGlobalSearchAnimation mSearchHistoryContactBackground = null");
        }
        if (mSearchHistoryAppContainer == null) {
            Logger.w(TAG, "initGlobalSearchAnimation mSearchHistoryAppContainer = null");
        }
        if (mSearchHistoryContactContainer == null) {
            Logger.w(TAG, "initGlobalSearchAnimation mSearchHistoryContactContainer = null");
        }
        if (mAppsSearchHistoryTitleView == null) {
            Logger.w(TAG, "initGlobalSearchAnimation mAppsSearchHistoryTitleView = null");
        }
        if (mContactsSearchHistoryTitleView == null) {
            Logger.w(TAG, "initGlobalSearchAnimation mContactsSearchHistoryTitleView = null");
        }
        if (mAppsSearchHistoryGridView == null) {
            Logger.w(TAG, "initGlobalSearchAnimation mAppsSearchHistoryGridView = null");
        }
        if (mContactsSearchHistoryGridView == null) {
            Logger.w(TAG, "initGlobalSearchAnimation mContactsSearchHistoryGridView = null");
        }
        if (mSearchInputTextField == null) {
            Logger.w(TAG, "initGlobalSearchAnimation mSearchInputTextField = null");
        }
    }

    /**
     * Marks the launcher as in search mode, starts the keypad at once, resets the history cards,
     * builds every card animator, and finally starts only the input bar animator. The card sets
     * are started from the input bar's start listener, so they must be fully built before that
     * final start call.
     */
    public void enterWithAnimation() {
        if (initGlobalSearchAnimation()) {
            mLauncher.setInSearchMode();
            mGlobalSearchView.setIsInAnimationFinish(true);

            // The keyboard container must be a LinearLayout or this cast throws.
            ViewGroup keyboardContainer = (LinearLayout) mKeyboardContainer;
            runKeyboardAnimation(keyboardContainer);
            // Clears the upward shift and fade left on the history container by the exit animation
            // or by a history fade-out in runSearchResultAnimation.
            mSearchHistoryContainer.setTranslationY(0);
            mSearchHistoryContainer.setAlpha(1.0f);

            // Heights are read once and captured by the listeners below; a height above 0 means
            // that card has content and gets an enter animation, while a card with height 0 or
            // less keeps its current visibility.
            final int searchHistoryAppContainerHeight = mGlobalSearchView.getSearchHistoryAppContainerHeight();
            final int searchHistoryContactContainerHeight = mGlobalSearchView.getSearchHistoryContactContainerHeight();

            mSearchHistoryAppBackground.setVisibility(View.GONE);
            mSearchHistoryContactBackground.setVisibility(View.GONE);

            // INVISIBLE keeps the card's layout space while it is hidden, until its background
            // animator's start listener makes it VISIBLE.
            if (searchHistoryAppContainerHeight > 0) {
                mSearchHistoryAppContainer.setVisibility(View.INVISIBLE);
            }

            if (searchHistoryContactContainerHeight > 0) {
                mSearchHistoryContactContainer.setVisibility(View.INVISIBLE);
            }

            // The update listener drives both the bar's translation and the mask alpha from the
            // same interpolated fraction. For example, at fraction 0.5 the bar sits at
            // -mSearchInputAreaHeight/2 and the mask alpha is 0.78 * 0.5 = 0.39.
            mSearchInputContainerAnimator = ValueAnimator.ofFloat(-mSearchInputAreaHeight, 0);
            TimeInterpolator easeOutInterpolator = new PathInterpolator(.1f, 0, .1f, 1);
            mSearchInputContainerAnimator.setInterpolator(easeOutInterpolator);
            mSearchInputContainerAnimator.setDuration(
                    SEARCH_INPUT_ENTER_ANIMATION_DURATION);
            mSearchInputContainerAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // A hardware layer is used only for the slide and dropped in onAnimationEnd.
                    mSearchInputContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    mSearchContainerMask.setAlpha(0f);
                    // Chooses the card sets from the two heights: both, only apps, or only
                    // contacts. A set that is already running is not restarted, and when both
                    // cards have content the pair starts only if neither is running. The sets
                    // begin counting their own start delays from the moment the input bar starts.
                    if (searchHistoryAppContainerHeight > 0 && searchHistoryContactContainerHeight > 0
                            && mSearchHistoryAppEnterAnimatorSet != null
                            && !mSearchHistoryAppEnterAnimatorSet.isRunning()
                            && mSearchHistoryContactEnterAnimatorSet != null
                            && !mSearchHistoryContactEnterAnimatorSet.isRunning()) {
                        mSearchHistoryAppEnterAnimatorSet.start();
                        mSearchHistoryContactEnterAnimatorSet.start();
                    } else if (searchHistoryAppContainerHeight > 0 && searchHistoryContactContainerHeight <= 0
                            && mSearchHistoryAppEnterAnimatorSet != null
                            && !mSearchHistoryAppEnterAnimatorSet.isRunning()) {
                        mSearchHistoryAppEnterAnimatorSet.start();
                    } else if (searchHistoryAppContainerHeight <= 0 && searchHistoryContactContainerHeight > 0
                            && mSearchHistoryContactEnterAnimatorSet != null
                            && !mSearchHistoryContactEnterAnimatorSet.isRunning()) {
                        mSearchHistoryContactEnterAnimatorSet.start();
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mSearchInputContainer.setTranslationY(0);
                    mSearchContainerMask.setAlpha(SEARCH_CONTAINER_MASK_ALPHA);

                    // With no history on either card, no card set runs, so only here is the soft
                    // input mode switched to ADJUST_PAN. Otherwise the app set's end does it when
                    // there is no contact card, and the contact set's end always does.
                    if (searchHistoryAppContainerHeight <= 0 && searchHistoryContactContainerHeight <= 0 && mLauncher != null) {
                        mLauncher.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                    mSearchInputContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            });
            mSearchInputContainerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float searchInputAreaY = (Float) animation.getAnimatedValue();
                    float fraction = animation.getAnimatedFraction();
                    mSearchInputContainer.setTranslationY(searchInputAreaY);
                    mSearchContainerMask.setAlpha(SEARCH_CONTAINER_MASK_ALPHA * fraction);
                }
            });

            // Slides the app card background up from the offset to 0 over 225 ms, with alpha equal
            // to the fraction, so it is fully opaque when it arrives.
            mSearchHistoryAppBackgroundEnterAnimator = ValueAnimator.ofFloat(mSearchHistoryContainerAnimationOffset, 0f);
            mSearchHistoryAppBackgroundEnterAnimator.setInterpolator(new PathInterpolator(0.4f, 0f, 0.2f, 1f));
            mSearchHistoryAppBackgroundEnterAnimator.setDuration(CARD_BACKGROUND_ENTER_ANIMATION_DURATION);
            mSearchHistoryAppBackgroundEnterAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mSearchHistoryAppBackground.setAlpha(0f);
                    mSearchHistoryAppBackground.setVisibility(View.VISIBLE);
                    mSearchHistoryAppContainer.setVisibility(View.VISIBLE);
                    // The grid is hidden here and only made visible at alpha 0 when the content
                    // animator starts after its extra 65 ms delay, so it never shows at full
                    // opacity before its fade.
                    mAppsSearchHistoryGridView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Pins the final pose. end() on the set, as cancelAnimator uses, also lands
                    // here, so the card never stays half-faded.
                    mSearchHistoryAppBackground.setTranslationY(0);
                    mSearchHistoryAppBackground.setAlpha(1f);
                }
            });
            mSearchHistoryAppBackgroundEnterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float translationY = (Float) animation.getAnimatedValue();
                    float alpha = animation.getAnimatedFraction();
                    mSearchHistoryAppBackground.setTranslationY(translationY);
                    mSearchHistoryAppBackground.setAlpha(alpha);
                }
            });

            // The title starts with the background but runs 50 ms longer.
            mSearchHistoryAppTitleEnterAnimator = ValueAnimator.ofFloat(mSearchHistoryContainerAnimationOffset, 0f);
            mSearchHistoryAppTitleEnterAnimator.setInterpolator(new PathInterpolator(0.4f, 0f, 0.2f, 1f));
            mSearchHistoryAppTitleEnterAnimator.setDuration(CONTAINER_ENTER_ANIMATION_DURATION);
            mSearchHistoryAppTitleEnterAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mAppsSearchHistoryTitleView.setAlpha(0f);
                    mAppsSearchHistoryTitleView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mAppsSearchHistoryTitleView.setTranslationY(0);
                    mAppsSearchHistoryTitleView.setAlpha(1f);
                }
            });
            mSearchHistoryAppTitleEnterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float translationY = (Float) animation.getAnimatedValue();
                    float alpha = animation.getAnimatedFraction();
                    mAppsSearchHistoryTitleView.setTranslationY(translationY);
                    mAppsSearchHistoryTitleView.setAlpha(alpha);
                }
            });

            // The grid lags the title by ENTER_ANIMATION_DELAY_2 within the set, giving the title,
            // then grid stagger.
            mSearchHistoryAppContentEnterAnimator = ValueAnimator.ofFloat(mSearchHistoryContainerAnimationOffset, 0f);
            mSearchHistoryAppContentEnterAnimator.setInterpolator(new PathInterpolator(0.4f, 0f, 0.2f, 1f));
            mSearchHistoryAppContentEnterAnimator.setStartDelay(ENTER_ANIMATION_DELAY_2);
            mSearchHistoryAppContentEnterAnimator.setDuration(CONTAINER_ENTER_ANIMATION_DURATION);
            mSearchHistoryAppContentEnterAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mAppsSearchHistoryGridView.setAlpha(0f);
                    mAppsSearchHistoryGridView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mAppsSearchHistoryGridView.setTranslationY(0);
                    mAppsSearchHistoryGridView.setAlpha(1f);
                }
            });
            mSearchHistoryAppContentEnterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float translationY = (Float) animation.getAnimatedValue();
                    float alpha = animation.getAnimatedFraction();
                    mAppsSearchHistoryGridView.setTranslationY(translationY);
                    mAppsSearchHistoryGridView.setAlpha(alpha);
                }
            });

            // The three pieces play together under a shared 75 ms set delay, after which each
            // piece's own delay still applies.
            mSearchHistoryAppEnterAnimatorSet = new AnimatorSet();
            mSearchHistoryAppEnterAnimatorSet.playTogether(
                    mSearchHistoryAppBackgroundEnterAnimator,
                    mSearchHistoryAppTitleEnterAnimator,
                    mSearchHistoryAppContentEnterAnimator);
            mSearchHistoryAppEnterAnimatorSet.setStartDelay(ENTER_ANIMATION_DELAY_1);
            mSearchHistoryAppEnterAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                // Repeats the final title and grid pose. The soft input mode is set here only when
                // no contact card will animate after this one; otherwise the contact set's end
                // handles it.
                @Override
                public void onAnimationEnd(Animator animation) {
                    mAppsSearchHistoryTitleView.setTranslationY(0);
                    mAppsSearchHistoryTitleView.setAlpha(1f);
                    mAppsSearchHistoryGridView.setVisibility(View.VISIBLE);
                    mAppsSearchHistoryGridView.setTranslationY(0);
                    mAppsSearchHistoryGridView.setAlpha(1f);

                    if (searchHistoryContactContainerHeight <= 0 && mLauncher != null) {
                        mLauncher.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                }
            });

            // Mirrors the app background animator for the contact card: 225 ms slide and fade,
            // revealing the container and keeping the grid hidden until its own start.
            mSearchHistoryContactBackgroundEnterAnimator = ValueAnimator.ofFloat(mSearchHistoryContainerAnimationOffset, 0f);
            mSearchHistoryContactBackgroundEnterAnimator.setInterpolator(new PathInterpolator(0.4f, 0f, 0.2f, 1f));
            mSearchHistoryContactBackgroundEnterAnimator.setDuration(CARD_BACKGROUND_ENTER_ANIMATION_DURATION);
            mSearchHistoryContactBackgroundEnterAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mSearchHistoryContactBackground.setAlpha(0f);
                    mSearchHistoryContactBackground.setVisibility(View.VISIBLE);
                    mSearchHistoryContactContainer.setVisibility(View.VISIBLE);
                    // The grid is hidden until the contact content animator's delayed start makes
                    // it visible at alpha 0.
                    mContactsSearchHistoryGridView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mSearchHistoryContactBackground.setTranslationY(0);
                    mSearchHistoryContactBackground.setAlpha(1f);
                }
            });
            mSearchHistoryContactBackgroundEnterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float translationY = (Float) animation.getAnimatedValue();
                    float alpha = animation.getAnimatedFraction();
                    mSearchHistoryContactBackground.setTranslationY(translationY);
                    mSearchHistoryContactBackground.setAlpha(alpha);
                }
            });

            // The contact title runs 275 ms with no delay inside its set, like the app title.
            mSearchHistoryContactTitleEnterAnimator = ValueAnimator.ofFloat(mSearchHistoryContainerAnimationOffset, 0f);
            mSearchHistoryContactTitleEnterAnimator.setInterpolator(new PathInterpolator(0.4f, 0f, 0.2f, 1f));
            mSearchHistoryContactTitleEnterAnimator.setDuration(CONTAINER_ENTER_ANIMATION_DURATION);
            mSearchHistoryContactTitleEnterAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mContactsSearchHistoryTitleView.setAlpha(0f);
                    mContactsSearchHistoryTitleView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mContactsSearchHistoryTitleView.setTranslationY(0);
                    mContactsSearchHistoryTitleView.setAlpha(1f);
                }
            });
            mSearchHistoryContactTitleEnterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float translationY = (Float) animation.getAnimatedValue();
                    float alpha = animation.getAnimatedFraction();
                    mContactsSearchHistoryTitleView.setTranslationY(translationY);
                    mContactsSearchHistoryTitleView.setAlpha(alpha);
                }
            });

            // The contact grid is delayed 65 ms inside its set, like the app grid.
            mSearchHistoryContactContentEnterAnimator = ValueAnimator.ofFloat(mSearchHistoryContainerAnimationOffset, 0f);
            mSearchHistoryContactContentEnterAnimator.setInterpolator(new PathInterpolator(0.4f, 0f, 0.2f, 1f));
            mSearchHistoryContactContentEnterAnimator.setStartDelay(ENTER_ANIMATION_DELAY_2);
            mSearchHistoryContactContentEnterAnimator.setDuration(CONTAINER_ENTER_ANIMATION_DURATION);
            mSearchHistoryContactContentEnterAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mContactsSearchHistoryGridView.setAlpha(0f);
                    mContactsSearchHistoryGridView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mContactsSearchHistoryGridView.setTranslationY(0);
                    mContactsSearchHistoryGridView.setAlpha(1f);
                }
            });
            mSearchHistoryContactContentEnterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float translationY = (Float) animation.getAnimatedValue();
                    float alpha = animation.getAnimatedFraction();
                    mContactsSearchHistoryGridView.setTranslationY(translationY);
                    mContactsSearchHistoryGridView.setAlpha(alpha);
                }
            });

            mSearchHistoryContactEnterAnimatorSet = new AnimatorSet();
            mSearchHistoryContactEnterAnimatorSet.playTogether(
                    mSearchHistoryContactBackgroundEnterAnimator,
                    mSearchHistoryContactTitleEnterAnimator,
                    mSearchHistoryContactContentEnterAnimator);
            // Example: alone, the contact set waits 75 ms; after an app card it waits 75 + 65 =
            // 140 ms, so its grid starts at 205 ms and ends at 480 ms, after all app pieces.
            if (searchHistoryAppContainerHeight <= 0) {
                mSearchHistoryContactEnterAnimatorSet.setStartDelay(ENTER_ANIMATION_DELAY_1);
            } else {
                // Stagger the contacts card after the apps card
                mSearchHistoryContactEnterAnimatorSet.setStartDelay(ENTER_ANIMATION_DELAY_1 + ENTER_ANIMATION_DELAY_2);
            }
            mSearchHistoryContactEnterAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mContactsSearchHistoryTitleView.setTranslationY(0);
                    mContactsSearchHistoryTitleView.setAlpha(1f);
                    mContactsSearchHistoryGridView.setVisibility(View.VISIBLE);
                    mContactsSearchHistoryGridView.setTranslationY(0);
                    mContactsSearchHistoryGridView.setAlpha(1f);

                    // When the contact card animates, it is the last to finish, so its end always
                    // switches the soft input mode to ADJUST_PAN.
                    if (mLauncher != null) {
                        mLauncher.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                }
            });

            // Only the input bar starts here; the card sets follow through its onAnimationStart.
            mSearchInputContainerAnimator.start();
        }
    }

    /**
     * Cross-fades the history container against the results list over 300 ms: history out and
     * results in when isShow is true, the reverse otherwise. It does not call
     * initGlobalSearchAnimation, so it needs the view fields from an earlier successful enter or
     * exit.
     */
    public void runSearchResultAnimation(boolean isShow) {
        mResultHeight = mGlobalSearchView.getSearchResultContainerHeight();
        // end() rather than cancel() jumps a running set to its final values and runs its end
        // listener, so an interrupted fade still leaves the views hidden or shown as its listener
        // intends before the new pair is built.
        if (mSearchHistoryAnimatorSet != null && mSearchHistoryAnimatorSet.isRunning()) {
            mSearchHistoryAnimatorSet.end();
        }
        if (mSearchResultAnimatorSet != null && mSearchResultAnimatorSet.isRunning()) {
            mSearchResultAnimatorSet.end();
        }
        if (isShow) {
            // History fades from 1 to 0; results fade from 0 to 1 in the set built below.
            mSearchHistoryContainerAlphaAnimator = ObjectAnimator.ofFloat(mSearchHistoryContainer, "alpha", 1.0f, 0.0f);
            mSearchHistoryAnimatorSet = new AnimatorSet();
            mSearchHistoryAnimatorSet.playTogether(mSearchHistoryContainerAlphaAnimator);
            mSearchHistoryAnimatorSet.setInterpolator(new PathInterpolator(.4f, 0f, 1f, 1f));  // FAST_OUT_LINEAR_IN_INTERPOLATOR
            mSearchHistoryAnimatorSet.setDuration(SEARCH_RESULT_ANIMATION_DURATION);
            mSearchHistoryAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (mSearchHistoryContainer != null) {
                        mSearchHistoryContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Once the history has faded out, collapses the titles and grids to GONE and
                    // scrolls the history back to the top. It also hides the scroll view, which
                    // the other branch turns back on before fading in.
                    mGlobalSearchView.getAppsSearchHistoryTitleView().setVisibility(View.GONE);
                    mGlobalSearchView.getAppsSearchHistoryGridView().setVisibility(View.GONE);
                    mGlobalSearchView.getContactsSearchHistoryTitleView().setVisibility(View.GONE);
                    mGlobalSearchView.getContactsSearchHistoryGridView().setVisibility(View.GONE);
                    mGlobalSearchView.getSearchHistoryScrollView().smoothScrollTo(0, 0);
                    mGlobalSearchView.getSearchHistoryScrollView().setVisibility(View.GONE);
                    if (mSearchHistoryContainer != null) {
                        mSearchHistoryContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                    }
                }
            });

            mSearchResultContainerAlphaAnimator = ObjectAnimator.ofFloat(mSearchResultContainer, "alpha", 0.0f, 1.0f);
            mSearchResultAnimatorSet = new AnimatorSet();
            mSearchResultAnimatorSet.playTogether(mSearchResultContainerAlphaAnimator);
            mSearchResultAnimatorSet.setInterpolator(new PathInterpolator(.4f, 0f, 1f, 1f));  // FAST_OUT_LINEAR_IN_INTERPOLATOR
            mSearchResultAnimatorSet.setDuration(SEARCH_RESULT_ANIMATION_DURATION);
            mSearchResultAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The layout manager must be a LinearLayoutManager for this cast; jumping to
                    // item 0 with no offset makes new results appear from the top.
                    LinearLayoutManager layoutManager = (LinearLayoutManager) mSearchResultContainer.getLayoutManager();
                    layoutManager.scrollToPositionWithOffset(0, 0);
                    mSearchResultContainer.setTranslationY(0f);
                    mSearchResultContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mSearchResultContainer.setAlpha(1.0f);
                    mSearchResultContainer.setTranslationY(0f);
                    mSearchResultContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            });

        } else {
            // The scroll view is made visible before the fade, because the show branch leaves it
            // GONE.
            mGlobalSearchView.getSearchHistoryScrollView().setVisibility(View.VISIBLE);
            mSearchHistoryContainerAlphaAnimator = ObjectAnimator.ofFloat(mSearchHistoryContainer, "alpha", 0.0f, 1.0f);
            mSearchHistoryAnimatorSet = new AnimatorSet();
            mSearchHistoryAnimatorSet.playTogether(mSearchHistoryContainerAlphaAnimator);
            mSearchHistoryAnimatorSet.setInterpolator(new PathInterpolator(.4f, 0f, 1f, 1f));  // FAST_OUT_LINEAR_IN_INTERPOLATOR
            mSearchHistoryAnimatorSet.setDuration(SEARCH_RESULT_ANIMATION_DURATION);
            mSearchHistoryAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Rebuilds both history sections as the fade-in starts.
                    mGlobalSearchView.initAppsHistory();
                    mGlobalSearchView.initContactsHistory();
                    mSearchHistoryContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mSearchHistoryContainer.setTranslationY(0);
                    mGlobalSearchView.getSearchHistoryScrollView().smoothScrollTo(0, 0);
                    mSearchHistoryContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            });

            // Results fade from 1 to 0 and end GONE, while the history fades back in.
            mSearchResultContainerAlphaAnimator = ObjectAnimator.ofFloat(mSearchResultContainer, "alpha", 1.0f, 0.0f);
            mSearchResultAnimatorSet = new AnimatorSet();
            mSearchResultAnimatorSet.playTogether(mSearchResultContainerAlphaAnimator);
            mSearchResultAnimatorSet.setInterpolator(new PathInterpolator(.4f, 0f, 1f, 1f));  // FAST_OUT_LINEAR_IN_INTERPOLATOR
            mSearchResultAnimatorSet.setDuration(SEARCH_RESULT_ANIMATION_DURATION);
            mSearchResultAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mSearchResultContainer.setTranslationY(0f);
                    mSearchResultContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mSearchResultContainer.setAlpha(0.0f);
                    mSearchResultContainer.setTranslationY(0f);
                    mSearchResultContainer.setVisibility(View.GONE);
                    mGlobalSearchView.getSearchHistoryScrollView().smoothScrollTo(0, 0);  //scroll history top again
                    mSearchResultContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            });
        }
        // Both sets have the same duration and start together, so the two fades finish in the same
        // frame.
        mSearchHistoryAnimatorSet.start();
        mSearchResultAnimatorSet.start();
    }

    /**
     * In T9 mode, slides the keypad up from mT9KeyboardHeight below its resting point to
     * -softwareKeyboardHeight while fading it in. For example, with a T9 height of 600 and a soft
     * keyboard height of 100, translation goes from 500 to -100. Outside T9 mode the keypad is
     * hidden and IME input is set up instead.
     */
    public void runKeyboardAnimation(final ViewGroup keyboard) {
        List<Animator> keyboardAnimators = new ArrayList<>();
        final int softwareKeyboardHeight = mGlobalSearchView.getSoftwareKeyboardHeight();
        keyboardAnimators.add(ObjectAnimator.ofFloat(keyboard, "translationY", mT9KeyboardHeight - softwareKeyboardHeight, -softwareKeyboardHeight ));
        keyboardAnimators.add(ObjectAnimator.ofFloat(keyboard, "alpha", 0f, 1f));

        mKeyboardShowAnimatorSet = new AnimatorSet();
        mKeyboardShowAnimatorSet.playTogether(keyboardAnimators);
        mKeyboardShowAnimatorSet.setInterpolator(sKeyboardInterpolator);
        mKeyboardShowAnimatorSet.setDuration(T9_KEYBOARD_ENTER_ANIMATION_DURATION);
        mKeyboardShowAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                keyboard.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                // The mode is checked again at start and at end; if T9 mode is off by then, the
                // keypad is kept GONE instead of shown.
                if (mGlobalSearchView.isT9Search()) {
                    keyboard.setVisibility(View.VISIBLE);
                    keyboard.setAlpha(0f);
                } else {
                    keyboard.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                keyboard.setLayerType(View.LAYER_TYPE_NONE, null);
                keyboard.clearAnimation();
                if (mGlobalSearchView.isT9Search()) {
                    keyboard.setVisibility(View.VISIBLE);
                    // Pins the resting pose above the soft keyboard height and scrolls the history
                    // to the top once the keypad is in place.
                    keyboard.setTranslationY(-softwareKeyboardHeight);
                    keyboard.setAlpha(1.0f);
                    mGlobalSearchView.getSearchHistoryScrollView().smoothScrollTo(0, 0);
                    if (mLauncher != null) {
                        mLauncher.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                    }
                } else {
                    keyboard.setVisibility(View.GONE);
                }
            }
        });

        // The bottom margin is set from the soft keyboard height before the slide starts, so the
        // layout is already in place when the keypad appears.
        if (mGlobalSearchView.isT9Search()) {
            mGlobalSearchView.setLayoutBottomMarginByKeyboardHeight(softwareKeyboardHeight);
            mKeyboardShowAnimatorSet.start();
        } else {
            mKeyboardShowAnimatorSet.cancel();
            keyboard.setVisibility(View.GONE);
            mGlobalSearchView.setupIMEInputSearch();
        }
    }

    /**
     * Rotates the view from `from` to `to` over 300 ms, forces the exact end angle, then refreshes
     * the results adapter. Each call replaces mRotateObjectAnimator, so isAnimating sees only the
     * most recent rotation.
     */
    public void runRotateAnimation(final View view, float from, final float to) {
        mRotateObjectAnimator = ObjectAnimator.ofFloat(view, "rotation", from, to);
        TimeInterpolator easeInOutInterpolator = new AccelerateDecelerateInterpolator();
        mRotateObjectAnimator.setInterpolator(easeInOutInterpolator);
        mRotateObjectAnimator.setDuration(ROTATE_ANIMATION_DURATION);
        mRotateObjectAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                view.setLayerType(View.LAYER_TYPE_NONE, null);
                view.setRotation(to);
                mGlobalSearchView.updateSearchResultAdapter();
            }
        });
        mRotateObjectAnimator.start();
    }

    /**
     * Runs only when init succeeds and the launcher is in search mode or the search view is
     * visible. Search mode is left first, so the end listeners of the input bar and keypad see
     * that state and finish the teardown. The bar, results, history and keypad then all start in
     * the same call.
     */
    public void exitWithAnimation() {
        if (initGlobalSearchAnimation() && (mLauncher.isInSearchMode()
                || mGlobalSearchView.getVisibility() == View.VISIBLE)) {

            mLauncher.setOutSearchMode();
            mGlobalSearchView.getInputMethodManager().hideSoftInputFromWindow(
                    mGlobalSearchView.getApplicationWindowToken(), 0);
            mGlobalSearchView.setIsInAnimationFinish(false);

            // The bar rises from 0 to -mSearchInputAreaHeight on an ease-in curve while the mask
            // fades as 0.78 * (1 - fraction). For example, at fraction 0.25 the mask alpha is
            // 0.585.
            mSearchInputContainerAnimator = ObjectAnimator.ofFloat(mSearchInputContainer,
                "translationY", 0, -mSearchInputAreaHeight);
            TimeInterpolator easeInInInterpolator = new PathInterpolator(.9f, 0, .9f, 1);
            mSearchInputContainerAnimator.setInterpolator(easeInInInterpolator);
            mSearchInputContainerAnimator.setDuration(EXIT_ANIMATION_DURATION);
            mSearchInputContainerAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mSearchInputContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    mSearchContainerMask.setAlpha(SEARCH_CONTAINER_MASK_ALPHA);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // If search mode is still off when the slide ends, everything is reset by
                    // exitWithoutAnimation. If search was re-entered meanwhile, the bar and mask
                    // are put back in their shown pose instead.
                    if (mLauncher != null) {
                        if (!mLauncher.isInSearchMode()) {
                            exitWithoutAnimation();
                        } else {
                            mSearchInputContainer.setTranslationY(0);
                            mSearchContainerMask.setAlpha(SEARCH_CONTAINER_MASK_ALPHA);
                            mGlobalSearchView.getSearchHistoryScrollView().smoothScrollTo(0, 0);
                        }
                    }
                    mSearchInputContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            });
            mSearchInputContainerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float fraction = animation.getAnimatedFraction();
                    mSearchContainerMask.setAlpha(SEARCH_CONTAINER_MASK_ALPHA * (1f - fraction));
                }
            });
            mSearchInputContainerAnimator.start();

            mSearchResultContainerExitAlphaAnimator = ObjectAnimator.ofFloat(mSearchResultContainer, "alpha", 1.0f, 0.0f);
            // "y" is the absolute position (top plus translationY). For example, with a top margin
            // of 200 and an area height of 150, the results move from y 200 to y 50 while fading
            // out.
            mSearchResultContainerExitYAnimator = ObjectAnimator.ofFloat(mSearchResultContainer, "y", mSearchResultContainerMarginTop,
                                                                         mSearchResultContainerMarginTop - mSearchInputAreaHeight);
            mSearchResultExitAnimatorSet = new AnimatorSet();
            mSearchResultExitAnimatorSet.playTogether(mSearchResultContainerExitAlphaAnimator, mSearchResultContainerExitYAnimator);
            TimeInterpolator easeInInterpolator = new PathInterpolator(.9f, 0, .9f, 1);
            mSearchResultExitAnimatorSet.setInterpolator(easeInInterpolator);
            mSearchResultExitAnimatorSet.setDuration(EXIT_ANIMATION_DURATION);
            mSearchResultExitAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mSearchResultContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mSearchResultContainer.setVisibility(View.GONE);
                    mSearchResultContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            });
            mSearchResultExitAnimatorSet.start();

            mSearchHistoryContainerExitAlphaAnimator = ObjectAnimator.ofFloat(mSearchHistoryContainer, "alpha", 1.0f, 0.0f);
            // The history container fades out while rising from y 0 to -mSearchInputAreaHeight,
            // matching the bar's travel.
            mSearchHistoryContainerExitYAnimator = ObjectAnimator.ofFloat(mSearchHistoryContainer, "y", 0, -mSearchInputAreaHeight);
            mSearchHistoryExitAnimatorSet = new AnimatorSet();
            mSearchHistoryExitAnimatorSet.playTogether(mSearchHistoryContainerExitAlphaAnimator, mSearchHistoryContainerExitYAnimator);
            easeInInterpolator = new PathInterpolator(.9f, 0, .9f, 1);
            mSearchHistoryExitAnimatorSet.setInterpolator(easeInInterpolator);
            mSearchHistoryExitAnimatorSet.setDuration(EXIT_ANIMATION_DURATION);
            mSearchHistoryExitAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    mSearchHistoryContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mSearchHistoryContainer.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            });
            mSearchHistoryExitAnimatorSet.start();
            runKeyboardDismissAnimation((ViewGroup) mKeyboardContainer);
        } else if (mLauncher != null) {
            Logger.w(TAG, "Launcher state = " + mLauncher.getState());
        } else {
            Logger.d(TAG, "Launcher is null !");
        }
    }

    /**
     * Slides the keypad from its current translation down to its own height minus the soft
     * keyboard height while fading it to 0. In T9 mode the set starts; otherwise it is only
     * cancelled. The end and cancel listeners share the same cleanup.
     */
    public void runKeyboardDismissAnimation(ViewGroup keyboard) {
        // This cast throws ClassCastException if the keypad is not a LinearLayout.
        keyboard = (LinearLayout) keyboard;
        final ViewGroup keyboardView = keyboard;
        final int softwareKeyboardHeight = mGlobalSearchView.getSoftwareKeyboardHeight();

        List<Animator> animators = new ArrayList<>();
        // A single-value ofFloat starts from the property's current value. For example, with a
        // keypad height of 600 and a soft keyboard height of 0, it ends at 600, fully below its
        // resting spot.
        animators.add(ObjectAnimator.ofFloat(keyboard, "translationY", keyboard.getHeight() - softwareKeyboardHeight));
        animators.add(ObjectAnimator.ofFloat(keyboard, "alpha", 0f));

        mKeyboardDismissAnimatorSet = new AnimatorSet();
        mKeyboardDismissAnimatorSet.playTogether(animators);
        mKeyboardDismissAnimatorSet.setInterpolator(sKeyboardInterpolator);
        mKeyboardDismissAnimatorSet.setDuration(T9_KEYBOARD_ENTER_ANIMATION_DURATION);
        mKeyboardDismissAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                keyboardView.setLayerType(View.LAYER_TYPE_NONE, null);
                keyboardView.clearAnimation();
                keyboardView.setVisibility(View.INVISIBLE);
                // The container is removed from layout and the bottom margin reset only once
                // search mode has been left, so re-entering search during the slide keeps the
                // keypad's space.
                if (mLauncher != null && !mLauncher.isInSearchMode()) {
                    mKeyboardContainer.setVisibility(View.GONE);
                    mGlobalSearchView.setLayoutBottomMarginByResource(0);
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                keyboardView.setLayerType(View.LAYER_TYPE_NONE, null);
                keyboardView.clearAnimation();
                keyboardView.setVisibility(View.INVISIBLE);
                if (mLauncher != null && !mLauncher.isInSearchMode()) {
                    mKeyboardContainer.setVisibility(View.GONE);
                    mGlobalSearchView.setLayoutBottomMarginByResource(0);
                }
            }
        });

        if (mGlobalSearchView.isT9Search()) {
            mKeyboardDismissAnimatorSet.start();
        } else {
            mKeyboardDismissAnimatorSet.cancel();
        }
    }

    /**
     * Resets the search screen and launcher at once, with no animation: leaves search mode, hides
     * the results, keypad, input bar and search view, clears the query, and restores the
     * launcher's views to full visibility. It is also reached from the end of the exit input bar
     * animation.
     */
    public void exitWithoutAnimation() {
        if (initGlobalSearchAnimation()){
            mLauncher.setOutSearchMode();
            mGlobalSearchView.setIsInAnimationFinish(false);
            mSearchResultContainer.clearAnimation();
            mSearchResultContainer.smoothScrollToPosition(0);
            mSearchResultContainer.setVisibility(View.GONE);
            mSearchContainer.clearAnimation();
            mSearchContainer.setTranslationY(0);
            // The search container is left in the layout at alpha 0, not hidden by visibility.
            mSearchContainer.setAlpha(0);
            mSearchInputContainer.setTranslationY(0);
            mSearchInputTextField.clearAnimation();
            // Clears the query so the next entry starts empty.
            mSearchInputTextField.setText("");
            mGlobalSearchView.clearAnimation();
            mGlobalSearchView.setTranslationY(0);
            mGlobalSearchView.setVisibility(View.INVISIBLE);
            mKeyboardContainer.clearAnimation();
            mKeyboardContainer.setVisibility(View.GONE);
            mSearchInputContainer.clearAnimation();
            mSearchInputContainer.setVisibility(View.INVISIBLE);
            // Restores the launcher's own layers to visible and fully opaque, undoing any fade
            // applied around search.
            mLauncher.getDragLayer().setVisibility(View.VISIBLE);
            mLauncher.getDragLayer().setAlpha(1);
            mLauncher.getWorkspace().setVisibility(View.VISIBLE);
            mLauncher.getWorkspace().setAlpha(1);
            mLauncher.setLauncherViewAlpha(1.0f);
            mLauncher.getPageIndicator().setVisibility(View.VISIBLE);
            // Resets the bottom margin that runKeyboardAnimation set from the soft keyboard
            // height.
            mGlobalSearchView.setLayoutBottomMarginByResource(0);
            mGlobalSearchView.getSearchHistoryScrollView().smoothScrollTo(0, 0);
            mGlobalSearchView.setShowAllAppSearchResult(false);
            mGlobalSearchView.setShowAllContactSearchResult(false);

            // Hides the soft keyboard and returns the window to ADJUST_PAN, the same mode the
            // enter animations set.
            mGlobalSearchView.getInputMethodManager().hideSoftInputFromWindow(
                    mGlobalSearchView.getApplicationWindowToken(), 0);
            mLauncher.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            // Dismisses a dialog or popup the search view may still be showing.
            if (mGlobalSearchView.getAlertDialog() != null) {
                mGlobalSearchView.getAlertDialog().dismiss();
            }
            if (mGlobalSearchView.getListPopupWindow() != null) {
                mGlobalSearchView.getListPopupWindow().dismiss();
            }
            // Makes the input field unfocusable, so it cannot take focus or bring up the IME until
            // it is made focusable again.
            if(mGlobalSearchView.getSearchInputTextField()!=null){
                mGlobalSearchView.getSearchInputTextField().setFocusableInTouchMode(false);
                mGlobalSearchView.getSearchInputTextField().setFocusable(false);
            }
            // Detaches the layout listener and clears the reference, so a later exit does not try
            // to remove it again.
            if (mGlobalSearchView.getOnGlobalLayoutListener() != null) {
                mGlobalSearchView.getViewTreeObserver().removeOnGlobalLayoutListener(
                        mGlobalSearchView.getOnGlobalLayoutListener());
                mGlobalSearchView.setOnGlobalLayoutListener(null);
            }
        }
    }

    /**
     * Stops all tracked animations. The enter card sets and the history and results cross-fade use
     * end(), which jumps to final values and runs their end listeners. The others use cancel(),
     * which on a running animator calls onAnimationCancel and then onAnimationEnd. For example,
     * cancelling the exit input bar animator while out of search mode still runs
     * exitWithoutAnimation.
     */
    public void cancelAnimator() {
        if (mSearchInputContainerAnimator != null) {
            mSearchInputContainerAnimator.cancel();
        }
        if (mSearchHistoryAppEnterAnimatorSet != null && mSearchHistoryAppEnterAnimatorSet.isRunning()) {
            mSearchHistoryAppEnterAnimatorSet.end();
        }
        if (mSearchHistoryContactEnterAnimatorSet != null && mSearchHistoryContactEnterAnimatorSet.isRunning()) {
            mSearchHistoryContactEnterAnimatorSet.end();
        }
        if (mSearchResultAnimatorSet != null && mSearchResultAnimatorSet.isRunning()) {
            mSearchResultAnimatorSet.end();
        }
        if (mSearchHistoryAnimatorSet != null && mSearchHistoryAnimatorSet.isRunning()) {
            mSearchHistoryAnimatorSet.end();
        }
        if (mSearchResultExitAnimatorSet != null) {
            mSearchResultExitAnimatorSet.cancel();
        }
        if (mSearchHistoryExitAnimatorSet != null) {
            mSearchHistoryExitAnimatorSet.cancel();
        }
        if (mSearchHistoryContainerYAnimator != null) {
            mSearchHistoryContainerYAnimator.cancel();
        }
        if (mKeyboardShowAnimatorSet != null) {
            mKeyboardShowAnimatorSet.cancel();
        }
        if (mKeyboardDismissAnimatorSet != null) {
            mKeyboardDismissAnimatorSet.cancel();
        }
    }

    /**
     * True while either keypad set is running; the two sets are rebuilt on each show or dismiss,
     * so only the latest of each is checked.
     */
    public boolean T9KeyboardIsAnimating() {
        return (mKeyboardShowAnimatorSet != null && mKeyboardShowAnimatorSet.isRunning())
                || (mKeyboardDismissAnimatorSet != null && mKeyboardDismissAnimatorSet.isRunning());
    }

    /**
     * True while any tracked animation is running, including the rotation and both keypad sets;
     * the per-piece card animators are covered through their two sets.
     */
    public boolean isAnimating() {
        return (mSearchInputContainerAnimator != null && mSearchInputContainerAnimator.isRunning())
                || (mSearchResultAnimatorSet != null && mSearchResultAnimatorSet.isRunning())
                || (mSearchHistoryAnimatorSet != null && mSearchHistoryAnimatorSet.isRunning())
                || (mSearchHistoryAppEnterAnimatorSet != null && mSearchHistoryAppEnterAnimatorSet.isRunning())
                || (mSearchHistoryContactEnterAnimatorSet != null && mSearchHistoryContactEnterAnimatorSet.isRunning())
                || (mSearchResultExitAnimatorSet != null && mSearchResultExitAnimatorSet.isRunning())
                || (mSearchHistoryExitAnimatorSet != null && mSearchHistoryExitAnimatorSet.isRunning())
                || (mRotateObjectAnimator != null && mRotateObjectAnimator.isRunning())
                || (mKeyboardShowAnimatorSet != null && mKeyboardShowAnimatorSet.isRunning())
                || (mKeyboardDismissAnimatorSet != null && mKeyboardDismissAnimatorSet.isRunning());
    }
}
