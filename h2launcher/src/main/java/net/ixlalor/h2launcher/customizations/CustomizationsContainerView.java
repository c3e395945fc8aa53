/*
 * Runs the launcher's customization card: when it opens, it lifts and shrinks the workspace's
 * current page and fades in a search bar preview above it, and when it closes it reverses both.
 * animateToState drives the state change. It fades the preview container, grows the page's
 * CellLayout by the search bar height with a ValueAnimator that updates size, translation and
 * padding, and scales the page toward its top edge. While the card is dragged, onCardSlided scales
 * that same CellLayout further. onLeavingCardContainer restores the pivot saved during the resize.
 * Saving gathers tasks from the pager, runs them in doInBackground, then reloads and notifies the
 * Launcher.
 */
package net.ixlalor.h2launcher.customizations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.ixlalor.h2launcher.AlphaUpdateListener;
import net.ixlalor.h2launcher.CellLayout;
import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.LauncherViewPropertyAnimator;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.Workspace;
import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.oos.StyleManager;
import net.ixlalor.h2launcher.util.Logger;

public class CustomizationsContainerView extends BaseCardContainer {
    /**
     * Log tag, taken from the class's simple name.
     */
    private static final String TAG = CustomizationsContainerView.class.getSimpleName();

    /**
     * In our design, we will modify our quick search bar according to this ratio,
     * so we need to translate it dynamically
     */
    private static final float SEARCH_BAR_TRANSLATION_RATIO = 0.25f;

    /**
     * Base scale of the search bar preview container, read from
     * config_workspaceOverviewShrinkPercentage when the preview is set up (80 gives 0.8); it stays
     * 0 until then.
     */
    private float mShrinkScale;

    @Override
    int getContainerViewId() {
        return R.id.customizations_content_container;
    }

    @Override
    int getRevealViewId() {
        return R.id.customizations_reveal_view;
    }

    @Override
    int getActionBarId() {
        return R.id.customizations_action_bar;
    }

    @Override
    int getActionBarTitleId() {
        return R.string.customizations_button_text;
    }

    @Override
    int getPagerId() {
        return R.id.customization_pager;
    }

    @Override
    int getPagerIndicatorId() {
        return R.id.customization_pager_indicator;
    }

    /**
     * The extra shrink grows linearly with slideOffset: with a workspace scale of 0.9 and an
     * offset of 0.5, scale = (1 - 0.25 * 0.5) * 0.9 = 0.7875. The preview container gets the same
     * factor on top of mShrinkScale. It also moves up by half the ratio of its scaled height: a
     * 100 px container at shrink 0.8 gives offsetY = 10, so it reaches -10 px at offset 1.
     */
    @Override
    void onCardSlided(float slideOffset) {
        // Translate the size of search bar
        float scale = 1 - SEARCH_BAR_TRANSLATION_RATIO * slideOffset;
        // mCustomizationCellLayoutScale is assigned in animateToState, so the slide scale builds
        // on the scale chosen when the card became visible.
        scale *= mCustomizationCellLayoutScale;

        // Append same values to workspace cell layout
        if (mCustomizationCellLayout != null) {
            // A pivot at the top keeps the page's top edge fixed while it shrinks during the
            // slide.
            mCustomizationCellLayout.setPivotY(0);
            mCustomizationCellLayout.setScaleX(scale);
            mCustomizationCellLayout.setScaleY(scale);
        }

        if (mSearchBarPreviewContainer != null) {
            float offsetY =
                    mSearchBarPreviewContainer.getHeight() * mShrinkScale * SEARCH_BAR_TRANSLATION_RATIO / 2;
            mSearchBarPreviewContainer.setScaleX(mShrinkScale * scale);
            mSearchBarPreviewContainer.setScaleY(mShrinkScale * scale);
            mSearchBarPreviewContainer.setTranslationY(-offsetY * slideOffset);
        }
    }

    /**
     * Returns a new task on each call, so every save has its own task list.
     */
    @Override
    BaseCustomizationAsyncTask getSaveCustomizations() {
        return new BaseCustomizationAsyncTask() {
            private List<BaseCustomizationCard.SaveCustomizationTask> mTasks;

            @Override
            protected void onPreExecute() {
                // The pager is read in onPreExecute, before doInBackground runs; only the gathered
                // task objects are used afterwards.
                mTasks = new ArrayList<>();

                // Find the tasks to save config in background
                mTasks.addAll(mPager.gatherSaveCustomizationTasks());
            }

            @Override
            protected Void doInBackground(Void... unused) {
                // Tasks run one after another in the order the pager returned them.
                for (BaseCustomizationCard.SaveCustomizationTask task : mTasks) {
                    task.run();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);
                // Customizations are reloaded from the saved values before the Launcher is told
                // the save is done.
                reloadCustomizations();

                mLauncher.onCustomizationsDone();
            }
        };
    }

