package net.ixlalor.h2launcher;

import android.content.Context;
import android.provider.Settings;

/**
 * Static helpers shared across the app.
 */
public final class Utilities {

    /** Settings.System key: the user's answer to letting the launcher use the network (0: no). */
    static final String ONEPLUS_PERMISSION_STATE = "oneplus_launcher_permission_state";
    /** Settings.System key: 1 when the user joined the user-experience plan. */
    static final String USER_JOIN_PLAN = "oneplus_user_join_plan";

    public static int getOneplusPermissionState(Context context) {
        return Settings.System.getInt(context.getContentResolver(), ONEPLUS_PERMISSION_STATE, 0);
    }

    public static boolean isUserJoinPlan(Context context) {
        return Settings.System.getInt(context.getContentResolver(), USER_JOIN_PLAN, 0) == 1;
    }
}
