package net.ixlalor.h2launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;

import net.ixlalor.h2launcher.compat.LauncherActivityInfoCompat;
import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.compat.UserManagerCompat;

/**
 * A launchable activity of an installed app, as listed in the apps list.
 */
public class AppInfo extends ItemInfo {

    /** The extra of a launch intent that holds the user's serial number. */
    public static final String EXTRA_PROFILE = "profile";

    /** The intent used to start the application. */
    public Intent intent;

    public ComponentName componentName;

    public Bitmap iconBitmap;

    public long firstInstallTime;

    /** ApplicationInfo flags of the app (e.g. {@link ApplicationInfo#FLAG_SYSTEM}). */
    public int flags = 0;

    /** Why the app can't be launched, ShortcutInfo.FLAG_DISABLED_*; 0 when it can. */
    public int disabledFlags = 0;

    AppInfo() {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
    }

    public AppInfo(Context context, LauncherActivityInfoCompat info, UserHandleCompat user,
            AssetCache assetCache) {
        this.componentName = info.getComponentName();
        this.container = ItemInfo.NO_ID;
        this.itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
        this.user = user;
        ApplicationInfo appInfo = info.getApplicationInfo();
        if (appInfo != null) {
            flags = appInfo.flags;
            if ((appInfo.flags & ApplicationInfo.FLAG_SUSPENDED) != 0) {
                disabledFlags |= ShortcutInfo.FLAG_DISABLED_SUSPENDED;
            }
        }
        firstInstallTime = info.getFirstInstallTime();
        intent = makeLaunchIntent(context, info, user);
        assetCache.getTitleAndIcon(this, info, false);
    }

    /** The intent that starts the activity for the user. */
    public static Intent makeLaunchIntent(Context context, LauncherActivityInfoCompat info,
            UserHandleCompat user) {
        long serialNumber = UserManagerCompat.getInstance(context).getSerialNumberForUser(user);
        return new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(info.getComponentName())
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .putExtra(EXTRA_PROFILE, serialNumber);
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    @Override
    public ComponentName getTargetComponent() {
        return componentName;
    }

    public String getPkgName() {
        return componentName != null ? componentName.getPackageName() : null;
    }

    @Override
    public boolean isDisabled() {
        return disabledFlags != 0;
    }

    /** Takes the icon again from the asset cache (icon pack and custom icon included). */
    public void updateIcon(AssetCache assetCache) {
        Bitmap icon = assetCache.getIcon(componentName, user);
        if (icon != null) {
            iconBitmap = icon;
        }
    }

    /** Takes the label again from the asset cache (custom label included). */
    public void updateLabel(AssetCache assetCache) {
        String label = assetCache.getTitle(intent, user);
        if (label != null && !label.isEmpty()) {
            title = Utilities.trim(label);
            contentDescription = title;
        }
    }

    @Override
    public String toString() {
        return "AppInfo(title=" + title + " id=" + id + " type=" + itemType
                + " container=" + container + " screen=" + screenId + " cellX=" + cellX
                + " cellY=" + cellY + " componentName=" + componentName + " user=" + user + ")";
    }
}
