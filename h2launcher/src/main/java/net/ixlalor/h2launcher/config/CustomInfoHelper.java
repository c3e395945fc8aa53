/*
 * Stores and reads per-user custom labels and custom icons for launcher components through two
 * content-provider tables, both keyed by profile serial number and flattened component name.
 * Writers decide between inserting and deleting. A label equal to the app's own label, or an icon
 * resource that cannot be resolved, removes the row instead of storing it. Readers fall back step
 * by step to the app's own label or icon when no row exists. `checkComponent` and the
 * package-removal methods prune rows whose package is gone, so the tables track the installed app
 * set.
 */
package net.ixlalor.h2launcher.config;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.ixlalor.h2launcher.AssetCache;
import net.ixlalor.h2launcher.IconCache;
import net.ixlalor.h2launcher.IconProvider;
import net.ixlalor.h2launcher.LauncherAppState;
import net.ixlalor.h2launcher.compat.LauncherActivityInfoCompat;
import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.compat.UserManagerCompat;
import net.ixlalor.h2launcher.util.Logger;

/**
 * Every method is static, and each call gets the profile serial number from `UserManagerCompat`.
 * Stored rows therefore belong to one user profile, and the same component can carry different
 * customisations in different profiles.
 */
public class CustomInfoHelper {
    /**
     * Log tag used when a stored icon blob fails to decode.
     */
    private static final String TAG = CustomInfoHelper.class.getSimpleName();

