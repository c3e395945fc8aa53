/*
 * Hosts one open launcher folder at a time inside a content view, with an editable name header and
 * a scroll bar placed beside the folder. A single progress value, where 1 is fully hidden and 0 is
 * fully shown, drives the translation and alpha of the header and the folder content. Each part
 * has its own start and end points, derived from the configured folder transition time. Taps on
 * blank area close the folder through the launcher, and tapping the name label swaps it for an
 * edit field. Focus changes on that field start or end name editing and stretch or shrink an
 * indicator bar under it. addFolder must run after inflation, because it relies on the header,
 * name and scroll bar views found in onFinishInflate.
 */
package net.ixlalor.h2launcher;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.annotation.Keep;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.ixlalor.h2launcher.util.Logger;

public class FoldersContainerView extends BaseContainerView implements View.OnFocusChangeListener {
    private static final String TAG = FoldersContainerView.class.getSimpleName();

    private static final float HEADER_OPEN_ANIM_DURATION = 175;
    private static final float HEADER_CLOSE_ANIM_DURATION = 175;
    private static final float HEADER_CLOSE_ANIM_ALPHA_DURATION = 125;
    // Header alpha speeds up by this factor while the folder is closing
    private static final float HEADER_CLOSE_ALPHA_SPEED_UP_FACTOR = 1.4f;
    /**
     * Progress points where header and content animations start or end, computed once per process
     * from the transition time.
     */
    private static final float HEADER_OPEN_ANIM_END_PROGRESS;
    private static final float HEADER_CLOSE_ANIM_END_PROGRESS;
    private static final float CONTENT_ANIM_START_DELAY = 50;
    private static final float CONTENT_ANIM_START_PROGRESS;
    static {
        // With a transition time of 350, for example, the header open point is (350 - 175) / 350 =
        // 0.5, the close point is 175 / 350 = 0.5 and the content start point is (350 - 50) / 350
        // ≈ 0.857.
        Context context = LauncherAppState.getInstance().getContext();
        final float folderTransitionTime = (float) context.getResources().getInteger(
                R.integer.config_foldersTransitionTime);
        HEADER_OPEN_ANIM_END_PROGRESS = (folderTransitionTime - HEADER_OPEN_ANIM_DURATION)
                / folderTransitionTime;
        HEADER_CLOSE_ANIM_END_PROGRESS = HEADER_CLOSE_ANIM_DURATION / folderTransitionTime;
        CONTENT_ANIM_START_PROGRESS = (folderTransitionTime - CONTENT_ANIM_START_DELAY)
                / folderTransitionTime;
    }

    /**
     * Hit rects reused on every touch so isEventOverBlankArea does not allocate.
     */
    private final Rect mFolderNameRect = new Rect();
    private final Rect mFolderRect = new Rect();
    /**
     * Paging touch slop, used to tell a tap from a drag when deciding whether to close the folder.
     */
    private final int mTouchSlop;
    private final float mFolderHeaderTranslation;
    private final DecelerateInterpolator mInterpolator = new DecelerateInterpolator(0.25f);
    private final int mFolderBottomPadding;

    /**
     * Current and previous values passed to setProgress; comparing them tells whether progress is
     * rising, which counts as closing. Both start at 1, the hidden state.
     */
    private float mProgress;
    private float mLastProgress;
    /**
     * Position of the last ACTION_DOWN, compared with the ACTION_UP position to detect a tap.
     */
    private float mDownX;
    private float mDownY;
    private ExtendedEditText mFolderName;
    private Launcher mLauncher;
    private Folder mFolder;
    private ViewGroup mFolderHeader;
    private TextView mFolderNameText;
    private FolderScrollBar mFolderScrollBar;
    private View mFolderIndicator;
    /**
     * Indicator scale targets are static and rewritten by each constructor call, so all instances
     * share the values from the last one built.
     */
    private static float sIndicatorExpandScaleEnd;
    private static float sIndicatorExpandScaleMiddle;
    private static float sIndicatorCollapseScaleEnd;
    private static float sIndicatorCollapseScaleMiddle;

