/*
 * Handles OPEN_QUICK_PAGE broadcasts, and only while the quick page preference is enabled. If this
 * package resolves as the home activity, it starts the home intent with an OPEN_QUICK_PAGE extra;
 * otherwise it opens QuickPageExternalActivity directly. Both paths start through
 * startActivityAsUser, which calls Context.startActivityAsUser by reflection with
 * UserHandle.CURRENT_OR_SELF.
 */
package net.ixlalor.h2launcher;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.UserHandle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.util.Logger;

/**
 * Used to handle quick page related broadcast.
 */
public class QuickPageBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = QuickPageBroadcastReceiver.class.getSimpleName();
    public static final String OPEN_QUICK_PAGE = "net.ixlalor.h2launcher.action.OPEN_QUICK_PAGE";

    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored first, because both helper methods read mContext.
        mContext = context;
        new PreferencesHelper(context);
        // Broadcasts with any other action, or received while the quick page is disabled, are
        // ignored.
        if (PreferencesHelper.isQuickPageEnabled(context) && OPEN_QUICK_PAGE.equals(intent.getAction())) {
            if (isLauncherDefault()) {
                Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                homeIntent.addCategory(Intent.CATEGORY_HOME);
                // NEW_TASK is needed because the start comes from a receiver context, not from an
                // activity.
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                homeIntent.putExtra(OPEN_QUICK_PAGE, true);
                startActivityAsUser(homeIntent);
            } else {
                Intent quickPageIntent = new Intent();
                quickPageIntent.setComponent(new ComponentName(mContext, QuickPageExternalActivity.class));
                // SINGLE_TOP reuses the quick page activity if it is already on top instead of
                // stacking another copy.
                quickPageIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                quickPageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivityAsUser(quickPageIntent);
            }
        }
    }

    private void startActivityAsUser(Intent intent) {
        try {
            Class<?> clazz = Class.forName("android.os.UserHandle");
            // The field is static, so the object passed to get is ignored.
            Object userHandle = clazz.getField("CURRENT_OR_SELF").get(clazz);
            // getMethod searches the public methods of the context's runtime class, including
            // inherited ones.
            Method method = mContext.getClass().getMethod("startActivityAsUser", Intent.class, UserHandle.class);
            method.invoke(mContext, intent, userHandle);
        } catch (NoSuchMethodException e) {
            Logger.e(TAG, "failed to get method: ", e);
        } catch (ClassNotFoundException e) {
            Logger.e(TAG, "failed to find class: ", e);
        } catch (InvocationTargetException e) {
            Logger.e(TAG, "failed to invoke target: ", e);
        } catch (IllegalAccessException e) {
            Logger.e(TAG, "illegal access exception: ", e);
        } catch (NoSuchFieldException e) {
            Logger.e(TAG, "failed to get field: ", e);
        }
    }

    private boolean isLauncherDefault() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo res = mContext.getPackageManager().resolveActivity(intent, 0);
        // Compares this package with the package of the activity that the HOME intent resolves to,
        // so it is true only when this launcher is the current home app.
        return mContext.getPackageName().equals(res.activityInfo.packageName);
    }
}
