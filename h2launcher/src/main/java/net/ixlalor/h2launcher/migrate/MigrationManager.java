/*
 * Moves preferences left by two earlier launcher packages into this app's own preference files,
 * and runs versioned wallpaper preference upgrades. Each public Migration* entry calls three
 * private helpers. Each helper opens one old preference file and its new target, copies the
 * entries with copyPref, then deletes the old XML file with deletePref. Both migration families
 * write into the same three targets: the default preferences, the .prefs file and the
 * managed-users file. So a key present in both sources ends up with the value from whichever
 * family ran last. The wallpaper step compares a stored version number and hands any mismatch to
 * WallpaperPreferenceMigration.
 */
package net.ixlalor.h2launcher.migrate;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.util.Map;

import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.util.Logger;

public class MigrationManager {
    private static final String TAG = "MigrationManager";

    private static final String PKG_NAME_COM_ONEPLUS_LAUNCHER = "com.ixlalor.launcher";
    private static final String COM_ONEPLUS_LAUNCHER_DEFAULT_PREFERENCES_KEY = "com.ixlalor.launcher_preferences";
    /**
     * Public alias of the old default preference file name, so other classes can refer to that
     * file.
     */
    public static final String COM_ONEPLUS_LAUNCHER_DEFAULT_SHARED_PREFERENCE_NAME = COM_ONEPLUS_LAUNCHER_DEFAULT_PREFERENCES_KEY;
    private static final String COM_ONEPLUS_LAUNCHER_SHARED_PREFERENCES_KEY = "com.ixlalor.launcher.prefs";
    private static final String COM_ONEPLUS_LAUNCHER_MANAGED_USER_PREFERENCES_KEY = "com.ixlalor.launcher.managedusers.prefs";

    private static final String LAUNCHER3_DEFAULT_PREFERENCES_KEY =
            "com.android.launcher3_preferences";
    private static final String LAUNCHER3_SHARED_PREFERENCES_KEY =
            "com.android.launcher3.prefs";
    public static final String HYDROGEN_LAUNCHER_DEFAULT_SHARED_PREFERENCE_NAME =
            "com.ixlalor.hydrogen.launcher_preferences";
    private static final String LAUNCHER3_MANAGED_USER_PREFERENCES_KEY =
            "com.android.launcher3.managedusers.prefs";

    public static final String KEY_HYDROGEN_WALLPAPER_TYPE = "res_type";
    public static final String KEY_HYDROGEN_WALLPAPER = "widget_wallpaper";

    public static final String HYDROGEN_CUSTOM_WALLPAPER_THUMBNAIL_FILENAME_INFIX =
            "temp_thumb_filename";
    public static final String HYDROGEN_CUSTOM_WALLPAPER_FILENAME_INFIX = "temp_img_filename";
    public static final String HYDROGEN_RESOURCE_WALLPAPER_FILENAME = "current_wallpaper";

    public static final int HYDROGEN_WALLPAPER_TYPE_RESOURCE = 0;
    public static final int HYDROGEN_WALLPAPER_TYPE_CUSTOM = 1;

    /**
     * Path pieces that deletePref joins into <app data dir>/shared_prefs/<name>.xml.
     */
    private final static String SHARED_PREFS = "/shared_prefs/";
    private final static String XML = ".xml";

    /**
     * When an old file does not exist, getSharedPreferences yields an empty preference set.
     * Nothing is copied, and deletePref finds no file to remove.
     */
    public static void MigrationPref(Context context) {
        // Migrate from Launcher3 to h2launcher
        migrationDefaultPrefs(context);
        migrationManagedUsersPrefs(context);
        migrationPrefs(context);
    }

    public static void MigrationComOnePlusPref(Context context) {
        // Migrate from oneplus.launcher to h2launcher
        migrationComOnePlusDefaultPrefs(context);
        migrationComOnePlusManagedUsersPrefs(context);
        migrationComOnePlusPrefs(context);
    }

    /**
     * Replaces every occurrence of the old package name, not just the first. For example,
     * "com.ixlalor.launcher/x" becomes "<this package>/x". A null context or an empty str returns
     * str unchanged.
     */
    public static String correctLauncherPackageName(Context context, String str) {
        String tempStr = str;
        // Invalid input is only logged; the caller still gets str back as it was.
        if (context == null || TextUtils.isEmpty(str)) {
            Logger.e(TAG, "Invalid context instance or invalid str parameter");
        } else if (str.contains(PKG_NAME_COM_ONEPLUS_LAUNCHER)) {
            tempStr = str.replace(PKG_NAME_COM_ONEPLUS_LAUNCHER, context.getPackageName());
            Logger.d(TAG, "[correctLauncherPackageName] %s -> %s", str, tempStr);
        }
        return tempStr;
    }

    public static void migrateWallpaperPreference(Context context) {
        // The version last written by this method; the target version comes from
        // WallpaperPreferenceMigration.
        int oldVersion = PreferencesHelper.getWallpaperPreferenceVersion(context);
        int newVersion = WallpaperPreferenceMigration.WALLPAPER_PREFERENCE_VERSION;
        // Any mismatch triggers onUpgrade, not just an older version. For example, stored 0
        // against target 1 calls onUpgrade(context, 0, 1).
        if (oldVersion != newVersion) {
            WallpaperPreferenceMigration.onUpgrade(context, oldVersion, newVersion);
            // Saved after onUpgrade returns, whatever it did, so the upgrade does not run again on
            // later calls.
            PreferencesHelper.setWallpaperPreferenceVersion(context, newVersion);
        }
    }

