/*
 * Sets up the process at startup. It stores the application context for static access, initialises
 * style settings, migrates stored preferences and starts analytics. Crash reporting is enabled
 * only when the stored permission state and the user's plan choice both allow it.
 */
package net.ixlalor.h2launcher;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;

import net.ixlalor.h2launcher.migrate.MigrationManager;
import net.ixlalor.h2launcher.oos.StyleManager;
import net.ixlalor.h2launcher.util.AnalyticHelper;
import net.ixlalor.h2launcher.util.Logger;

public class LauncherApplication extends Application {

    private static final boolean ENABLE_CRASHLYTICS = true;
    private static Context sContext;
    private final String TAG = LauncherApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

        // The context is stored before anything else, so getAppContext returns it for the code
        // started below; before onCreate runs, getAppContext returns null.
        sContext = getApplicationContext();
        StyleManager.init(sContext);
        // The preferences of the launchers this one replaces, and the stored wallpaper tile, are
        // brought up to date before anything reads them.
        MigrationManager.MigrationPref(sContext);
        MigrationManager.MigrationComOnePlusPref(sContext);
        MigrationManager.migrateWallpaperPreference(sContext);
        AnalyticHelper.init(sContext);
        int oneplusPermissionState = Utilities.getOneplusPermissionState(sContext);
        boolean isUserJoinPlan = Utilities.isUserJoinPlan(sContext);
        Logger.d(TAG, "user agree launcher to access network?%d, user join plan? %b",
                oneplusPermissionState, isUserJoinPlan);
        // Crash reporting starts only when the permission state is non-zero and the user joined
        // the plan; for example, state 1 without joining the plan leaves it off.
        if (oneplusPermissionState != 0 && isUserJoinPlan) {
            initCrashlytics();
        }
    }

    private void initCrashlytics() {
        if (ENABLE_CRASHLYTICS) {
            new Crashlytics.Builder()
                    .core(new CrashlyticsCore.Builder().disabled(false).build())
                    .build();

            Fabric.with(this, new Crashlytics());
        }
    }
    public static Context getAppContext() {
        return sContext;
    }
}