    @Override
    public void onLeavingCardContainer() {
        super.onLeavingCardContainer();

        // Float.MIN_VALUE is the smallest positive float and serves as the "nothing saved" mark.
        // animateToState stores the real pivot when it resizes the page. Resetting the mark here
        // makes the restore happen once per stored pivot.
        if (mCustomizationCellLayoutPivotY != Float.MIN_VALUE) {
            mCustomizationCellLayout.setPivotY(mCustomizationCellLayoutPivotY);
            mCustomizationCellLayoutPivotY = Float.MIN_VALUE;
        }
    }

    /**
     * With a navigation bar the preview moves up by the bar height scaled by mShrinkScale, plus a
     * fixed dimension. For example, a 48 px bar at 0.8 gives -38 plus the fix. Without a bar the
     * margin is 0.
     */
    @Override
    protected void onUpdateBackgroundAndPaddings(Rect searchBarBounds, Rect padding) {
        super.onUpdateBackgroundAndPaddings(searchBarBounds, padding);

        // Translate the preview search bar container to make it align with normal quick search bar
        if (mSearchBarPreviewContainer != null) {
            ViewGroup.MarginLayoutParams lp =
                    (ViewGroup.MarginLayoutParams) mSearchBarPreviewContainer.getLayoutParams();
            if (mNavigationBarHeight != 0) {
                lp.topMargin = (int) (-mNavigationBarHeight * mShrinkScale);
                lp.topMargin += mSearchBarPreviewMarginTopFix;
            } else {
                lp.topMargin = 0;
            }
        }
    }

    public CustomizationsContainerView(Context context) {
        this(context, null);
    }

    public CustomizationsContainerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomizationsContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The context must be a Launcher; any other context makes this cast throw
        // ClassCastException.
        mLauncher = (Launcher) context;

        Resources res = getResources();
        // Read once here and used in onUpdateBackgroundAndPaddings for every margin update.
        mSearchBarPreviewMarginTopFix = res.getDimensionPixelSize(
                R.dimen.customization_quick_search_bar_margin_top_fix);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Only inflate the search bar preview container when the style shows it in options
        if (StyleManager.getInstance().showSearchBarInOptions()) {
            // The listener is registered before inflate(), so setupSearchBarPreviewContainer runs
            // on the inflated FrameLayout. If the style hides the search bar, the stub is never
            // inflated and every preview field stays null.
            ViewStub stub = (ViewStub) findViewById(R.id.search_bar_preview_container_stub);
            if (stub != null) {
                stub.setOnInflateListener(new ViewStub.OnInflateListener() {
                    @Override
                    public void onInflate(ViewStub stub, View inflated) {
                        setupSearchBarPreviewContainer((FrameLayout) inflated);
                        // The stub is replaced by its layout after one inflation, so the listener
                        // is cleared after its single call.
                        stub.setOnInflateListener(null);
                    }
                });
                stub.inflate();
            }
        }

