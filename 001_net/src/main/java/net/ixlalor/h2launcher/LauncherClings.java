package net.ixlalor.h2launcher;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers which first-run hints the user has already dismissed.
 */
public class LauncherClings {
    public static final String FIRST_RUN_CLING_DISMISSED_KEY = "cling_gel.first_run.dismissed";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(LauncherAppState.getSharedPreferencesKey(),
                Context.MODE_PRIVATE);
    }

    public static void markFirstRunClingDismissed(Context context) {
        getPrefs(context).edit().putBoolean(FIRST_RUN_CLING_DISMISSED_KEY, true).apply();
    }

    public static boolean isFirstRunClingDismissed(Context context) {
        return getPrefs(context).getBoolean(FIRST_RUN_CLING_DISMISSED_KEY, false);
    }
}
