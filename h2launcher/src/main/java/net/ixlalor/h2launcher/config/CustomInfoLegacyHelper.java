package net.ixlalor.h2launcher.config;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.List;
import java.util.Map;

import net.ixlalor.h2launcher.AssetCache;
import net.ixlalor.h2launcher.LauncherAppState;
import net.ixlalor.h2launcher.compat.UserHandleCompat;

/**
 * Stores custom labels and icons in two SharedPreferences files keyed by flattened component name,
 * with no user dimension. Icons are kept as "package:resourceName" strings and resolved again on
 * every read.
 */
public class CustomInfoLegacyHelper {
    public static final String CUSTOM_LABELS_PREFERENCES = "custom_labels_shared_preferences";
    public static final String CUSTOM_ICONS_PREFERENCES = "custom_icons_shared_preferences";
    /**
     * Used with String.split, which takes a regex; ":" has no special meaning there, so it splits
     * literally. For example, "com.example.icons:ic_phone" splits into ["com.example.icons",
     * "ic_phone"].
     */
    public static final String RESOURCE_PATH_DIVIDER = ":";

    /**
     * Set or remove custom label for a component.
     */
    public static void setCustomLabelForComponent(Context context, String component, String label) {
        SharedPreferences prefs = context.getSharedPreferences(
                CUSTOM_LABELS_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Same rule as the provider version: a null label, or one equal to the app's own label,
        // removes the key.
        if (label != null && !label.equals(getDefaultLabelForComponent(context, component))) {
            editor.putString(component, label);
        } else {
            editor.remove(component);
        }
        // commit writes synchronously and its boolean result is ignored.
        editor.commit();
    }

    /**
     * Check if a component has a custom label.
     * @param component Component name to check.
     * @return Return true if component mapped to a custom label.
     */
    public static boolean hasCustomLabelForComponent(Context context, String component) {
        SharedPreferences prefs = context.getSharedPreferences(
                CUSTOM_LABELS_PREFERENCES, Context.MODE_PRIVATE);
        String label = prefs.getString(component, null);
        return (label != null);
    }

    /**
     * Get custom label of a component.
     * @param component Component name to retrieve.
     * @return Return the custom label, or return default label if doesn't exist.
     */
    public static String getCustomLabelForComponent(Context context, String component) {
        SharedPreferences prefs = context.getSharedPreferences(
                CUSTOM_LABELS_PREFERENCES, Context.MODE_PRIVATE);
        // The default label is computed even when a custom one exists, so every call scans all
        // launcher activities.
        return prefs.getString(component, getDefaultLabelForComponent(context, component));
    }

    /**
     * Get custom label of a component.
     * @param component Component name to retrieve.
     * @return Return the custom label, or return defaultLabel if doesn't exist.
     */
    public static String getCustomLabelForComponent(Context context, String component, String defaultLabel) {
        SharedPreferences prefs = context.getSharedPreferences(
                CUSTOM_LABELS_PREFERENCES, Context.MODE_PRIVATE);
        return prefs.getString(component, defaultLabel);
    }

    /**
     * Get default label of a component.
     * @param component Component name to retrieve.
     * @return Return the text of default label.
     */
    public static String getDefaultLabelForComponent(Context context, String component){
        final PackageManager pm = context.getPackageManager();
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        String label = null;
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        final List<ResolveInfo> appList = pm.queryIntentActivities(mainIntent, 0);

        for (ResolveInfo appInfo : appList) {
            if (appInfo.activityInfo == null) {
                continue;
            }
            String flattenedComponent = appInfo.activityInfo.packageName +"/" +
                    appInfo.activityInfo.name;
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
    public static void setCustomIconForComponent(Context context, String component,
                                                 String resPkg, String resName) {
        SharedPreferences prefs = context.getSharedPreferences(
                CUSTOM_ICONS_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // The pair is stored without checking that it resolves. An unresolvable path is only
        // noticed on read, where the current icon is used instead.
        if (resPkg != null && resName != null) {
            editor.putString(component, resPkg + RESOURCE_PATH_DIVIDER + resName);
        } else {
            editor.remove(component);
        }
        editor.commit();
    }

    /**
     * Check if a component is mapped to a custom icon.
     * @param component Component name to check.
     * @return Return true if component mapped to a custom icon.
     */
    public static boolean hasCustomIconForComponent(Context context, String component) {
        SharedPreferences prefs = context.getSharedPreferences(
                CUSTOM_ICONS_PREFERENCES, Context.MODE_PRIVATE);
        String resPath = prefs.getString(component, null);
        return (resPath != null);
    }

    /**
     * Get custom icon of a component, default icon is included.
     * @param component Component name to retrieve.
     * @return Return the drawable of custom icon, or return default icon if doesn't exist.
     */
    public static Drawable getCustomIconForComponent(Context context,
                                                     UserHandleCompat user, String component) {
        Drawable icon;
        SharedPreferences prefs = context.getSharedPreferences(
                CUSTOM_ICONS_PREFERENCES, Context.MODE_PRIVATE);
        String resPath = prefs.getString(component, null);
        if (hasCustomIconForComponent(context, component)) {
            // A resource name containing ":" yields more than two parts; only the first two are
            // used.
            String[] resArray = resPath.split(RESOURCE_PATH_DIVIDER);
            icon = getCustomIconForComponent(context, user, component, resArray);
        } else {
            icon = getCurrentIconForComponent(context, user, component);
        }
        return icon;
    }

    /**
     * Get custom icon of a component, default icon is included.
     * @param component Component name to retrieve.
     * @return Return the drawable of custom icon, or return default icon if doesn't exist.
     */
    public static Drawable getCustomIconForComponent(Context context, UserHandleCompat user,
                                                     String component, String[] resourcePath) {
        Drawable icon;
        // A path without the divider splits into one part and falls back to the current icon.
        if (resourcePath.length < 2) {
            icon = getCurrentIconForComponent(context, user, component);
        } else {
            AssetCache assetCache = LauncherAppState.getInstance().getAssetCache();
            PackageManager pm = context.getPackageManager();
            Resources res;
            try {
                res = pm.getResourcesForApplication(resourcePath[0]);
                if (res == null) {
                    return getCurrentIconForComponent(context, user, component);
                }
            } catch (PackageManager.NameNotFoundException e) {
                return getCurrentIconForComponent(context, user, component);
            }

            // Get resId
            int resId = res.getIdentifier(resourcePath[1], "drawable", resourcePath[0]);
            if( resId != 0){
                icon = res.getDrawable(resId, context.getTheme());
            } else {
                icon = getCurrentIconForComponent(context, user, component);
            }

        }
        return icon;
    }

    //for current theme icon.
    public static Drawable getCurrentIconForComponent(Context context, UserHandleCompat user,
                                                      String component){
        // Get icon provided by application.
        ComponentName cn = ComponentName.unflattenFromString(component);
        // component must parse with unflattenFromString. The asset cache is tried by component
        // first and by the package's launch intent second, before the package manager icon.
        Intent launchIntent =
                context.getPackageManager().getLaunchIntentForPackage(cn.getPackageName());

        AssetCache assetCache = LauncherAppState.getInstance().getAssetCache();
        Bitmap currentIcon = assetCache.getIcon(cn, user, true);
        if (currentIcon == null) {
            currentIcon = assetCache.getIcon(launchIntent, user, true);
        }

        return ( currentIcon != null ) ? new BitmapDrawable(context.getResources(), currentIcon) :
                getDefaultIconForComponent(context, component);
    }

    /**
     * Get custom icon resource.
     * @param resPath Resource path of custom icon, package and name joined by the divider.
     * @return Return the drawable of custom icon or null
     *         if resource path is invalid or resource doesn't exist.
     */
    public static Drawable getCustomIconForComponentForMigrate(Context context, String resPath) {
        Drawable drawable = null;
        // resPath must be non-null. Unlike the methods above, failures here return null instead of
        // falling back to another icon.
        String[] resourcePath = resPath.split(RESOURCE_PATH_DIVIDER);
        if (resourcePath.length >= 2) {
            PackageManager pm = context.getPackageManager();
            Resources res = null;
            try {
                res = pm.getResourcesForApplication(resourcePath[0]);
                if (res == null) {
                    return drawable;
                }
            } catch (PackageManager.NameNotFoundException e) {
                return drawable;
            }

            // Get drawable
            int resId = res.getIdentifier(resourcePath[1], "drawable", resourcePath[0]);
            if (resId != 0) {
                drawable = res.getDrawable(resId, context.getTheme());
            }
        }
        return drawable;
    }

    /**
     * Get default icon of a component.
     * @param component Component name to retrieve.
     * @return Return the drawable of default icon.
     */
    public static Drawable getDefaultIconForComponent(Context context, String component){
        Drawable icon = null;

        final PackageManager pm = context.getPackageManager();
        final Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        final List<ResolveInfo> appList = pm.queryIntentActivities(mainIntent, 0);

        for (ResolveInfo appInfo : appList) {
            if (appInfo.activityInfo == null) {
                continue;
            }
            String flattenedComponent = appInfo.activityInfo.packageName +"/" +
                    appInfo.activityInfo.name;
            // The comparison uses the full class name, so a short-form component never matches and
            // the method returns null.
            if (flattenedComponent.equals(component)) {
                icon = appInfo.activityInfo.loadIcon(pm);
                break;
            }
        }

        return icon;
    }

    public static void RemoveCustomLabelForPackage(Context context, String PkgName) {
        String[] componentArray;
        String componentName;
        // get user's customized labels
        SharedPreferences prefs = context.getSharedPreferences(
                CUSTOM_LABELS_PREFERENCES, Context.MODE_PRIVATE);
        Map<String, ?> allEntries = prefs.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            // get component name
            componentName = entry.getKey();
            // Keys are compared by the text before the first "/". A key without "/" is compared as
            // a whole.
            componentArray = componentName.split("/");
            if( componentArray != null && componentArray[0].equals(PkgName) ){
                // Each matching key is removed and committed separately, so one write happens per
                // component of the package.
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(componentName);
                editor.commit();
            }
        }
    }

    public static void RemoveCustomIconForPackage(Context context, String PkgName) {
        String[] componentArray;
        String componentName;
        // get user's customized icons
        SharedPreferences prefs = context.getSharedPreferences(
                CUSTOM_ICONS_PREFERENCES, Context.MODE_PRIVATE);
        Map<String, ?> allEntries = prefs.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            // get component name
            componentName = entry.getKey();
            // Same package matching as RemoveCustomLabelForPackage, applied to the icon
            // preferences.
            componentArray = componentName.split("/");
            if( componentArray != null && componentArray[0].equals(PkgName) ){
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(componentName);
                editor.commit();
            }
        }
    }
}
