/*
 * Draws the add-folder tile of the rearrangement screen as a FolderIcon: fromXml builds it from a
 * layout, sizes two stacked labels and a square preview, and leaves it dimmed. Enabled state is
 * shown through alpha and clickability, with performAlphaAnimation fading only when the target
 * changes. Callers can hand in drawables that dispatchDraw paints as a preview grid over the
 * background, in place of the ic_add_folder image. getCreateTextFadeAnimation cross-fades the two
 * labels.
 */
package net.ixlalor.h2launcher.iconrearrangement;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.ixlalor.h2launcher.BubbleTextView;
import net.ixlalor.h2launcher.FolderIcon;
import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.LauncherAnimUtils;
import net.ixlalor.h2launcher.LauncherViewPropertyAnimator;
import net.ixlalor.h2launcher.R;

/**
 * Add-folder icon used in icon rearrangement.
 *
 */
public class IconRearrangementAddFolderIcon extends FolderIcon {

    public static final int ALPHA_ANIMATION_DURATION = 100;
    public static final int TEXTVIEW_ALPHA_ANIMATION_DURATION = 400;
    public static final float ALPHA_ENABLE = 1.0f;
    public static final float ALPHA_DISABLE = 0.2f;
    public static final float ALPHA_HIDE = 0.0f;

    /**
     * Target of the last alpha change; the -1 start value matches no real alpha, so the first
     * performAlphaAnimation always runs.
     */
    private float mLastAlpha = -1f;

    /**
     * Drawables painted as preview icons over the background; null or empty means only the
     * background image shows.
     */
    private Drawable[] mFakeIconDrawableList;

    private LauncherViewPropertyAnimator mEnableAnimator;

    /**
     * Second label stacked on mFolderName at the same top margin, so the two can be cross-faded.
     */
    protected BubbleTextView mFakeFolderAnimationName;

    boolean mUseDarkColor;

    public IconRearrangementAddFolderIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconRearrangementAddFolderIcon(Context context) {
        super(context);
    }