    public static void migrateBlurWallpaper(Context context) {
        BlurWallpaperMigration.performMigration(context);
    }

    private static void migrationDefaultPrefs(Context context) {
        final SharedPreferences oldPrefs = context.getSharedPreferences(LAUNCHER3_DEFAULT_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // Target is this app's default preference file, shared with the other default-prefs
        // migration.
        final SharedPreferences newPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The copy commits synchronously before the source file is deleted, so the values are
        // already in the target when the old XML goes away.
        copyPref(oldPrefs, newPrefs);
        deletePref(context, LAUNCHER3_DEFAULT_PREFERENCES_KEY);
    }

    private static void migrationPrefs(Context context) {
        final SharedPreferences oldPrefs = context.getSharedPreferences(LAUNCHER3_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // The same target file is used by migrationComOnePlusPrefs.
        final SharedPreferences newPrefs = context.getSharedPreferences("net.ixlalor.h2launcher.prefs", Context.MODE_PRIVATE);
        copyPref(oldPrefs, newPrefs);
        deletePref(context, LAUNCHER3_SHARED_PREFERENCES_KEY);
    }

    private static void migrationManagedUsersPrefs(Context context) {
        final SharedPreferences oldPrefs = context.getSharedPreferences(LAUNCHER3_MANAGED_USER_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // The same target file is used by migrationComOnePlusManagedUsersPrefs.
        final SharedPreferences newPrefs = context.getSharedPreferences("net.ixlalor.h2launcher.managedusers.prefs", Context.MODE_PRIVATE);
        copyPref(oldPrefs, newPrefs);
        deletePref(context, LAUNCHER3_MANAGED_USER_PREFERENCES_KEY);
    }

    private static void migrationComOnePlusDefaultPrefs(Context context) {
        final SharedPreferences oldPrefs = context.getSharedPreferences(COM_ONEPLUS_LAUNCHER_DEFAULT_PREFERENCES_KEY, Context.MODE_PRIVATE);
        final SharedPreferences newPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        copyPref(oldPrefs, newPrefs);
        deletePref(context, COM_ONEPLUS_LAUNCHER_DEFAULT_PREFERENCES_KEY);
    }

    private static void migrationComOnePlusPrefs(Context context) {
        final SharedPreferences oldPrefs = context.getSharedPreferences(COM_ONEPLUS_LAUNCHER_SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        final SharedPreferences newPrefs = context.getSharedPreferences("net.ixlalor.h2launcher.prefs", Context.MODE_PRIVATE);
        copyPref(oldPrefs, newPrefs);
        deletePref(context, COM_ONEPLUS_LAUNCHER_SHARED_PREFERENCES_KEY);
    }

    private static void migrationComOnePlusManagedUsersPrefs(Context context) {
        final SharedPreferences oldPrefs = context.getSharedPreferences(COM_ONEPLUS_LAUNCHER_MANAGED_USER_PREFERENCES_KEY, Context.MODE_PRIVATE);
        final SharedPreferences newPrefs = context.getSharedPreferences("net.ixlalor.h2launcher.managedusers.prefs", Context.MODE_PRIVATE);
        copyPref(oldPrefs, newPrefs);
        deletePref(context, COM_ONEPLUS_LAUNCHER_MANAGED_USER_PREFERENCES_KEY);
    }

    /**
     * Writes every entry of from into to through one editor and a single commit. Keys already in
     * to are overwritten; keys only in to are kept. Only Boolean, Float, Integer, Long and String
     * values are copied, and values of any other type are skipped.
     */
    private static void copyPref(SharedPreferences from, SharedPreferences to) {
        SharedPreferences.Editor editor = to.edit();
        Map<String, ?> allEntries = from.getAll();
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            Object v = entry.getValue();
            String key = entry.getKey();

            if (v instanceof Boolean) {
                editor.putBoolean(key, ((Boolean) v).booleanValue());
            } else if (v instanceof Float) {
                editor.putFloat(key, ((Float) v).floatValue());
            } else if (v instanceof Integer) {
                editor.putInt(key, ((Integer) v).intValue());
            } else if (v instanceof Long) {
                editor.putLong(key, ((Long) v).longValue());
            } else if (v instanceof String) {
                editor.putString(key, ((String) v));
            }
        }
        // commit rather than apply, so the write has finished before the caller deletes the source
        // file.
        editor.commit();
    }

    /**
     * Deletes the preference XML straight from disk. The parent of getFilesDir() is the app's data
     * directory, so xmlName "a.prefs" gives <data dir>/shared_prefs/a.prefs.xml. A missing file is
     * skipped, and any exception is only logged at debug level.
     */
    static void deletePref(Context context, String xmlName) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(context.getFilesDir().getParent())
                .append(SHARED_PREFS)
                .append(xmlName)
                .append(XML);

        try {
            File pref = new File(stringBuilder.toString());
            if (pref.exists()) {
                pref.delete();
            }
        } catch (Exception e) {
            Logger.d(TAG," e "+e);
        }
    }
}
