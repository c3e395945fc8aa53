/*
 * Frame layout that overlays a centered, accent-tinted check icon on its inflated content and
 * fades the icon in or out when its selected state changes. onFinishInflate builds the icon and
 * one reusable animator. setSelected(boolean) animates over 300 ms, while a zero duration jumps
 * straight to the end state. The animator's listener makes the icon visible when a fade starts and
 * hands final visibility to AlphaUpdateListener when it ends, passing the accessibility flag
 * captured at the last state change.
 */
package net.ixlalor.h2launcher.customizations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.ixlalor.h2launcher.AlphaUpdateListener;
import net.ixlalor.h2launcher.LauncherViewPropertyAnimator;
import net.ixlalor.h2launcher.R;

public class Selection extends FrameLayout {
    private static final String TAG = Selection.class.getSimpleName();

    private ImageView mSelectedIcon;
    private LauncherViewPropertyAnimator mSelectedIconAnimator;

    /**
     * Tracked here because super.setSelected is never called, so the View's own selected state
     * stays unchanged.
     */
    private boolean mSelected = false;
    /**
     * Captured on each state change and read later by the end-of-animation listener.
     */
    private boolean mAccessibilityEnabled = false;

    public Selection(Context context) {
        this(context, null, 0);
    }

    public Selection(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Selection(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        Resources resources = getResources();
        int iconSize = resources.getDimensionPixelSize(R.dimen.customization_selected_icon_size);
        mSelectedIcon = new ImageView(getContext());
        // mutate gives this icon its own drawable state, so the tint does not reach other users of
        // the same drawable.
        mSelectedIcon.setImageDrawable(getContext().getDrawable(R.drawable.ic_selected).mutate());
        mSelectedIcon.getDrawable().setTint(getContext().getColor(R.color.oneplus_accent_color));
        mSelectedIcon.setLayoutParams(
                new FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER));
        // Hidden at first, matching mSelected being false.
        mSelectedIcon.setVisibility(View.INVISIBLE);
        addView(mSelectedIcon);
        // Keeps the check icon drawn above the inflated children.
        bringChildToFront(mSelectedIcon);

        mSelectedIconAnimator = new LauncherViewPropertyAnimator(mSelectedIcon);
        mSelectedIconAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (mSelectedIcon != null) {
                    mSelectedIcon.setVisibility(VISIBLE);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mSelectedIcon != null) {
                    AlphaUpdateListener.updateVisibility(mSelectedIcon, mAccessibilityEnabled);
                }
            }
        });
    }

    @Override
    public void setSelected(boolean selected) {
        setSelected(selected, 300);
    }

    public void setSelected(boolean selected, int duration) {
        // A repeated call with the same state returns early, with no animation and no
        // accessibility query.
        if (mSelected == selected) {
            Log.d(TAG, "Skip animation since new state (selected=" + selected + ") is the same as"
                    + "current state (selected=" + mSelected + ")");
            return;
        }

        mSelected = selected;

        AccessibilityManager am =
                (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        mAccessibilityEnabled = am.isEnabled();

        // Stops any fade still running so it cannot overwrite the start alpha set below.
        mSelectedIconAnimator.cancel();
        if (mSelectedIcon != null) {
            final float startAlpha = (selected ? 0.0f : 1.0f);
            final float endAlpha = (selected ? 1.0f : 0.0f);

            if (Float.compare(startAlpha, endAlpha) == 0) {
                return;
            }

            // When selecting, alpha goes from 0 to 1 over the duration, and onAnimationStart makes
            // the icon visible first.
            if (duration > 0) {
                mSelectedIcon.setAlpha(startAlpha);
                mSelectedIconAnimator
                        .alpha(endAlpha)
                        .withLayer()
                        .setDuration(duration)
                        .start();
            } else {
                // With no animation, no listener events fire, so visibility is updated here the
                // same way onAnimationEnd would update it.
                mSelectedIcon.setAlpha(endAlpha);
                AlphaUpdateListener.updateVisibility(mSelectedIcon, mAccessibilityEnabled);
            }
        }
    }
}
