/*
 * Gives one interface over a launchable activity, whether it was built from a package manager
 * ActivityInfo for the current user or from a platform LauncherActivityInfo. Each constructor sets
 * exactly one of the two sources. The component and user are cached at construction. The other
 * accessors test mInfo first and otherwise read mActivityInfo through the package manager.
 */
package net.ixlalor.h2launcher.compat;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

/**
 * A launchable activity of some user. For the current user it comes from the package manager's
 * MAIN/LAUNCHER query, for other profiles from the platform LauncherApps.
 */
public class LauncherActivityInfoCompat {
    private final PackageManager mPm;
    private final ActivityInfo mActivityInfo;
    private final LauncherActivityInfo mInfo;
    private final ComponentName mComponentName;
    private final UserHandleCompat mUser;

    LauncherActivityInfoCompat(PackageManager pm, ActivityInfo activityInfo, UserHandleCompat user) {
        mPm = pm;
        mActivityInfo = activityInfo;
        mInfo = null;
        // The component is rebuilt from the activity's package and class name.
        mComponentName = new ComponentName(activityInfo.packageName, activityInfo.name);
        mUser = user;
    }

    LauncherActivityInfoCompat(PackageManager pm, LauncherActivityInfo info) {
        mPm = pm;
        mActivityInfo = null;
        mInfo = info;
        mComponentName = info.getComponentName();
        // The user comes from the LauncherActivityInfo itself, so it may be any profile.
        mUser = UserHandleCompat.fromUser(info.getUser());
    }

    public ComponentName getComponentName() {
        return mComponentName;
    }

    public UserHandleCompat getUser() {
        return mUser;
    }

    public CharSequence getLabel() {
        if (mInfo != null) {
            return mInfo.getLabel();
        }
        return mActivityInfo.loadLabel(mPm);
    }

    /**
     * The activity's icon (or its application's) at the given density, or the package manager's
     * default icon when the package has none.
     */
    public Drawable getIcon(int density) {
        if (mInfo != null) {
            return mInfo.getIcon(density);
        }
        // getIconResource gives the activity's own icon, or its application's when the activity
        // sets none; 0 means neither sets one.
        int iconRes = mActivityInfo.getIconResource();
        Drawable icon = null;
        // A density of 0 or a missing icon resource skips the density-specific lookup and goes
        // straight to loadIcon.
        if (density != 0 && iconRes != 0) {
            try {
                Resources res = mPm.getResourcesForApplication(mActivityInfo.applicationInfo);
                icon = res.getDrawableForDensity(iconRes, density, null);
            } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                // A missing package or resource is not treated as an error; the fallbacks below
                // still supply an icon.
                icon = null;
            }
        }
        if (icon == null) {
            icon = mActivityInfo.loadIcon(mPm);
        }
        if (icon == null) {
            // Last fallback, so a null icon from the steps above still becomes the platform's
            // default activity icon.
            icon = mPm.getDefaultActivityIcon();
        }
        return icon;
    }

    public ApplicationInfo getApplicationInfo() {
        return mInfo != null ? mInfo.getApplicationInfo() : mActivityInfo.applicationInfo;
    }

    public long getFirstInstallTime() {
        if (mInfo != null) {
            return mInfo.getFirstInstallTime();
        }
        try {
            // Reads the install time from the package info; 0 is returned if the package is no
            // longer installed.
            return mPm.getPackageInfo(mComponentName.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