    public static IconRearrangementAddFolderIcon fromXml(int resId, Launcher launcher,
                                                ViewGroup group) {
        IconRearrangementAddFolderIcon icon = null;
        Context context = launcher.getApplicationContext();
        launcher.getDeviceProfile();

        final Resources res = context.getResources();
        icon = (IconRearrangementAddFolderIcon) LayoutInflater.from(launcher).inflate(resId, group, false);
        icon.setClipToPadding(false);
        icon.mFolderName = (BubbleTextView) icon.findViewById(R.id.folder_icon_name);
        icon.mFakeFolderAnimationName = (BubbleTextView) icon.findViewById(R.id.folder_icon_animation_name);
        icon.setClipToPadding(false);

        int textViewSize = res.getDimensionPixelSize(
                R.dimen.icon_rearrangement_icon_text_size);
        icon.mFolderName.setCompoundDrawablePadding(0);
        icon.mFolderName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textViewSize);
        // Labels sit below the preview: the top margin equals the preview size plus the text
        // padding, and the same margin is given to the second label.
        int textPaddingTop = res.getDimensionPixelSize(R.dimen.icon_rearrangement_folder_icon_size)
                + res.getDimensionPixelSize(R.dimen.icon_rearrangement_icon_text_padding);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) icon.mFolderName.getLayoutParams();
        lp.topMargin = textPaddingTop;

        icon.mFakeFolderAnimationName.setCompoundDrawablePadding(0);
        icon.mFakeFolderAnimationName.setTextSize(TypedValue.COMPLEX_UNIT_PX, textViewSize);
        lp = (FrameLayout.LayoutParams) icon.mFakeFolderAnimationName.getLayoutParams();
        lp.topMargin = textPaddingTop;

        icon.mPreviewBackground = (ImageView) icon.findViewById(R.id.preview_background);
        // The preview is made square at the folder icon size, and computePreviewDrawingParams
        // later reads this height as previewSize.
        lp = (FrameLayout.LayoutParams) icon.mPreviewBackground.getLayoutParams();
        // Init 4 grid preview layoutParams.
        lp.width = res.getDimensionPixelSize(R.dimen.icon_rearrangement_folder_icon_size);
        lp.height = lp.width;

        icon.mLauncher = launcher;
        icon.mFolderRingAnimator = new FolderRingAnimator(launcher, icon);
        icon.mLauncher = launcher;
        icon.initFolderBackground();

        icon.mPreviewBackground.setBackgroundResource(R.drawable.bg_add_folder);
        icon.mPreviewBackground.setAlpha(ALPHA_ENABLE);
        icon.mPreviewBackground.setImageResource(R.drawable.ic_add_folder);

        // Starts disabled: since mLastAlpha is still -1, this fades the tile to ALPHA_DISABLE and
        // makes it unclickable.
        icon.setEnabled(false);
        return icon;
    }


    /**
     * Derives preview layout values and recomputes them only when the icon size or total width
     * changes. For example, preview 100 with padding 5 gives available space 90 and cellWidth
     * 90/2*1.8 = 81. Icon 60 gives cellHeight (int)(60*1.1800001) = 70, so the scale is 81/70 ≈
     * 1.157 and the baseline size is (int)(60*1.157) = 69.
     */
    private void computePreviewDrawingParams(int drawableSize, int totalSize) {
        if (mIntrinsicIconSize != drawableSize || mTotalWidth != totalSize) {
            mLauncher.getDeviceProfile();
            mIntrinsicIconSize = drawableSize;
            mTotalWidth = totalSize;

            final int previewSize = mPreviewBackground.getLayoutParams().height;
            final int previewPadding = FolderRingAnimator.sPreviewPadding;

            mAvailableSpaceInPreview = (previewSize - 2 * previewPadding);

            mFourGridIconSize = mLauncher.getResources().getDimensionPixelSize(R.dimen.icon_rearrangement_folder_fourgrid_icon_size);
            mFourGridIconGap = mLauncher.getResources().getDimensionPixelSize(R.dimen.icon_rearrangement_folder_fourgrid_icon_gap);

            // Two icons plus one gap make the side of the 2x2 grid; icons of 20 with a gap of 4
            // give 44.
            int gridSize = mFourGridIconSize*2 + mFourGridIconGap;

            float cellWidthScale = 1.8f;
            int cellWidth = (int) (mAvailableSpaceInPreview / 2 * cellWidthScale);
            int cellHeight = (int) (mIntrinsicIconSize * 1.1800001f);
            mBaselineIconScale = (1.0f * cellWidth / cellHeight);

            mBaselineIconSize = (int) (mIntrinsicIconSize * mBaselineIconScale);
            mMaxPerspectiveShift = mBaselineIconSize * 0.18f;


            // Centres the grid: width 120 and grid 44 give offset 38. Vertically, preview 100 adds
            // (100-44)/2 = 28 below the padding and margin.
            mPreviewOffsetX = (mTotalWidth - gridSize) / 2;

            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mPreviewBackground.getLayoutParams();
            mPreviewOffsetY = getPaddingTop() + lp.topMargin + (previewSize - gridSize) / 2;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Preview icons are drawn after the children so they sit over the background; the first
        // drawable's intrinsic width is taken as the icon size for all of them.
        if (mFakeIconDrawableList != null && mFakeIconDrawableList.length > 0) {
            final Drawable d = mFakeIconDrawableList[0];
            computePreviewDrawingParams(d.getIntrinsicWidth(), getMeasuredWidth());
            // Drawn from last to first, so index 0 ends up on top.
            for (int i = mFakeIconDrawableList.length-1; i >= 0; i--) {
                mParams = computePreviewItemDrawingParams(i, mParams);
                Drawable drawable = mFakeIconDrawableList[i];
                mParams.drawable = drawable;
                drawPreviewItem(canvas, mParams);
            }
        }
    }

    /**
     * Add folder icon not use this method.
     */
    public void setTextColor(boolean useDarkColor) {
    }

    /**
     * Add folder icon not use this method.
     */
    public void setTextColor(int textColor) {

    }

    public void setSingleLine(boolean enable) {
        mFolderName.setSingleLine(enable);
    }

    /**
     * Sets alpha at once, cancelling any running fade, and records it so a later
     * performAlphaAnimation to the same value does nothing.
     */
    public void setEnableNoAnimation(boolean enable) {

        setClickable(enable);
        if (mEnableAnimator != null && mEnableAnimator.isRunning()) {
            mEnableAnimator.cancel();
        }
        if (enable) {
            setAlpha(ALPHA_ENABLE);
        } else {
            setAlpha(ALPHA_DISABLE);
        }
        mLastAlpha = getAlpha();
    }

    @Override
    public void setEnabled(boolean enable) {
        // Enabled state here is expressed through clickability and alpha.
        setEnabled(enable, enable);
    }

    /**
     * Clickability can differ from the look, so the tile can be shown enabled but not clickable.
     */
    public void setEnabled(boolean enable, boolean clickable) {
        setClickable(clickable);
        if (enable) {
            performAlphaAnimation(ALPHA_ENABLE);
        } else {
            performAlphaAnimation(ALPHA_DISABLE);
        }
    }

    public void setFakeIconDrawable(Drawable[] drawables) {
        mFakeIconDrawableList = drawables;
        // With preview icons the foreground image is cleared so only the icons and background
        // show; otherwise the add-folder image comes back. invalidate makes dispatchDraw repaint
        // the icons.
        if (drawables == null || drawables.length == 0) {
            mPreviewBackground.setImageResource(R.drawable.ic_add_folder);
        } else {
            mPreviewBackground.setImageResource(0);
        }
        invalidate();
    }

    public int getFakeIconDrawableLength() {
        return mFakeIconDrawableList == null ? 0 : mFakeIconDrawableList.length;
    }

    public void performAlphaAnimation(float toAlpha) {
        // mLastAlpha is updated before the fade starts, so a repeat call with the same target is
        // skipped even if the first fade was cancelled.
        if (toAlpha != mLastAlpha) {
            mLastAlpha = toAlpha;
        } else {
            return;
        }
        if (mEnableAnimator != null && mEnableAnimator.isRunning()) {
            mEnableAnimator.cancel();
        }
        mEnableAnimator = new LauncherViewPropertyAnimator(this);
        mEnableAnimator.alpha(toAlpha);
        mEnableAnimator.setDuration(ALPHA_ANIMATION_DURATION);
        mEnableAnimator.start();
    }

    /**
     * Cross-fades the two labels over 400 ms. With focusForCreate true, mFolderName rises from 0
     * to 1 while the second label falls from 1 to 0; false swaps the roles. Both labels are made
     * visible first so both fades show, and the returned set is not started.
     */
    public Animator getCreateTextFadeAnimation(boolean focusForCreate) {
        LauncherViewPropertyAnimator animator1, animator2;
        if (focusForCreate) {
            animator1 = new LauncherViewPropertyAnimator(mFolderName);
            animator2 = new LauncherViewPropertyAnimator(mFakeFolderAnimationName);

            mFolderName.setAlpha(ALPHA_HIDE);
            mFakeFolderAnimationName.setAlpha(ALPHA_ENABLE);

            mFolderName.setVisibility(View.VISIBLE);
            mFakeFolderAnimationName.setVisibility(View.VISIBLE);

        } else {
            animator1 = new LauncherViewPropertyAnimator(mFakeFolderAnimationName);
            animator2 = new LauncherViewPropertyAnimator(mFolderName);

            mFolderName.setAlpha(ALPHA_ENABLE);
            mFakeFolderAnimationName.setAlpha(ALPHA_HIDE);

            mFolderName.setVisibility(View.VISIBLE);
            mFakeFolderAnimationName.setVisibility(View.VISIBLE);
        }
        animator1.alpha(ALPHA_ENABLE);
        animator2.alpha(ALPHA_HIDE);
        animator2.setDuration(TEXTVIEW_ALPHA_ANIMATION_DURATION);
        animator1.setDuration(TEXTVIEW_ALPHA_ANIMATION_DURATION);

        AnimatorSet animatorSet = LauncherAnimUtils.createAnimatorSet();
        animatorSet.playTogether(animator1, animator2);
        return animatorSet;
    }

    public void setCreateTextVisibility(int visibility) {
        mFolderName.setVisibility(visibility);
        // Alpha follows visibility so a label shown after a cross-fade is not left at alpha 0.
        if (visibility == View.VISIBLE) {
            mFolderName.setAlpha(ALPHA_ENABLE);
        } else {
            mFolderName.setAlpha(ALPHA_HIDE);
        }
    }

    public void setNewFolderTextVisibility(int visibility) {
        mFakeFolderAnimationName.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            mFakeFolderAnimationName.setAlpha(ALPHA_ENABLE);
        } else {
            mFakeFolderAnimationName.setAlpha(ALPHA_HIDE);
        }
    }
}
