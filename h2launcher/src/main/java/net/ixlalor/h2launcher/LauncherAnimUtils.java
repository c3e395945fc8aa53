package net.ixlalor.h2launcher;

import android.animation.AnimatorSet;

/**
 * Factory for the launcher's composite animations.
 */
public class LauncherAnimUtils {

    public static AnimatorSet createAnimatorSet() {
        return new AnimatorSet();
    }
}
