package net.ixlalor.h2launcher.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.List;

import net.ixlalor.h2launcher.LauncherAppState;
import net.ixlalor.h2launcher.compat.LauncherActivityInfoCompat;
import net.ixlalor.h2launcher.compat.LauncherAppsCompat;
import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.compat.UserManagerCompat;

/**
 * Remembers which apps of each work profile are already known, so that only apps installed
 * later are grouped into a new work folder.
 */
public class ManagedProfileHeuristic {

    /** Prefix of the preference that holds the known packages of a user (by serial number). */
    public static final String USER_FOLDER_ID_PREFIX = "user_folder_";
    private static final String INSTALLED_PACKAGES_PREFIX = "installed_packages_for_user_";

    /**
     * For every profile other than the current user, stores its current apps as already handled
     * and marks that no work folder is to be made for them.
     */
    public static void markExistingUsersForNoFolderCreation(Context context) {
        UserManagerCompat userManager = UserManagerCompat.getInstance(context);
        LauncherAppsCompat launcherApps = LauncherAppsCompat.getInstance(context);
        UserHandleCompat myUser = UserHandleCompat.myUserHandle();
        SharedPreferences prefs = context.getSharedPreferences(
                LauncherAppState.getSharedPreferencesKey(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (UserHandleCompat user : userManager.getUserProfiles()) {
            if (myUser.equals(user)) {
                continue;
            }
            long serial = userManager.getSerialNumberForUser(user);
            String folderKey = USER_FOLDER_ID_PREFIX + serial;
            if (prefs.contains(folderKey)) {
                continue;
            }
            // -1: no folder will be made for this user.
            editor.putLong(folderKey, -1);
            HashSet<String> packages = new HashSet<>();
            List<LauncherActivityInfoCompat> apps = launcherApps.getActivityList(null, user);
            for (LauncherActivityInfoCompat app : apps) {
                packages.add(app.getComponentName().getPackageName());
            }
            editor.putStringSet(INSTALLED_PACKAGES_PREFIX + serial, packages);
        }
        editor.apply();
    }
}