    /**
     * Check components according associated apps,
     * remove deleted apps in the icon table and label table.
     */
    public static void checkComponent(Context context, UserHandleCompat user,
            List<LauncherActivityInfoCompat> apps) {
        Uri uri;
        Cursor c;
        // The serial number, not the `UserHandleCompat`, is the value written to and matched
        // against the `profileId` column in every query here.
        long userId = UserManagerCompat.getInstance(context).getSerialNumberForUser(user);

        // Names are collected first and deleted only after the cursor is closed, so no delete runs
        // while rows are still being read.
        List<String> notExistingNames = new ArrayList<>();
        // Rows are kept or dropped by package alone. For example, `com.a/com.a.Old` survives as
        // long as any activity of `com.a` is in `apps`, even if that exact activity no longer
        // exists.
        HashSet<String> packageSets = new HashSet<>();
        for (LauncherActivityInfoCompat app : apps) {
            packageSets.add(app.getComponentName().getPackageName());
        }

        final String[] projection = new String[] {
                "componentName"
        };
        // Each table is first narrowed to this user's profile, so rows of other profiles are never
        // compared against this user's app list.
        final String selection = "profileId = ?";
        final String[] selectionArguments = new String[] {
                String.valueOf(userId)
        };

        // Check deleted apps in label table
        uri = IconProvider.CUSTOM_LABEL_URI;
        c = context.getContentResolver().query(uri, projection, selection, selectionArguments, null);
        if (c != null) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    int cnIndex = c.getColumnIndexOrThrow("componentName");
                    // Stored names are expected in `package/class` form. `unflattenFromString`
                    // splits on the slash, so the package part is what gets compared with
                    // `packageSets`.
                    ComponentName cn = ComponentName.unflattenFromString(c.getString(cnIndex));
                    if (!packageSets.contains(cn.getPackageName())) {
                        notExistingNames.add(c.getString(cnIndex));
                    }
                }
            }
            c.close();
        }
        if (!notExistingNames.isEmpty()) {
            for (String name : notExistingNames) {
                // One delete per stale name, matching both profile and exact component string so
                // rows of the same component in other profiles are untouched.
                context.getContentResolver().delete(uri,
                        "profileId = ? AND componentName = ?",
                        new String[]{
                                String.valueOf(userId),
                                name
                        });
            }
        }

        // The same list is reused for the icon table, so it must be cleared here or label-table
        // names would be deleted again from the icon table.
        notExistingNames.clear();
        // Only icons this class wrote itself are scanned. `setCustomIconForComponent` stores them
        // with `assetPackName` "custom" and `iconType` 3.
        final String selection2 = "profileId = ? AND assetPackName = ? ";
        final String[] selectionArguments2 = new String[] {
                String.valueOf(userId),
                "custom"
        };

        // Check deleted apps in icon table
        uri = IconProvider.ICON_URI;
        c = context.getContentResolver().query(uri, projection, selection2, selectionArguments2, null);
        if (c != null) {
            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    int cnIndex = c.getColumnIndexOrThrow("componentName");
                    ComponentName cn = ComponentName.unflattenFromString(c.getString(cnIndex));
                    if (!packageSets.contains(cn.getPackageName())) {
                        notExistingNames.add(c.getString(cnIndex));
                    }
                }
            }
            c.close();
        }
        if (!notExistingNames.isEmpty()) {
            for (String name : notExistingNames) {
                // Stale icon rows are removed by profile, type 3 and component, which is the same
                // key that `setCustomIconForComponent` and `hasCustomIconForComponent` use.
                context.getContentResolver().delete(uri,
                        "profileId = ? AND iconType = ? AND componentName = ? ",
                        new String[]{
                                String.valueOf(userId),
                                String.valueOf(3),
                                name
                        });
            }
        }
    }

    /**
     * Set or remove custom label for a component.
     */
    public static void setCustomLabelForComponent(Context context, UserHandleCompat user,
                                                  String component, String label) {
        Uri uri;
        long userId = UserManagerCompat.getInstance(context).getSerialNumberForUser(user);
        // A null label, or one equal to the app's own label, counts as "no customisation". For
        // example, renaming Camera to "Camera" deletes the row instead of storing a duplicate. If
        // the default lookup returns null, any non-null label is stored.
        if (label != null && !label.equals(getDefaultLabelForComponent(context, component))) {
            // Save custom label
            ContentValues values = new ContentValues();
            values.put("label", label);
            values.put("componentName", component);
            values.put("profileId", userId);
            // Update custom label data
            uri = IconProvider.CUSTOM_LABEL_URI;
            // The row is written with `insert`. How an existing row for the same profile and
            // component is handled is left to `IconProvider`.
            context.getContentResolver().insert(uri, values);
        } else {
            // Delete custom label
            uri = IconProvider.CUSTOM_LABEL_URI;
            // Deleting an absent row is harmless, so this branch also serves as "reset to
            // default".
            context.getContentResolver().delete(uri,
                    "profileId = ? AND componentName = ? ",
                    new String[] {
                            String.valueOf(userId),
                            component
                    });
        }
    }

    /**
     * Check if a component has a custom label.
     * @param component Component name to check.
     * @return Return true if component mapped to a custom label.
     */
    public static boolean hasCustomLabelForComponent(Context context, UserHandleCompat user,
                                                     String component) {
        long userId = UserManagerCompat.getInstance(context).getSerialNumberForUser(user);
        Uri uri = IconProvider.CUSTOM_LABEL_URI;
        final String selection = "profileId = ? AND componentName = ?";
        final String[] selectionArguments = new String[] {
                String.valueOf(userId),
                component
        };
        Cursor c = context.getContentResolver()
                .query(uri, null, selection, selectionArguments, null);
        boolean ret = false;
        // Presence is decided by row count only; the label value itself is not read.
        if (c != null && c.getCount() > 0) {
            ret = true;
        }
        if (c != null) {
            c.close();
        }
        return ret;
    }

    /**
     * Get custom label of a component.
     * @param component Component name to retrieve.
     * @return Return the custom label,
     *         or return default label if doesn't exist.
     */
    public static String getCustomLabelForComponent(Context context, UserHandleCompat user,
                                                    String component) {
        long userId = UserManagerCompat.getInstance(context).getSerialNumberForUser(user);
        Uri uri = IconProvider.CUSTOM_LABEL_URI;
        final String selection = "profileId = ? AND componentName = ?";
        final String[] selectionArguments = new String[] {
                String.valueOf(userId),
                component
        };
        Cursor c = context.getContentResolver()
                .query(uri, null, selection, selectionArguments, null);
        String label;
        // `moveToFirst` is required before `getString`. If several rows match, the first one
        // returned by the provider wins.
        if (c != null && c.getCount() > 0 && c.moveToFirst()) {
            label = c.getString(c.getColumnIndex("label"));
            c.close();
        } else {
            if (c != null) {
                c.close();
            }
            // The fallback can be null when the component is not a launcher activity (see
            // `getDefaultLabelForComponent`).
            label = getDefaultLabelForComponent(context, component);
        }
        return label;
    }

    /**
     * Get custom label of a component.
     * @param component Component name to retrieve.
     * @return Return the custom label, or return defaultLabel if doesn't exist.
     */
    public static String getCustomLabelForComponent(Context context, UserHandleCompat user,
                                                    String component, String defaultLabel) {
        long userId = UserManagerCompat.getInstance(context).getSerialNumberForUser(user);
        Uri uri = IconProvider.CUSTOM_LABEL_URI;
        final String selection = "profileId = ? AND componentName = ?";
        final String[] selectionArguments = new String[] {
                String.valueOf(userId),
                component
        };
        Cursor c = context.getContentResolver().query(uri, null, selection, selectionArguments, null);
        String label;
        if (c != null && c.getCount() > 0 && c.moveToFirst()) {
            label = c.getString(c.getColumnIndex("label"));
            c.close();
        } else {
            if (c != null) {
                c.close();
            }
            // Unlike the overload above, this never consults the package manager, so callers that
            // already hold the app label avoid a full launcher-activity query.
            label = defaultLabel;
        }
        return label;
    }

    /**
     * Get default label of a component.
     * @param component Component name to retrieve.
     * @return Return the text of default label.
     */
    public static String getDefaultLabelForComponent(Context context, String component){
        // Scans every activity that answers `ACTION_MAIN`/`CATEGORY_LAUNCHER` and matches by
        // string, so this costs one package-manager query per call.
        final PackageManager pm = context.getPackageManager();
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        String label = null;
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        final List<ResolveInfo> appList = pm.queryIntentActivities(mainIntent, 0);

        for (ResolveInfo appInfo : appList) {
            if (appInfo.activityInfo == null) {
                continue;
            }
            // The comparison key uses the full class name. `com.a/com.a.Main` matches, but the
            // short form `com.a/.Main` never does, and the method then returns null.
            String flattenedComponent = appInfo.activityInfo.packageName + "/"
                    + appInfo.activityInfo.name;
            if (flattenedComponent.equals(component)) {
                label = appInfo.activityInfo.loadLabel(pm).toString();
                break;
            }
        }

        return label;
    }

    /**
     * Set or remove custom icon for a component.
     * Invalid resource path also remove custom icon.
     * @param component Component name to retrieve.
     * @param resPkg Resource package name of custom icon.
     * @param resName Resource name of custom icon.
     */
    public static void setCustomIconForComponent(Context context, UserHandleCompat user,
                                                 String component, String resPkg, String resName) {
        Uri uri;
        Bitmap newIcon = null;
        // Both parts of the resource path are required. If either is null, `newIcon` stays null
        // and the existing custom icon is deleted below.
        if (resPkg != null && resName != null) {
            Drawable drawable = getCustomIcon(context, resPkg, resName);
            if (drawable != null) {
                // A BitmapDrawable gives its bitmap directly; other drawable types are drawn into a
                // new bitmap at their intrinsic size.
                newIcon = AssetCache.drawableToBitmap(drawable);
                if (newIcon != null) {
                    // The resized bitmap is used only when resizing returns one; otherwise the
                    // unresized bitmap is stored.
                    Bitmap resizedIcon = IconCache.checkAndResizeIcon(newIcon);
                    if (resizedIcon != null) {
                        newIcon = resizedIcon;
                    }
                }
            }
        }
        long userId = UserManagerCompat.getInstance(context).getSerialNumberForUser(user);
        // Any failure along the way (missing package, unknown resource name, conversion returning
        // null) ends here and clears the custom icon rather than keeping a stale one.
        if (newIcon == null) {
            // Delete custom icon
            uri = IconProvider.ICON_URI;
            context.getContentResolver().delete(uri,
                    "profileId = ? AND componentName = ? AND iconType = ?",
                    new String[] {
                            String.valueOf(userId),
                            component,
                            String.valueOf(3)
                    });
        } else {
            ByteArrayOutputStream icon = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument of 100 has no effect on the stored bytes.
            newIcon.compress(Bitmap.CompressFormat.PNG, 100, icon);
            // Save custom icon
            ContentValues values = new ContentValues();
            values.put("icon", icon.toByteArray());
            // The "custom" pack name and type 3 are the markers that `checkComponent` and the
            // readers in this class filter on. A row written without them would not be found or
            // pruned here.
            values.put("assetPackName", "custom");
            values.put("iconType", 3);
            values.put("componentName", component);
            values.put("profileId", userId);
            // Update custom icon data
            uri = IconProvider.ICON_URI;
            context.getContentResolver().insert(uri, values);
        }
    }

    /**
     * Check if a component is mapped to a custom icon.
     * @param component Component name to check.
     * @return Return true if component mapped to a custom icon.
     */
    private static boolean hasCustomIconForComponent(Context context,
                                                     UserHandleCompat user, String component) {
        long userId = UserManagerCompat.getInstance(context).getSerialNumberForUser(user);
        Uri uri = IconProvider.ICON_URI;
        // Only type-3 rows count, so icons of other types stored for the same component do not
        // make this return true.
        final String selection = "profileId = ? AND componentName = ? AND iconType = ?";
        final String[] selectionArguments = new String[] {
                String.valueOf(userId),
                component,
                String.valueOf(3)
        };
        Cursor c = context.getContentResolver().query(uri, null, selection, selectionArguments, null);
        boolean ret = false;
        if (c != null && c.getCount() > 0) {
            ret = true;
        }
        if (c != null) {
            c.close();
        }
        return ret;
    }

    /**
     * Get custom icon resource.
     * @param resPkg Resource package name of custom icon.
     * @param resName Resource name of custom icon.
     * @return Return the drawable of custom icon or null
     *         if resource path is invalid or resource doesn't exist.
     */
    public static Drawable getCustomIcon(Context context, String resPkg, String resName) {
        Drawable drawable = null;
        if (resPkg != null && resName != null) {
            PackageManager pm = context.getPackageManager();
            Resources res = null;
            try {
                // `getResourcesForApplication` throws `NameNotFoundException` for an uninstalled
                // package. Both that and a null result produce a null drawable.
                res = pm.getResourcesForApplication(resPkg);
                if (res == null) {
                    return drawable;
                }
            } catch (PackageManager.NameNotFoundException e) {
                return drawable;
            }

            // Get drawable
            int resId = res.getIdentifier(resName, "drawable", resPkg);
            if( resId != 0){
                // The launcher's own theme is passed, not the resource package's, so theme
                // attributes inside the drawable resolve against this app.
                drawable = res.getDrawable(resId, context.getTheme());
            }
        }
        return  drawable;
    }

    /**
     * Get custom icon of a component, default icon is included.
     * @param component Component name to retrieve.
     * @return Return the drawable of custom icon, or return default icon if doesn't exist.
     */
    public static Drawable getCustomIconForComponent(Context context, UserHandleCompat user,
                                                     String component) {
        Drawable icon = null;
        // The existence check runs its own query before the blob query below. A component without
        // a custom icon therefore costs one provider query before falling through.
        if (hasCustomIconForComponent(context, user, component)) {
            long userId = UserManagerCompat.getInstance(context).getSerialNumberForUser(user);
            Uri uri = IconProvider.ICON_URI;
            final String selection = "profileId = ? AND componentName = ? AND iconType = ?";
            final String[] selectionArguments = new String[] {
                    String.valueOf(userId),
                    component,
                    String.valueOf(3)
            };
            Cursor c = context.getContentResolver()
                    .query(uri, null, selection, selectionArguments, null);
            if (c != null && c.getCount() > 0 && c.moveToFirst()) {
                byte[] data = c.getBlob(c.getColumnIndex("icon"));
                try {
                    // A blob that fails to decode is logged rather than thrown. `icon` then stays
                    // null and the app's current icon is used.
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, null);
                    icon = new BitmapDrawable(context.getResources(), bitmap);
                } catch (Exception e) {
                    Logger.w(TAG, e.getMessage());
                }
            }
            if (c != null) {
                c.close();
            }
        }
        // Fallback order: stored custom bitmap, then the asset cache by component, then by the
        // package's launch intent, then the package manager icon.
        if (icon == null) {
            icon = getCurrentIconForComponent(context, user, component);
        }
        return icon;
    }

    public static Drawable getCurrentIconForComponent(Context context,
                                                      UserHandleCompat user, String component) {
        // Get icon provided by application.
        ComponentName cn = ComponentName.unflattenFromString(component);
        // `getLaunchIntentForPackage` can return null for a package with no launcher entry. That
        // value is passed to the second asset-cache lookup as is.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(cn.getPackageName());

        AssetCache assetCache = LauncherAppState.getInstance().getAssetCache();
        // Lookup by exact component is tried first, so an activity-specific icon takes precedence
        // over the package-level one.
        Bitmap currentIcon = assetCache.getIcon(cn, user, true);
        if (currentIcon == null) {
            currentIcon = assetCache.getIcon(launchIntent, user, true);
        }

        // A cache bitmap is wrapped with the launcher's resources for density scaling. Only when
        // both cache lookups miss does the slower package-manager scan run.
        return (currentIcon != null) ? new BitmapDrawable(context.getResources(), currentIcon)
                : getDefaultIconForComponent(context, component);
    }

    /**
     * This is the last fallback. It returns null when the component is not among the launcher
     * activities, compared using the same full-class-name form as `getDefaultLabelForComponent`.
     */
    private static Drawable getDefaultIconForComponent(Context context, String component) {
        Drawable icon = null;

        final PackageManager pm = context.getPackageManager();
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        final List<ResolveInfo> appList = pm.queryIntentActivities(mainIntent, 0);

        for (ResolveInfo appInfo : appList) {
            if (appInfo.activityInfo == null) {
                continue;
            }
            String flattenedComponent = appInfo.activityInfo.packageName + "/" + appInfo.activityInfo.name;
            if (flattenedComponent.equals(component)) {
                icon = appInfo.activityInfo.loadIcon(pm);
                break;
            }
        }

        return icon;
    }

    public static void RemoveCustomLabelForPackage(Context context, UserHandleCompat user, String pkgName) {
        long userId = UserManagerCompat.getInstance(context).getSerialNumberForUser(user);
        // Delete custom label for an app
        Uri uri = IconProvider.CUSTOM_LABEL_URI;
        // `LIKE` with `pkgName + "/%"` matches every component of the package. The trailing slash
        // stops `com.a` from also matching `com.ab/...`.
        String where = "profileId = ? AND componentName like ?";
        context.getContentResolver().delete(uri, where,
                new String[] {
                        String.valueOf(userId),
                        pkgName + "/%"
                });
    }

    /**
     * This removes every icon row of the package for this profile whatever its `iconType` or
     * `assetPackName`, unlike the type-3-only deletes elsewhere in this class.
     */
    public static void RemoveCustomIconForPackage(Context context, UserHandleCompat user, String pkgName) {
        long userId = UserManagerCompat.getInstance(context).getSerialNumberForUser(user);
        // Delete custom icon for an app
        Uri uri = IconProvider.ICON_URI;
        String where = "profileId = ? AND componentName like ?";
        context.getContentResolver().delete(uri, where,
                new String[] {
                        String.valueOf(userId),
                        pkgName + "/%"
                });
    }
}
