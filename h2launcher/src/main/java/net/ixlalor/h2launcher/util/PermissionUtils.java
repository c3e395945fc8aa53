/*
 * Thin wrappers over the support library: the check answers at once, while a request only starts
 * the system dialog and returns.
 */
package net.ixlalor.h2launcher.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Checks and requests runtime permissions.
 */
public class PermissionUtils {

    public static boolean hasGrantedPermission(Context context, String permission) {
        // True only for PERMISSION_GRANTED; a denied permission gives false.
        return ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks for the permission; the answer reaches the activity's onRequestPermissionsResult. */
    public static void requestPermission(Activity activity, String permission, int requestCode) {
        // Wraps the single permission in a one-element array, so both overloads send the same kind
        // of request under the given code.
        requestPermission(activity, new String[] {permission}, requestCode);
    }

    public static void requestPermission(Activity activity, String[] permissions,
            int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