    /**
     * Replaces the static name label with the edit field; requesting focus triggers onFocusChange,
     * which starts editing and expands the indicator.
     */
    private OnClickListener mFolderNameTextClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            mFolderNameText.setVisibility(View.GONE);
            mFolderName.setVisibility(View.VISIBLE);
            mFolderName.requestFocus();
            mFolderName.showKeyboard();
        }
    };

    public FoldersContainerView(Context context) {
        this(context, null);
    }

    public FoldersContainerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FoldersContainerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mLauncher = Launcher.getLauncher(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledPagingTouchSlop();
        Resources res = getResources();
        mFolderHeaderTranslation = res.getDimensionPixelSize(R.dimen.folder_header_translation);
        mLauncher = Launcher.getLauncher(context);
        mProgress = 1f;
        mLastProgress = 1f;
        int width = Utilities.getScreenDimensions(context, true).x;
        int headerMargin = Utilities.getDimensionPixelNormalized(context,
                R.dimen.folder_name_margin_horizontal);
        int indicatorWidth = res.getDimensionPixelSize(R.dimen.folder_indicator_width);
        // The expanded scale makes the indicator span the screen width minus both header margins,
        // since its pivot is at its left edge. For example, width 1080, margin 48 and indicator
        // width 60 give (1080 - 96) / 60 = 16.4.
        sIndicatorExpandScaleEnd = (float) (width - headerMargin * 2) / indicatorWidth;
        // The middle values overshoot the end by 27 pixels when expanding and undershoot by 21
        // pixels when collapsing, giving a small bounce. With the numbers above, the expand middle
        // is 16.4 + 27 / 60 = 16.85.
        sIndicatorExpandScaleMiddle = sIndicatorExpandScaleEnd + (float) 27 / indicatorWidth;
        sIndicatorCollapseScaleEnd = 1;
        sIndicatorCollapseScaleMiddle = sIndicatorCollapseScaleEnd - (float) 21 / indicatorWidth;

        mFolderBottomPadding = Utilities.getDimensionPixelNormalized(context, R.dimen.folder_padding);
    }

    /**
     * Forces the top margin to zero and moves any bottom margin into the content view's bottom
     * padding, clearing the margin, so the view itself keeps filling to the bottom while its
     * content stays clear of it.
     */
    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
            mlp.topMargin = 0;
            if (mlp.bottomMargin > 0) {
                final View contentView = getContentView();
                final int paddingLeft = contentView.getPaddingLeft();
                final int paddingTop = contentView.getPaddingTop();
                final int paddingRight = contentView.getPaddingRight();
                final int paddingBottom = contentView.getPaddingBottom() + mlp.bottomMargin;
                getContentView().setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
                mlp.bottomMargin = 0;
            }
        }
        super.setLayoutParams(params);
    }

    @Override
    protected void onUpdateBackgroundAndPaddings(Rect searchBarBounds, Rect padding) {
        ViewGroup.MarginLayoutParams mlp =
                (ViewGroup.MarginLayoutParams) getContentView().getLayoutParams();
        // Sets the content view's bottom margin from the inset padding less the container inset
        // defined by the base class.
        mlp.bottomMargin = padding.bottom - mContainerBoundsInset;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final Context context = getContext();
        mFolderHeader = (LinearLayout) findViewById(R.id.folder_header);
        int headerMargin = Utilities.getDimensionPixelNormalized(context,
                R.dimen.folder_name_margin_horizontal);
        ViewGroup.MarginLayoutParams mlp =
                (ViewGroup.MarginLayoutParams) mFolderHeader.getLayoutParams();
        mlp.leftMargin = headerMargin;
        mlp.rightMargin = headerMargin;

        mFolderIndicator = findViewById(R.id.folder_indicator);
        // Pivot at the left edge so scaleX grows the indicator to the right from its start
        // position.
        mFolderIndicator.setPivotX(0);

        mFolderScrollBar = (FolderScrollBar) findViewById(R.id.scroller);
        layoutFolderScrollBar(context, mFolderScrollBar);

        mFolderName = (ExtendedEditText) mFolderHeader.findViewById(R.id.folder_name);
        mFolderName.setOnBackKeyListener(new ExtendedEditText.OnBackKeyListener() {
            @Override
            public boolean onBackKey() {
                // Back key ends name editing; returning false lets the key event continue its
                // normal handling.
                mFolder.doneEditingFolderName(true);
                return false;
            }
        });
        mFolderName.setOnFocusChangeListener(this);
        ViewGroup.MarginLayoutParams lp =
                (FrameLayout.LayoutParams) mFolderName.getLayoutParams();
        // Negative margins cancel the edit field's own horizontal padding so its text lines up
        // with the name label it replaces.
        lp.leftMargin = -mFolderName.getPaddingLeft();
        lp.rightMargin = -mFolderName.getPaddingRight();

        mFolderNameText = (TextView) mFolderHeader.findViewById(R.id.folder_name_text);
        mFolderNameText.setOnClickListener(mFolderNameTextClickListener);

        // Below Marshmallow, onCreateActionMode returns false, so no text-selection action mode is
        // started for the name field.
        if (!Utilities.ATLEAST_MARSHMALLOW) {
            mFolderName.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    return false;
                }
            });
        }
        // Focusing selects the whole name so typing replaces it; suggestions are off and each word
        // is capitalised.
        mFolderName.setSelectAllOnFocus(true);
        mFolderName.setInputType(mFolderName.getInputType()
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS);

        View contentView = getContentView();
        contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(),
                contentView.getPaddingRight(), mFolderBottomPadding);
    }

    /**
     * Sizes the scroll bar to the folder height minus the vertical margin at top and bottom. Its
     * end margin puts it inside the right edge of the horizontally centred folder. For example,
     * screen width 1080, folder width 900 and end margin 12 give (1080 - 900) / 2 + 12 = 102.
     */
    private void layoutFolderScrollBar(Context context, View scrollBar) {
        int width = Utilities.getScreenDimensions(context, true).x;
        int folderWidth = Utilities.getDimensionPixelNormalized(context,
                R.dimen.folder_width);
        int folderHeight = Utilities.getDimensionPixelNormalized(context,
                R.dimen.folder_height);
        int marginY = Utilities.getDimensionPixelNormalized(context,
                R.dimen.folder_scrollbar_margin_vertical);
        int marginEnd = getResources().getDimensionPixelSize(R.dimen.folder_scrollbar_margin_end);
        int scrollBarHeight = folderHeight - marginY * 2;
        int actualMarginEnd = (width - folderWidth) / 2 + marginEnd;
        ViewGroup.MarginLayoutParams layoutParams =
                (ViewGroup.MarginLayoutParams) scrollBar.getLayoutParams();
        layoutParams.height = scrollBarHeight;
        layoutParams.setMarginEnd(actualMarginEnd);
        layoutParams.bottomMargin = Utilities.getDimensionPixelNormalized(
                context, R.dimen.folder_scrollbar_margin_vertical);
        mFolderScrollBar.setLayoutParams(layoutParams);
    }

    /**
     * Detaches the folder from any old parent and drops the current one before adding it at the
     * bottom centre with the folder width. The header is then anchored above it by the folder's
     * id. setProgress(1f) ends in the hidden state, ready for an opening animation.
     */
    public void addFolder(Folder folder) {
        if (folder == null) {
            Logger.e(TAG, "addFolder# folder is null");
            return;
        }

        ViewParent vp = folder.getParent();
        if (vp != null) {
            ((ViewGroup) vp).removeView(folder);
        }
        removeFolder();

        int width = Utilities.getDimensionPixelNormalized(getContext(), R.dimen.folder_width);
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);

        ((ViewGroup) getContentView()).addView(folder, lp);

        RelativeLayout.LayoutParams headerLp =
                (RelativeLayout.LayoutParams) mFolderHeader.getLayoutParams();
        headerLp.addRule(RelativeLayout.ABOVE, folder.getId());
        mFolderHeader.setLayoutParams(headerLp);

        mFolder = folder;
        mFolder.bindFolderName(mFolderName, mFolderNameText);
        folder.setFolderScrollBar(mFolderScrollBar);
        mFolderScrollBar.notifyFolderOpen();
        setProgress(1f);
    }

    /**
     * The scroll bar check allows this to run before inflation has found it, as addFolder may call
     * it.
     */
    public void removeFolder() {
        if (mFolder != null) {
            ((ViewGroup) getContentView()).removeView(mFolder);
            mFolder = null;
        }
        if (mFolderScrollBar != null) {
            mFolderScrollBar.dismissScrollBar();
        }
    }

    public Folder getCurrentFolder() {
        return mFolder;
    }

    public FolderScrollBar getFolderScrollBar() {
        return mFolderScrollBar;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (isEventOverBlankArea(event)) {
                    mLauncher.closeFolder();
                }
                break;
            default:
                break;
        }
        return mLauncher.isFoldersViewVisible() || super.onTouchEvent(event);
    }

    /**
     * A touch counts as blank when it lies above the name field, or below it but outside the
     * folder. It must also have moved less than the touch slop on both axes since ACTION_DOWN; an
     * event between the name field's top and bottom is never blank.
     */
    private boolean isEventOverBlankArea(MotionEvent ev) {
        if (mFolder == null || mFolderName == null) {
            return false;
        }

        int x = (int) ev.getX();
        int y = (int) ev.getY();
        mFolderName.getHitRect(mFolderNameRect);
        mFolder.getHitRect(mFolderRect);
        // Above the name field, or below it but outside the folder, counts as blank area
        boolean isInHeaderTop = y < mFolderNameRect.top;
        boolean isInHeaderBottom = y > mFolderNameRect.bottom;
        boolean isInContent = mFolderRect.contains(x, y);
        if ((isInHeaderTop || (isInHeaderBottom && !isInContent))
                && isClickEvent(Math.abs(x - mDownX), Math.abs(y - mDownY))) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isClickEvent(float xDiff, float yDiff) {
        return xDiff < mTouchSlop && yDiff < mTouchSlop;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Ignores focus changes from any other view, and any change while no folder is bound.
        if (mFolder == null || v != mFolderName) {
            return;
        }

        if (hasFocus) {
            mFolder.startEditingFolderName();
            animateFolderIndicator(true);
        } else {
            // On losing focus the editor is hidden and the static label shown again, reversing the
            // click listener's swap.
            animateFolderIndicator(false);
            mFolderName.setVisibility(View.GONE);
            mFolder.dismissEditingName();
            mFolderNameText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Animates scaleX from its current value to the middle value over 175 and then to the end over
     * 125, with scaleY running alongside over 300, to 2 when expanding or 1 when collapsing. The
     * previous set is cancelled first so a quick focus change does not leave two sets driving the
     * same properties.
     */
    private void animateFolderIndicator(boolean isExpand) {
        float scaleX0 = mFolderIndicator.getScaleX();
        float scaleX1 = isExpand
                ? sIndicatorExpandScaleMiddle : sIndicatorCollapseScaleMiddle;
        float scaleX2 = isExpand
                ? sIndicatorExpandScaleEnd : sIndicatorCollapseScaleEnd;
        float scaleY = isExpand ? 2 : 1;

        mIndicatorAnim.cancel();
        mIndicatorAnim = new AnimatorSet();
        mIndicatorAnim.playSequentially(
                ObjectAnimator.ofFloat(mFolderIndicator, "scaleX", scaleX0, scaleX1)
                        .setDuration(175),
                ObjectAnimator.ofFloat(mFolderIndicator, "scaleX", scaleX1, scaleX2)
                        .setDuration(125));
        mIndicatorAnim.play(
                ObjectAnimator.ofFloat(mFolderIndicator, "scaleY", scaleY)
                        .setDuration(300));
        mIndicatorAnim.start();
    }

    private AnimatorSet mIndicatorAnim = new AnimatorSet();

    @Keep
    public void setProgress(float progress) {
        mLastProgress = mProgress;
        mProgress = progress;

        if (mFolder != null) {
            setFolderHeaderTranslationAndAlpha();
            setFolderContentTranslationAndAlpha();
        }
    }

    /**
     * Header alpha is 1 minus header progress, and while closing it drops 1.4 times faster,
     * reaching zero at header progress 1 / 1.4 ≈ 0.71.
     */
    private void setFolderHeaderTranslationAndAlpha() {
        float progress = calFolderHeaderProgress();
        float interpolation = applyInterpolation(progress);

        float translation = interpolation * mFolderHeaderTranslation;
        float alpha = isClosingOrDraggingFolder()
                ? 1 - progress * HEADER_CLOSE_ALPHA_SPEED_UP_FACTOR : 1 - progress;

        mFolderNameText.setTranslationY(translation);
        mFolderNameText.setAlpha(alpha);

        mFolderIndicator.setTranslationY(translation);
        mFolderIndicator.setAlpha(alpha);
    }

    /**
     * Content moves by the same distance as the header but follows its own progress. The scroll
     * bar's alpha is only updated while it is shown, so a hidden bar keeps whatever alpha it last
     * had.
     */
    private void setFolderContentTranslationAndAlpha() {
        float progress = calFolderContentProgress();
        float interpolation = applyInterpolation(progress);

        float translation = interpolation * mFolderHeaderTranslation;
        float alpha = isClosingOrDraggingFolder()
                ? 1 - progress * HEADER_CLOSE_ALPHA_SPEED_UP_FACTOR : 1 - progress;

        mFolder.setTranslationY(translation);
        mFolder.setAlpha(alpha);

        mFolderScrollBar.setTranslationY(translation);
        if (mFolderScrollBar.isShown()) {
            mFolderScrollBar.setAlpha(alpha);
        }
    }

    /**
     * While closing, header progress rises linearly from 0 to 1 as mProgress goes from 0 to the
     * close point, then stays at 1. While opening, it stays 0 below the open point and maps the
     * rest onto 0 to 1. With both points at 0.5, mProgress 0.75 gives (0.75 - 0.5) / 0.5 = 0.5.
     */
    private float calFolderHeaderProgress() {
        float progress;

        if (isClosingOrDraggingFolder()) {
            if (mProgress > HEADER_CLOSE_ANIM_END_PROGRESS) {
                progress = 1f;
            } else {
                progress = mProgress / HEADER_CLOSE_ANIM_END_PROGRESS;
            }
        } else {
            if (mProgress < HEADER_OPEN_ANIM_END_PROGRESS) {
                progress = 0;
            } else {
                progress = (mProgress - HEADER_OPEN_ANIM_END_PROGRESS)
                        / (1 - HEADER_OPEN_ANIM_END_PROGRESS);
            }
        }

        return progress;
    }

    /**
     * While closing, content shares the header's curve. While opening, it stays fully hidden at 1
     * above the start point and falls linearly to 0 below it; with a start point of 0.857,
     * mProgress 0.4286 gives 0.5.
     */
    private float calFolderContentProgress() {
        float progress;

        if (isClosingOrDraggingFolder()) {
            progress = calFolderHeaderProgress();
        } else {
            if (mProgress > CONTENT_ANIM_START_PROGRESS) {
                progress = 1f;
            } else {
                progress = mProgress / CONTENT_ANIM_START_PROGRESS;
            }
        }

        return progress;
    }

    /**
     * The decelerate curve is only applied when the folders controller is not transitioning;
     * during a transition the raw progress is used.
     */
    private float applyInterpolation(float progress) {
        return !mLauncher.getFoldersController().isTransitioning()
                ? mInterpolator.getInterpolation(progress) : progress;
    }

    /**
     * Progress rising since the last call, or any controller transition, counts as closing.
     * Setting the same value twice counts as opening.
     */
    private boolean isClosingOrDraggingFolder() {
        return mLastProgress < mProgress
                || mLauncher.getFoldersController().isTransitioning();
    }

    public View getRevealView() {
        return findViewById(R.id.reveal_view);
    }

    /**
     * Looked up by id on every call rather than cached.
     */
    public View getContentView() {
        return findViewById(R.id.main_content);
    }

    /**
     * In icon rearrangement mode the container takes the workspace's side and bottom paddings and
     * the visible frame's top as margins. It shrinks its bottom padding by the workspace's bottom
     * inset and copies the workspace scale and overview translation so it lines up with the scaled
     * workspace. Otherwise margins, scale and translation are reset and the plain folder padding
     * is restored.
     */
    public void adjustMarginForIconRearrangeMode(Context context) {
        Launcher launcher = Launcher.getLauncher(context);
        if (launcher == null) return;

        View contentView = getContentView();
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        if (launcher.isIconRearrangementMode()) {
            Rect padding = new Rect();
            // Only the top of the visible display frame is used, as the top margin.
            launcher.getWindow().getDecorView().getWindowVisibleDisplayFrame(padding);
            Workspace workspace = launcher.getWorkspace();
            params.topMargin = padding.top;
            params.bottomMargin = workspace.getPaddingBottom();
            params.leftMargin = workspace.getPaddingLeft();
            params.rightMargin = workspace.getPaddingRight();
            contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(),
                    contentView.getPaddingRight(), mFolderBottomPadding - workspace.getInsets().bottom);
            float scale = launcher.getWorkspace().getScaleX();
            setScaleX(scale);
            setScaleY(scale);
            setTranslationY(launcher.getWorkspace().getOverviewModeTranslationY());
        } else {
            params.leftMargin = params.rightMargin = 0;
            params.bottomMargin = params.topMargin = 0;
            contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(),
                    contentView.getPaddingRight(), mFolderBottomPadding);
            setScaleX(1f);
            setScaleY(1f);
            setTranslationY(0);
        }
    }
}
