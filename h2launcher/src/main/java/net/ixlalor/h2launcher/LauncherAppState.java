package net.ixlalor.h2launcher;

import android.content.BroadcastReceiver;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.ixlalor.h2launcher.compat.LauncherAppsCompat;
import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.config.ProviderConfig;
import net.ixlalor.h2launcher.customizations.WallpaperPreview;
import net.ixlalor.h2launcher.oos.StyleManager;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.WallpaperUtils;

/**
 * The process-wide state of the launcher, built once over the application context: the model,
 * the icon caches, the device profile, the widget host and preview cache. It registers the model
 * and every live {@link Stats} for package changes, and reloads the icons when the icon pack
 * changes.
 */
public class LauncherAppState {
    private static final String TAG = "LauncherAppState";

    private static final String ACTION_ICON_PACK_CHANGED = "icon_pack_changed";

    private static Context sContext;
    private static LauncherAppState sInstance;
    private static WeakReference<LauncherProvider> sLauncherProvider;

    private final InvariantDeviceProfile mInvariantDeviceProfile;
    private final AssetCache mAssetCache;
    private final WidgetPreviewLoader mWidgetCache;
    private final LauncherModel mModel;
    private LauncherAppWidgetHost mAppWidgetHost;
    private WeakReference<Launcher> mLauncher;
    private boolean mLockWallpaperChangedByUs;

    /** The Stats objects of the running screens; they go when their screen goes. */
    private final Set<Stats> mStats = Collections.newSetFromMap(new WeakHashMap<Stats, Boolean>());

    public static LauncherAppState getInstance() {
        synchronized (LauncherAppState.class) {
            checkApplicationContext(LauncherApplication.getAppContext());
            if (sInstance == null) {
                if (sContext == null) {
                    throw new IllegalStateException("LauncherAppState has no application context");
                }
                try {
                    new LauncherAppState();
                } catch (RuntimeException e) {
                    sInstance = null;
                    throw e;
                }
            }
            return sInstance;
        }
    }

    public static LauncherAppState getInstanceNoCreate() {
        return sInstance;
    }

    public static void setApplicationContext(Context context) {
        synchronized (LauncherAppState.class) {
            checkApplicationContext(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
    }

    /**
     * Keeps the state of the one application of the process. A process that makes a new
     * application (as a test run does) gets new state for it.
     */
    private static void checkApplicationContext(Context appContext) {
        if (appContext != null && appContext != sContext) {
            sContext = appContext;
            sInstance = null;
            sLauncherProvider = null;
        }
    }

    public static String getSharedPreferencesKey() {
        return LauncherFiles.SHARED_PREFERENCES_KEY;
    }

    /** Only debug builds enforce the internal consistency checks. */
    public static boolean isDogfoodBuild() {
        return false;
    }

    static void setLauncherProvider(LauncherProvider provider) {
        sLauncherProvider = new WeakReference<>(provider);
    }

    /**
     * The running launcher provider; asking the database through the resolver makes sure it
     * runs.
     */
    public static LauncherProvider getLauncherProvider() {
        LauncherProvider provider = sLauncherProvider != null ? sLauncherProvider.get() : null;
        if (provider != null && provider.getContext() != null
                && provider.getContext().getApplicationContext() != sContext) {
            provider = null;
        }
        if (provider == null && sContext != null) {
            ContentProviderClient client = sContext.getContentResolver()
                    .acquireContentProviderClient(ProviderConfig.AUTHORITY);
            if (client != null) {
                if (client.getLocalContentProvider() instanceof LauncherProvider) {
                    provider = (LauncherProvider) client.getLocalContentProvider();
                    setLauncherProvider(provider);
                }
                client.close();
            }
        }
        return provider;
    }

    private LauncherAppState() {
        // Set first: the caches built below may ask for the instance (for its context).
        sInstance = this;
        Context context = sContext;
        Logger.d(TAG, "LauncherAppState created");
        // The application sets it up already (init is idempotent); a provider-only process may
        // not have.
        StyleManager.init(context);

        mInvariantDeviceProfile = new InvariantDeviceProfile(context);
        mAssetCache = new AssetCache(context, mInvariantDeviceProfile);
        mWidgetCache = new WidgetPreviewLoader(context, mInvariantDeviceProfile);
        mModel = new LauncherModel(this, mAssetCache);

        LauncherAppsCompat.getInstance(context).addOnAppsChangedCallback(mModel);
        LauncherAppsCompat.getInstance(context).addOnAppsChangedCallback(mStatsForwarder);

        // The icon customization card sends the change locally, the settings screen globally.
        IntentFilter filter = new IntentFilter(ACTION_ICON_PACK_CHANGED);
        LocalBroadcastManager.getInstance(context).registerReceiver(mIconPackReceiver, filter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mIconPackReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mIconPackReceiver, filter);
        }
        // The platform sends this when the home, lock or live wallpaper is set; the wallpaper
        // model compares with the hashes taken now and calls the hooks below.
        WallpaperPreview.Model.getInstance(context).updateWallpaperHashesAndComponent(context);
        context.registerReceiver(mWallpaperReceiver,
                new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED));
    }

