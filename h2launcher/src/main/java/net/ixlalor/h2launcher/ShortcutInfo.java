package net.ixlalor.h2launcher;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LauncherApps;
import android.graphics.Bitmap;

import java.util.Collections;
import java.util.List;

import net.ixlalor.h2launcher.compat.UserHandleCompat;

/**
 * An app, shortcut or deep shortcut icon on the workspace, the hotseat or in a folder.
 */
public class ShortcutInfo extends ItemInfo {

    /** A promise icon restored from a backup; its app is not installed yet. */
    public static final int FLAG_RESTORED_ICON = 1;
    /** A promise icon of an app that is being installed automatically. */
    public static final int FLAG_AUTOINSTALL_ICON = 2;

    /** The app's package is suspended. */
    public static final int FLAG_DISABLED_SUSPENDED = 1;

    /** The extra of a deep shortcut's intent that holds the shortcut id. */
    public static final String EXTRA_SHORTCUT_ID = "shortcut_id";

    /** The intent used to start the app or shortcut. */
    public Intent intent;

    /** Promise state (FLAG_RESTORED_ICON, FLAG_AUTOINSTALL_ICON); stored in the restored column. */
    public int flags = 0;

    /** Why the item can't be launched, FLAG_DISABLED_*; 0 when it can. */
    public int disabledFlags = 0;

    /** The item's icon is drawn by a dynamic icon (weather, calendar). */
    public boolean mIsDynamicIcon = false;

    /** A shortcut whose icon bitmap is stored in its row rather than taken from its app. */
    public boolean customIcon;
    /** A shortcut whose icon is a resource of another package. */
    public Intent.ShortcutIconResource iconResource;

    private Bitmap mIcon;

    public ShortcutInfo() {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT;
    }

    public ShortcutInfo(AppInfo info) {
        super(info);
        title = Utilities.trim(info.title);
        intent = new Intent(info.intent);
        customIcon = false;
        flags = 0;
        disabledFlags = info.disabledFlags;
        mIcon = info.iconBitmap;
    }

    public ShortcutInfo(Intent intent, CharSequence title, CharSequence contentDescription,
            Bitmap icon, UserHandleCompat user) {
        itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
        this.intent = intent;
        this.title = Utilities.trim(title);
        this.contentDescription = contentDescription;
        this.mIcon = icon;
        this.user = user;
    }

    @Override
    public Intent getIntent() {
        return intent;
    }

    @Override
    public ComponentName getTargetComponent() {
        if (intent == null) {
            return null;
        }
        ComponentName cn = intent.getComponent();
        if (cn == null && itemType == LauncherSettings.Favorites.ITEM_TYPE_DEEP_SHORTCUT
                && intent.getPackage() != null) {
            cn = new ComponentName(intent.getPackage(), AssetCache.getPackageComponent(
                    intent.getPackage()).getClassName());
        }
        return cn;
    }

    public void setIcon(Bitmap b) {
        mIcon = b;
    }

    /**
     * The icon; when none is set yet it is taken from the asset cache (the app's icon as the
     * icon pack and custom icons give it).
     */
    public Bitmap getIcon(AssetCache assetCache) {
        if (mIcon == null && assetCache != null) {
            updateIcon(assetCache);
        }
        return mIcon;
    }

    /** Takes the icon again from the asset cache. Shortcuts with their own icon keep it. */
    public void updateIcon(AssetCache assetCache) {
        if (customIcon && mIcon != null) {
            return;
        }
        if (intent == null) {
            mIcon = assetCache.getDefaultIcon(user);
            return;
        }
        Bitmap icon = assetCache.getIcon(intent, user,
                itemType != LauncherSettings.Favorites.ITEM_TYPE_APPLICATION);
        if (icon == null) {
            icon = assetCache.getDefaultIcon(user);
        }
        mIcon = icon;
    }

    /**
     * The label. An app's label is read from the asset cache, which holds the user's custom
     * label; a promise keeps the title it was given until its state changes.
     */
    public CharSequence getLabel(AssetCache assetCache, boolean promiseStateChanged) {
        if (assetCache != null && intent != null
                && itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION
                && (!isPromise() || promiseStateChanged)) {
            String label = assetCache.getTitle(intent, user);
            if (label != null && !label.isEmpty()) {
                title = Utilities.trim(label);
            }
        }
        return title;
    }

    public boolean isPromise() {
        return (flags & (FLAG_RESTORED_ICON | FLAG_AUTOINSTALL_ICON)) != 0;
    }

    @Override
    public boolean isDisabled() {
        return disabledFlags != 0;
    }

    /** The activity that publishes this deep shortcut. */
    public ComponentName getDeepShortcutComponent() {
        return getTargetComponent();
    }

    /** The id of this deep shortcut, or null. */
    public String getDeepShortcutId() {
        return intent == null ? null : intent.getStringExtra(EXTRA_SHORTCUT_ID);
    }

    /**
     * Whether this deep shortcut is one that its app declares in its manifest (rather than one
     * it published at run time). Needs the launcher's shortcut host permission.
     */
    public boolean isDeepShortcutDeclaredInManifest() {
        ComponentName cn = getDeepShortcutComponent();
        String id = getDeepShortcutId();
        if (cn == null || id == null) {
            return false;
        }
        Context context = LauncherAppState.getInstance().getContext();
        LauncherApps launcherApps =
                (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery()
                .setPackage(cn.getPackageName())
                .setShortcutIds(Collections.singletonList(id))
                .setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST);
        List<android.content.pm.ShortcutInfo> shortcuts =
                launcherApps.getShortcuts(query, user.getUser());
        return shortcuts != null && !shortcuts.isEmpty();
    }

    @Override
    public void onAddToDatabase(Context context, ContentValues values) {
        super.onAddToDatabase(context, values);
        values.put(LauncherSettings.Favorites.TITLE, title != null ? title.toString() : null);
        values.put(LauncherSettings.Favorites.INTENT, intent != null ? intent.toUri(0) : null);
        values.put(LauncherSettings.Favorites.RESTORED, flags);
        if (customIcon) {
            values.put(LauncherSettings.Favorites.ICON_TYPE,
                    LauncherSettings.Favorites.ICON_TYPE_BITMAP);
            writeBitmap(values, mIcon);
        } else if (iconResource != null) {
            values.put(LauncherSettings.Favorites.ICON_TYPE,
                    LauncherSettings.Favorites.ICON_TYPE_RESOURCE);
            values.put(LauncherSettings.Favorites.ICON_PACKAGE, iconResource.packageName);
            values.put(LauncherSettings.Favorites.ICON_RESOURCE, iconResource.resourceName);
        } else if (itemType == LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT) {
            // A shortcut without its own icon shows its target app's icon.
            values.put(LauncherSettings.Favorites.ICON_TYPE,
                    LauncherSettings.Favorites.ICON_TYPE_APPLICATION);
        }
    }

    @Override
    public String toString() {
        return "ShortcutInfo(title=" + title + " intent=" + intent + " id=" + id
                + " type=" + itemType + " container=" + container + " screen=" + screenId
                + " cellX=" + cellX + " cellY=" + cellY + " spanX=" + spanX + " spanY=" + spanY
                + " rank=" + rank + " flags=" + flags + " user=" + user + ")";
    }
}