        ImageView backButton = (ImageView) findViewById(R.id.up);
        if (backButton != null) {
            backButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mLauncher.onBackPressed();
                }
            });
        }

        // Hide the save option
        TextView saveButton = (TextView) findViewById(R.id.menu_save);
        if (saveButton != null) {
            // The save button is hidden; saving goes through getSaveCustomizations instead.
            saveButton.setVisibility(View.GONE);
        }

        mLauncher.setupCustomizationsButton();
    }

    /**
     * Returns false when the superclass refuses the change or the current page is the custom
     * content screen. In the second case the preview fade has already started, but the page is
     * neither resized nor scaled. The code after the superclass call reads mState as the state
     * being animated to.
     */
    @Override
    public boolean animateToState(State newState, int duration) {
        if (!super.animateToState(newState, duration)) {
            return false;
        }

        // Cancel the running search bar preview animation
        if (mSearchBarPreviewContainerAnimator != null) {
            mSearchBarPreviewContainerAnimator.cancel();
        }

        // Animate to invisible or visible state
        if (mSearchBarPreviewContainer != null) {
            final float startAlpha = mState == State.VISIBLE ? 0 : 1;
            final float endAlpha = mState == State.VISIBLE ? 1 : 0;
            if (Float.compare(startAlpha, endAlpha) != 0) {
                // A zero duration sets the final alpha at once. It calls
                // AlphaUpdateListener.updateVisibility itself, because no animator end callback
                // will run.
                if (duration > 0) {
                    mSearchBarPreviewContainer.setAlpha(startAlpha);
                    // The animator is non-null whenever the container is, since
                    // setupSearchBarPreviewContainer assigns both together.
                    mSearchBarPreviewContainerAnimator.alpha(endAlpha).withLayer().setDuration(duration)
                            .start();
                } else {
                    mSearchBarPreviewContainer.setAlpha(endAlpha);
                    AlphaUpdateListener.updateVisibility(mSearchBarPreviewContainer, mAccessibilityEnabled);
                }
            }
        }

        // Animate to different cell layout size
        Workspace workspace = mLauncher.getWorkspace();
        // The page is chosen again on every call. onCardSlided and onLeavingCardContainer then act
        // on the page chosen most recently.
        mCustomizationCellLayout = (CellLayout) workspace.getChildAt(workspace.getCurrentPage());
        long screenId = workspace.getIdForScreen(mCustomizationCellLayout);
        if (screenId == Workspace.getCustomContentScreenId()) {
            Logger.d(TAG, "animateToState current page : " + workspace.getCurrentPage()
                    + ", has custom content : " + workspace.hasCustomContent()
                    + ", screen id : " + screenId);
            return false;
        }

        // A running resize is cancelled before a new one starts, so two animators never write the
        // same page's size at once.
        if (mCustomizationCellLayoutAnimator != null) {
            mCustomizationCellLayoutAnimator.cancel();
        }

        // Prepare the size and padding for peripheral layout
        Size normalCellLayoutSize = getNormalCellLayoutSize();
        Size customizeCellLayoutSize = getCustomizationCellLayoutSize();

        // When showing, the page grows from its normal size to the customization size, which adds
        // the search bar height. Example: normal 1000x1500 with an 80 px search bar gives
        // 1000x1580. Hiding goes the other way.
        Size startSize = (mState == State.VISIBLE) ? normalCellLayoutSize : customizeCellLayoutSize;
        Size endSize = (mState == State.VISIBLE) ? customizeCellLayoutSize : normalCellLayoutSize;
        // Either size is null when the workspace has no CellLayout as its last child or the style
        // hides the search bar. In that case, or when the sizes match, the page keeps its size.
        if (startSize != null && endSize != null && !startSize.equals(endSize)) {
            final int startHeight = startSize.getHeight();
            final int endWidth = endSize.getWidth();
            final int endHeight = endSize.getHeight();

            // The pivot is saved before the scale code below sets it to 0, so
            // onLeavingCardContainer can put it back.
            mCustomizationCellLayoutPivotY = mCustomizationCellLayout.getPivotY();

            if (duration > 0) {
                final int heightOffset = Math.abs(endHeight - startHeight);
                mCustomizationCellLayoutAnimator = ValueAnimator.ofInt(startHeight, endHeight);
                mCustomizationCellLayoutAnimator.setDuration(duration);
                mCustomizationCellLayoutAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        final int newHeight = (Integer) animation.getAnimatedValue();
                        float fraction = animation.getAnimatedFraction();
                        // The fraction is reversed when hiding, so padding and lift always track
                        // how far the page is into the customized layout. In the 1500 to 1580
                        // example the top padding goes 0→80 and the translation 0→-40 when
                        // showing, and 80→0 and -40→0 when hiding.
                        fraction = (mState == State.VISIBLE) ? fraction : 1 - fraction;

                        final float translationY = -heightOffset / 2.0f * fraction;
                        final int padding = (int) (heightOffset * fraction);
                        // The bottom padding is the negative of the top padding, so the added
                        // height goes above the page content.
                        final Rect paddings = new Rect(0, padding, 0, -padding);

                        updateCustomizationCellLayout(endWidth, newHeight, translationY, paddings);
                    }
                });
                mCustomizationCellLayoutAnimator.start();
            } else {
                final int heightOffset = Math.abs(endHeight - startHeight);
                // Without animation the end state is applied at once. Showing uses padding 80 and
                // translation -40 in the example above; hiding uses 0 and 0.
                final int padding = (mState == State.VISIBLE) ? heightOffset : 0;
                updateCustomizationCellLayout(endWidth, endHeight, -padding / 2.0f,
                        new Rect(0, padding, 0, -padding));
            }
        }

        // Re-read from StyleManager on every call, and kept for onCardSlided to build on.
        mCustomizationCellLayoutScale =
                StyleManager.getInstance().getWorkspaceScreenScaleInOptions();

        // Update workspace cell layout
        final float startScale =
                (mState == State.VISIBLE) ? 1 : mCustomizationCellLayoutScale;
        final float endScale =
                (mState == State.VISIBLE) ? mCustomizationCellLayoutScale : 1;

        // Translate to customization request accordingly
        int translationYDimenResId =
                StyleManager.getInstance().getResourceId("workspace_screen_options_translation_y");
        // The lift is a dimension looked up by name through StyleManager and applied only when
        // showing; hiding returns the page to 0.
        int endTranslationY = (mState == State.VISIBLE) ?
                getResources().getDimensionPixelSize(translationYDimenResId) : 0;

        // When the style's scale is 1, start and end match, so neither scale nor translation is
        // changed here.
        if (startScale != endScale) {
            if (duration > 0) {
                // A pivot at the top shrinks the page toward its top edge, beneath the preview
                // search bar.
                mCustomizationCellLayout.setPivotY(0);
                mCustomizationCellLayout.animate()
                        .scaleX(endScale)
                        .scaleY(endScale)
                        .translationY(endTranslationY)
                        .setDuration(duration)
                        .withLayer()
                        .start();
            } else {
                mCustomizationCellLayout.setPivotY(0);
                mCustomizationCellLayout.setScaleX(endScale);
                mCustomizationCellLayout.setScaleY(endScale);
                mCustomizationCellLayout.setTranslationY(endTranslationY);
            }
        }

        return true;
    }

    public void animateToPreview(PreferencesHelper.SearchBarStyle searchBarStyle) {
        // Uses a default duration of 300 ms.
        animateToPreview(searchBarStyle, 300);
    }

    public void animateToPreview(PreferencesHelper.SearchBarStyle searchBarStyle, int duration) {
        if (mSearchBarPreviewContainer == null) {
            Log.d(TAG, "Search bar preview container is null.");
            return;
        }

        // Hide all previews first
        int childCount = mSearchBarPreviewContainer.getChildCount();
        // Every preview child is hidden first, so only the selected one shows. For a style other
        // than DEFAULT or TRANSPARENT, all of them stay hidden.
        for (int i = 0; i < childCount; i++) {
            View v = mSearchBarPreviewContainer.getChildAt(i);
            if (v != null) {
                v.setVisibility(View.INVISIBLE);
            }
        }

        // Then preview the selected search bar
        final View searchBarPreview = getSearchBarPreviewTarget(searchBarStyle);
        if (searchBarPreview != null) {
            searchBarPreview.setAlpha(0);

            if (mSearchBarPreviewAnimator != null) {
                // A fade still running from an earlier choice is cancelled before the new one
                // takes over the shared animator field.
                mSearchBarPreviewAnimator.cancel();
            }

            ViewPropertyAnimator animator = mSearchBarPreviewAnimator = searchBarPreview.animate();
            animator.alpha(1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            // The preview was set INVISIBLE above, so it must become visible when
                            // the fade starts or the alpha change would not be seen.
                            searchBarPreview.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            AlphaUpdateListener.updateVisibility(searchBarPreview, mAccessibilityEnabled);
                        }
                    })
                    .withLayer()
                    .setDuration(duration)
                    .start();
        }
    }

    /**
     * Customization peripheral layout helper
     */
    private void updateCustomizationCellLayout(
            int width, int height, float translationY, Rect paddings) {
        if (mCustomizationCellLayout != null) {
            // The size, translation and padding are set first, then requestLayout makes the new
            // fixed size take effect in the next layout pass.
            mCustomizationCellLayout.setFixedSize(width, height);
            mCustomizationCellLayout.setTranslationY(translationY);
            mCustomizationCellLayout.setPadding(paddings.left, paddings.top, paddings.right, paddings.bottom);
            mCustomizationCellLayout.requestLayout();
        }
    }

    /**
     * Measures the workspace's last child once, if it is a CellLayout, and caches the result for
     * all later calls. The width and height are whatever the view has at that moment.
     */
    private Size getNormalCellLayoutSize() {
        if (mNormalCellLayoutSize == null && mLauncher != null) {
            Workspace workspace = mLauncher.getWorkspace();
            if (workspace != null) {
                int childCount = workspace.getChildCount();
                View webPageView = workspace.getChildAt(childCount - 1);
                if (webPageView instanceof CellLayout) {
                    mNormalCellLayoutSize =
                            new Size(webPageView.getWidth(), webPageView.getHeight());
                }
            }
        }
        return mNormalCellLayoutSize;
    }

    /**
     * Pivot of the resized page saved by animateToState, or Float.MIN_VALUE when none is pending
     * restore.
     */
    private float mCustomizationCellLayoutPivotY = Float.MIN_VALUE;

    private CellLayout mCustomizationCellLayout;
    private Size mCustomizationCellLayoutSize;
    private Size mNormalCellLayoutSize;

    /**
     * Workspace scale from StyleManager, set in animateToState and used by onCardSlided.
     */
    private float mCustomizationCellLayoutScale; // scale ratio of Workspace
    private ViewPropertyAnimator mSearchBarPreviewAnimator;
    private LauncherViewPropertyAnimator mSearchBarPreviewContainerAnimator;
    private ValueAnimator mCustomizationCellLayoutAnimator;

    private final int mSearchBarPreviewMarginTopFix;

    /**
     * Recomputed only when the style shows the search bar and the normal size is known; otherwise
     * the value from an earlier call, or null, is returned. The added height is the dimension
     * times a percentage: 100 px at 80% gives 80.
     */
    private Size getCustomizationCellLayoutSize() {
        if (StyleManager.getInstance().showSearchBarInOptions()) {
            Size size = getNormalCellLayoutSize();
            if (size != null) {
                int quickSearchBarHeightDimenResId =
                        R.dimen.customization_quick_search_bar_height;
                int quickSearchBarHeight =
                        (int) (getResources().getDimensionPixelSize(quickSearchBarHeightDimenResId) *
                                getResources().getInteger(R.integer.config_quickSearchBarHeightPercentage) / 100.0f);
                mCustomizationCellLayoutSize = new Size(
                        size.getWidth(), size.getHeight() + quickSearchBarHeight);
            }
        }
        return mCustomizationCellLayoutSize;
    }

    /**
     * Maps DEFAULT and TRANSPARENT to their preview views; any other style returns null, and
     * animateToPreview then shows nothing.
     */
    private View getSearchBarPreviewTarget(PreferencesHelper.SearchBarStyle searchBarStyle) {
        View v = null;
        switch (searchBarStyle) {
            case DEFAULT:
                v = mSearchBarPreviewDefault;
                break;
            case TRANSPARENT:
                v = mSearchBarPreviewTransparent;
                break;
            default:
                break;
        }
        return v;
    }

    private void setupSearchBarPreviewContainer(FrameLayout container) {
        mSearchBarPreviewContainer = container;
        // This one animator serves all container fades in animateToState. Its listener shows the
        // container at the start of a fade and sets its visibility from alpha at the end.
        mSearchBarPreviewContainerAnimator =
                new LauncherViewPropertyAnimator(mSearchBarPreviewContainer);
        mSearchBarPreviewContainerAnimator.setInterpolator(new DecelerateInterpolator(2f));
        mSearchBarPreviewContainerAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (mSearchBarPreviewContainer != null) {
                    mSearchBarPreviewContainer.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mSearchBarPreviewContainer != null) {
                    AlphaUpdateListener.updateVisibility(
                            mSearchBarPreviewContainer, mAccessibilityEnabled);
                }
            }
        });

        if (mSearchBarPreviewContainer != null) {
            mSearchBarPreviewDefault =
                    mSearchBarPreviewContainer.findViewById(R.id.search_bar_preview_default);
            mSearchBarPreviewTransparent =
                    mSearchBarPreviewContainer.findViewById(R.id.search_bar_preview_transparent);

            // Recalculate search bar preview paddings
            Resources res = getResources();
            boolean isRtl = Utilities.isRtl(res);
            Rect padding = mLauncher.getDeviceProfile().getWorkspacePadding(isRtl);
            // Only the horizontal workspace padding is copied, so the previews line up with the
            // page's columns. The RTL flag lets the device profile swap left and right.
            mSearchBarPreviewContainer.setPadding(padding.left, 0, padding.right, 0);

            // Cache the shrink scale
            int shrinkPercentage = res.getInteger(R.integer.config_workspaceOverviewShrinkPercentage);
            mShrinkScale = shrinkPercentage / 100.0f;
            // The container starts at the shrink scale; onCardSlided and
            // onUpdateBackgroundAndPaddings use the same mShrinkScale afterwards.
            mSearchBarPreviewContainer.setScaleX(mShrinkScale);
            mSearchBarPreviewContainer.setScaleY(mShrinkScale);
        }
    }
}
