/*
 * Stores, in the launcher's private shared preferences, a flag showing that the first-run hint was
 * dismissed.
 */
package net.ixlalor.h2launcher;

import android.content.Context;

/**
 * Remembers which first-run hints the user has already dismissed.
 */
public class LauncherClings {
    private static final String FIRST_RUN_CLING_DISMISSED_KEY = "cling_gel.first_run.dismissed";

    public static void markFirstRunClingDismissed(Context context) {
        // The key is only ever set to true here, and apply writes it asynchronously.
        context.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(),
                Context.MODE_PRIVATE).edit().putBoolean(FIRST_RUN_CLING_DISMISSED_KEY, true).apply();
    }
}
