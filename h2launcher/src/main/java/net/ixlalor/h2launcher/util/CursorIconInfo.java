package net.ixlalor.h2launcher.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import net.ixlalor.h2launcher.LauncherSettings;
import net.ixlalor.h2launcher.ShortcutInfo;
import net.ixlalor.h2launcher.Utilities;

/**
 * Reads a shortcut's icon from its favorites row: a resource of another package
 * (ICON_TYPE_RESOURCE) or a bitmap stored in the row (ICON_TYPE_BITMAP).
 */
public class CursorIconInfo {

    private final int iconTypeIndex;
    private final int iconPackageIndex;
    private final int iconResourceIndex;
    private final int iconIndex;

    public CursorIconInfo(Cursor c) {
        iconTypeIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.ICON_TYPE);
        iconIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.ICON);
        iconPackageIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.ICON_PACKAGE);
        iconResourceIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.ICON_RESOURCE);
    }

    /**
     * The icon of the cursor's current row, sized as a launcher icon, or null when the row has
     * none that can be loaded. Sets the info's iconResource or customIcon to match.
     */
    public Bitmap loadIcon(Cursor c, ShortcutInfo info, Context context) {
        Bitmap icon = null;
        int iconType = c.getInt(iconTypeIndex);
        if (iconType == LauncherSettings.Favorites.ICON_TYPE_RESOURCE) {
            String packageName = c.getString(iconPackageIndex);
            String resourceName = c.getString(iconResourceIndex);
            if (!TextUtils.isEmpty(packageName) || !TextUtils.isEmpty(resourceName)) {
                info.iconResource = new Intent.ShortcutIconResource();
                info.iconResource.packageName = packageName;
                info.iconResource.resourceName = resourceName;
                icon = loadResourceIcon(context, packageName, resourceName);
            }
        }
        if (icon == null) {
            // A resource that can't be found falls back to the bitmap of the row, if any.
            icon = loadBitmapIcon(c, context);
            info.customIcon = icon != null;
        }
        return icon;
    }

    private static Bitmap loadResourceIcon(Context context, String packageName,
            String resourceName) {
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(resourceName)) {
            return null;
        }
        try {
            PackageManager pm = context.getPackageManager();
            Resources res = pm.getResourcesForApplication(packageName);
            int id = res.getIdentifier(resourceName, null, null);
            if (id == 0) {
                return null;
            }
            Drawable drawable = res.getDrawable(id, null);
            return drawable != null ? Utilities.createIconBitmap(drawable, context) : null;
        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
            return null;
        }
    }

    private Bitmap loadBitmapIcon(Cursor c, Context context) {
        if (c.isNull(iconIndex)) {
            return null;
        }
        byte[] data = c.getBlob(iconIndex);
        if (data == null || data.length == 0) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null) {
            return null;
        }
        return Utilities.createIconBitmap(new BitmapDrawable(context.getResources(), bitmap),
                context);
    }
}