    private final BroadcastReceiver mWallpaperReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WallpaperPreview.Model.getInstance(context)
                    .updateWallpaperHashesAndComponent(context, true);
        }
    };

    private final BroadcastReceiver mIconPackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.d(TAG, "icon pack changed, preview=%b", intent.getBooleanExtra("preview", false));
            mModel.reloadIcons();
        }
    };

    public Context getContext() {
        return sContext;
    }

    public LauncherModel getModel() {
        return mModel;
    }

    public AssetCache getAssetCache() {
        return mAssetCache;
    }

    public InvariantDeviceProfile getInvariantDeviceProfile() {
        return mInvariantDeviceProfile;
    }

    public WidgetPreviewLoader getWidgetCache() {
        return mWidgetCache;
    }

    /**
     * The shared widget host, listening; a screen that stopped it gets it listening again.
     */
    public LauncherAppWidgetHost getAppWidgetHost() {
        if (mAppWidgetHost == null) {
            mAppWidgetHost = new LauncherAppWidgetHost(sContext,
                    LauncherAppWidgetHost.APPWIDGET_HOST_ID);
        }
        if (!mAppWidgetHost.isListening()) {
            mAppWidgetHost.startListening();
        }
        return mAppWidgetHost;
    }

    /**
     * The home activity registers itself here; it gets the model, to initialize with itself as
     * the callbacks.
     */
    public LauncherModel setLauncher(Launcher launcher) {
        mLauncher = launcher != null ? new WeakReference<>(launcher) : null;
        mModel.initialize(launcher);
        return mModel;
    }

    public Launcher getLauncher() {
        return mLauncher != null ? mLauncher.get() : null;
    }

    /**
     * Called by each {@link Stats} as it is made, so that package changes reach it.
     */
    public void addStats(Stats stats) {
        synchronized (mStats) {
            mStats.add(stats);
        }
    }

    private Stats[] getStats() {
        synchronized (mStats) {
            return mStats.toArray(new Stats[0]);
        }
    }

    /** Tells the live Stats that the model removed a shortcut item. */
    void onShortcutRemoved(long id, UserHandleCompat user) {
        for (Stats stats : getStats()) {
            stats.onShortcutRemoved(id, user);
        }
    }

    private final LauncherAppsCompat.OnAppsChangedCallbackCompat mStatsForwarder =
            new LauncherAppsCompat.OnAppsChangedCallbackCompat() {
        @Override
        public void onPackageRemoved(String packageName, UserHandleCompat user) {
            for (Stats stats : getStats()) {
                stats.onPackageRemoved(packageName, user);
            }
        }

        @Override
        public void onPackageAdded(String packageName, UserHandleCompat user) {
            for (Stats stats : getStats()) {
                stats.onPackageAdded(packageName, user);
            }
        }

        @Override
        public void onPackageChanged(String packageName, UserHandleCompat user) {
            for (Stats stats : getStats()) {
                stats.onPackageChanged(packageName, user);
            }
        }

        @Override
        public void onPackagesAvailable(String[] packageNames, UserHandleCompat user,
                boolean replacing) {
            for (Stats stats : getStats()) {
                stats.onPackagesAvailable(packageNames, user, replacing);
            }
        }

        @Override
        public void onPackagesUnavailable(String[] packageNames, UserHandleCompat user,
                boolean replacing) {
            for (Stats stats : getStats()) {
                stats.onPackagesUnavailable(packageNames, user, replacing);
            }
        }

        @Override
        public void onPackagesSuspended(String[] packageNames, UserHandleCompat user) {
            for (Stats stats : getStats()) {
                stats.onPackagesSuspended(packageNames, user);
            }
        }

        @Override
        public void onPackagesUnsuspended(String[] packageNames, UserHandleCompat user) {
            for (Stats stats : getStats()) {
                stats.onPackagesUnsuspended(packageNames, user);
            }
        }
    };

    /**
     * The home wallpaper changed: a stored tile that no longer matches is dropped, and the
     * running launcher refreshes its wallpaper previews and ends a running save of it.
     */
    public void onWallpaperChanged() {
        WallpaperUtils.validateWallpaperPreferences(sContext);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Launcher launcher = getLauncher();
                if (launcher != null) {
                    launcher.updateWallpaperPreview();
                    launcher.getWallpapersView().onWallpaperSaved(WallpaperPreview.HOME_SCREEN);
                }
            }
        });
    }

    /**
     * The lock wallpaper changed: a running save of it ends. When another app changed it, the
     * stored lock tile no longer describes it and is dropped.
     */
    public void onKeyguardWallpaperChanged() {
        new Handler(Looper.getMainLooper()).post(() -> {
            Launcher launcher = getLauncher();
            if (launcher != null) {
                launcher.getWallpapersView().onWallpaperSaved(WallpaperPreview.LOCK_SCREEN);
            }
        });
        if (mLockWallpaperChangedByUs) {
            mLockWallpaperChangedByUs = false;
            return;
        }
        WallpaperPreview.Model.getInstance(sContext).invalidateWallpaper(sContext,
                WallpaperPreview.LOCK_SCREEN);
    }

    /** The next lock wallpaper change comes from this app. */
    public void setLockWallpaperChangedByUs() {
        mLockWallpaperChangedByUs = true;
    }
}
