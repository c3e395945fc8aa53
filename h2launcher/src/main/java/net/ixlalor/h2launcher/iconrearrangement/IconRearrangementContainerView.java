/*
 * Fades the icon rearrangement panel in or out as rearrangement mode is entered or left.
 * animateToState records the new state, tells the launcher's rearrangement helper to enter or
 * exit, reads whether accessibility is on, and then either animates the panel's alpha or sets it
 * at once. The animator's listener makes the panel visible when a fade starts and updates its
 * visibility from the final alpha when the fade ends. The panel may be absent from the layout, so
 * each panel step is guarded by a null check, and onUpdateBackgroundAndPaddings keeps the panel's
 * bottom margin in line with the container padding.
 */
package net.ixlalor.h2launcher.iconrearrangement;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.DecelerateInterpolator;

import net.ixlalor.h2launcher.AlphaUpdateListener;
import net.ixlalor.h2launcher.BaseContainerView;
import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.LauncherViewPropertyAnimator;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.customizations.BaseCardContainer;
import net.ixlalor.h2launcher.util.Logger;

public class IconRearrangementContainerView extends BaseContainerView
                                            implements View.OnClickListener {
    private static final String TAG = IconRearrangementContainerView.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final float MILLISECONDS_PER_INCH = 125f;

    /**
     * Starts as INVISIBLE, so a first animateToState call with INVISIBLE does nothing and returns
     * false.
     */
    protected BaseCardContainer.State mState = BaseCardContainer.State.INVISIBLE;
    Launcher mLauncher;
    boolean mAccessibilityEnabled = false;

    private View mContent;
    private IconRearrangementPanel mIconRearrangementPanel;
    private LauncherViewPropertyAnimator mIconRearrangementPanelAnimator;

    public IconRearrangementContainerView(Context context) {
        this(context, null);
    }

    public IconRearrangementContainerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconRearrangementContainerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The context must be the Launcher activity; any other context fails this cast with a
        // ClassCastException.
        mLauncher = (Launcher) context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mContent = findViewById(R.id.content);

        mIconRearrangementPanel = (IconRearrangementPanel) findViewById(R.id.icon_rearrangement_content_layout);
        // The container view may not have icon rearrangement panel.
        if (mIconRearrangementPanel != null) {
            mIconRearrangementPanelAnimator = new LauncherViewPropertyAnimator(mIconRearrangementPanel);
            mIconRearrangementPanelAnimator.setInterpolator(new DecelerateInterpolator(2));
            // One listener serves every fade this animator runs, whether the panel is fading in or
            // out.
            mIconRearrangementPanelAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (mIconRearrangementPanel != null) {
                        mIconRearrangementPanel.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (mIconRearrangementPanel != null) {
                        // Uses the accessibility flag read by the most recent animateToState call,
                        // so it reflects the setting at the start of the transition.
                        AlphaUpdateListener.updateVisibility(mIconRearrangementPanel, mAccessibilityEnabled);
                    }
                }
            });
        }
    }

    public View getContentView() {
        return mContent;
    }

    public View getRevealView() {
        return this.findViewById(R.id.icon_rearrangement_reveal_view);
    }

    public void scrollToTop() {

    }

    @Override
    public void onClick(View view) {
    }

    @Override
    protected void onUpdateBackgroundAndPaddings(Rect searchBarBounds, Rect padding) {
        if (mIconRearrangementPanel == null) return;
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)mIconRearrangementPanel.getLayoutParams();
        // The margin is the container padding less the bounds inset; for example, a padding bottom
        // of 120 px and an inset of 20 px give a margin of 100 px.
        lp.bottomMargin = padding.bottom - mContainerBoundsInset;
    }

    /**
     * Returns true when the state changed and false when it already matched. A duration of zero or
     * less snaps the panel to its end alpha with no animation.
     */
    public boolean animateToState(BaseCardContainer.State newState, int duration) {
        boolean result;
        if (mState == newState) {
            Logger.d(TAG, "Skip animation since new state (" + newState
                    + ") is the same as current state (" + mState + ")");
            result = false;
        } else {
            mState = newState;
            if (mState == BaseCardContainer.State.INVISIBLE) {
                mLauncher.getIconRearrangementHelper().exitIconRearrangement();
            } else {
                mLauncher.getIconRearrangementHelper().enterIconRearrangement();
            }

            AccessibilityManager am = (AccessibilityManager) getContext()
                    .getSystemService(Context.ACCESSIBILITY_SERVICE);
            // Read on every transition so the visibility update after the fade follows the current
            // accessibility setting.
            mAccessibilityEnabled = am.isEnabled();

            // Stops any running fade so that the new one starts from a fixed alpha and does not
            // compete with the old one.
            if (mIconRearrangementPanelAnimator != null) mIconRearrangementPanelAnimator.cancel();
            if (mIconRearrangementPanel != null) {
                // VISIBLE fades from 0 to 1, and any other state fades from 1 to 0.
                float startAlpha = (mState == BaseCardContainer.State.VISIBLE) ? 0 : 1;
                float endAlpha = (mState == BaseCardContainer.State.VISIBLE) ? 1 : 0;
                if (Float.compare(startAlpha, endAlpha) != 0) {
                    // With a positive duration the fade runs on a hardware layer. Otherwise no
                    // animation runs and the listener never fires, so visibility is updated
                    // directly below.
                    if (duration > 0) {
                        mIconRearrangementPanel.setAlpha(startAlpha);
                        mIconRearrangementPanelAnimator.alpha(endAlpha).withLayer().setDuration(duration).start();
                    } else {
                        mIconRearrangementPanel.setAlpha(endAlpha);
                        AlphaUpdateListener.updateVisibility(mIconRearrangementPanel, mAccessibilityEnabled);
                    }
                }
            }

            result = true;
        }
        return result;
    }

    public IconRearrangementPanel getIconRearrangementPanel() {
        return mIconRearrangementPanel;
    }

}
