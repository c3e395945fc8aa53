/*
 * Wraps the platform AppWidgetManager in one process-wide instance bound to the application
 * context, and hands out the installed widget providers with a null platform result turned into an
 * empty list.
 */
package net.ixlalor.h2launcher.compat;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the installed app widget providers.
 */
public class AppWidgetManagerCompat {
    private static final Object sInstanceLock = new Object();
    private static AppWidgetManagerCompat sInstance;

    private final Context mAppContext;

    private final AppWidgetManager mAppWidgetManager;

    private AppWidgetManagerCompat(Context context) {
        mAppContext = context;
        mAppWidgetManager = AppWidgetManager.getInstance(context);
    }

    public static AppWidgetManagerCompat getInstance(Context context) {
        synchronized (sInstanceLock) {
            // Falls back to the given context when it has no application context, so such a
            // context still gets an instance bound to itself.
            Context appContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            // A new application (e.g. another test run in this process) gets a new instance.
            if (sInstance == null || sInstance.mAppContext != appContext) {
                // The comparison is by identity, so an instance is reused only for the very same
                // application context object.
                sInstance = new AppWidgetManagerCompat(appContext);
            }
            return sInstance;
        }
    }

    public List<AppWidgetProviderInfo> getAllProviders() {
        List<AppWidgetProviderInfo> providers = mAppWidgetManager.getInstalledProviders();
        // Callers can iterate the result without a null check; the platform list is returned as
        // is, and the fallback is a new mutable list on each call.
        return providers != null ? providers : new ArrayList<AppWidgetProviderInfo>();
    }
}
