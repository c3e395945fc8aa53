package net.ixlalor.h2launcher.util;

import android.content.Context;
import android.content.SharedPreferences;

import net.ixlalor.h2launcher.LauncherAppState;
import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.compat.UserManagerCompat;

/**
 * Marks work profiles whose apps need no work folder.
 */
public class ManagedProfileHeuristic {

    /** Prefix of the preference that holds the work folder of a user (by serial number). */
    private static final String USER_FOLDER_ID_PREFIX = "user_folder_";

    /**
     * For every profile other than the current user that has no entry yet, marks that no work
     * folder is to be made for it.
     */
    public static void markExistingUsersForNoFolderCreation(Context context) {
        UserManagerCompat userManager = UserManagerCompat.getInstance(context);
        UserHandleCompat myUser = UserHandleCompat.myUserHandle();
        SharedPreferences prefs = context.getSharedPreferences(
                LauncherAppState.getSharedPreferencesKey(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (UserHandleCompat user : userManager.getUserProfiles()) {
            if (myUser.equals(user)) {
                continue;
            }
            String folderKey = USER_FOLDER_ID_PREFIX + userManager.getSerialNumberForUser(user);
            if (!prefs.contains(folderKey)) {
                // -1: no folder will be made for this user.
                editor.putLong(folderKey, -1);
            }
        }
        editor.apply();
    }
}
