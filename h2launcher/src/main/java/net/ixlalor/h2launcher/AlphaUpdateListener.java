package net.ixlalor.h2launcher;

import android.view.View;

/**
 * Keeps a fading view's visibility in step with its alpha: a transparent view is hidden so it
 * takes no touches and is not drawn; any visible alpha shows it again.
 */
public class AlphaUpdateListener {
    private static final float ALPHA_CUTOFF_THRESHOLD = 0.01f;

    /**
     * With accessibility on, a hidden view is GONE so it also leaves the focus order; otherwise it
     * is INVISIBLE and keeps its place in the layout.
     */
    public static void updateVisibility(View view, boolean accessibilityEnabled) {
        int hiddenState = accessibilityEnabled ? View.GONE : View.INVISIBLE;
        if (view.getAlpha() < ALPHA_CUTOFF_THRESHOLD) {
            if (view.getVisibility() != hiddenState) {
                view.setVisibility(hiddenState);
            }
        } else if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }
}
