/*
 * Answers activity and package questions for a user, using the package manager for the current
 * user or a null user and LauncherApps for other profiles, and wraps each activity in
 * LauncherActivityInfoCompat. Callbacks live in a list that is guarded by its own lock. The first
 * add registers both the package broadcast receiver and the LauncherApps callback, and both
 * deliver on the main thread. Single-package events from either source pass through dispatch,
 * which records them in mLastEvents so that the second copy of a change is dropped. Bulk
 * availability and suspension events go straight to the callbacks.
 */
package net.ixlalor.h2launcher.compat;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists launchable activities per user and tells registered callbacks about package changes.
 * <p>
 * The current user's activities come from the package manager, other profiles' from the
 * platform {@link LauncherApps}. Package events come from LauncherApps and, for the current
 * user, also from the ACTION_PACKAGE_* broadcasts (each change is delivered once).
 */
public class LauncherAppsCompat {

    /**
     * The single-package methods are reached through dispatch and may come from either source; the
     * array-based ones come only from LauncherApps and have no duplicate check.
     */
    public interface OnAppsChangedCallbackCompat {
        void onPackageRemoved(String packageName, UserHandleCompat user);
        void onPackageAdded(String packageName, UserHandleCompat user);
        void onPackageChanged(String packageName, UserHandleCompat user);
        void onPackagesAvailable(String[] packageNames, UserHandleCompat user, boolean replacing);
        void onPackagesUnavailable(String[] packageNames, UserHandleCompat user, boolean replacing);
        void onPackagesSuspended(String[] packageNames, UserHandleCompat user);
        void onPackagesUnsuspended(String[] packageNames, UserHandleCompat user);
    }

    private static final Object sInstanceLock = new Object();
    private static LauncherAppsCompat sInstance;

    private final Context mContext;
    private final PackageManager mPm;
    private final LauncherApps mLauncherApps;
    private final UserHandleCompat mMyUser;
    /**
     * Guarded by synchronizing on the list itself; getCallbacks copies it so that callbacks run
     * outside the lock.
     */
    private final ArrayList<OnAppsChangedCallbackCompat> mCallbacks = new ArrayList<>();
    /**
     * Set by the first addOnAppsChangedCallback; nothing in this class clears it or unregisters
     * the listeners.
     */
    private boolean mListening;

    public static LauncherAppsCompat getInstance(Context context) {
        synchronized (sInstanceLock) {
            Context appContext = context.getApplicationContext() != null
                    ? context.getApplicationContext() : context;
            // A new application (e.g. another test run in this process) gets a new instance.
            if (sInstance == null || sInstance.mContext != appContext) {
                sInstance = new LauncherAppsCompat(appContext);
            }
            return sInstance;
        }
    }

    private LauncherAppsCompat(Context context) {
        mContext = context;
        mPm = context.getPackageManager();
        // May be null; every LauncherApps use below checks this and falls back to an empty list,
        // false, or no registration.
        mLauncherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
        mMyUser = UserHandleCompat.myUserHandle();
    }

    /**
     * The MAIN/LAUNCHER activities of the package (all packages when packageName is null) for
     * the user.
     */
    public List<LauncherActivityInfoCompat> getActivityList(String packageName,
            UserHandleCompat user) {
        ArrayList<LauncherActivityInfoCompat> result = new ArrayList<>();
        // A null user counts as the current user, which also keeps user.getUser() from being
        // called on null in the else branch.
        if (user == null || user.equals(mMyUser)) {
            Intent mainIntent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            if (packageName != null) {
                mainIntent.setPackage(packageName);
            }
            // With packageName null the intent has no package restriction, so every launcher
            // activity of the current user is returned.
            List<ResolveInfo> infos = mPm.queryIntentActivities(mainIntent, 0);
            for (ResolveInfo info : infos) {
                if (info.activityInfo != null) {
                    result.add(new LauncherActivityInfoCompat(mPm, info.activityInfo, mMyUser));
                }
            }
        } else if (mLauncherApps != null) {
            // Other profiles are listed by the platform; without LauncherApps the result stays
            // empty.
            for (LauncherActivityInfo info : mLauncherApps.getActivityList(packageName,
                    user.getUser())) {
                result.add(new LauncherActivityInfoCompat(mPm, info));
            }
        }
        return result;
    }

    /** The launchable activity that the intent names, or null. */
    public LauncherActivityInfoCompat resolveActivity(Intent intent, UserHandleCompat user) {
        ComponentName component = intent.getComponent();
        // An explicit component wins; otherwise only the intent's package is used.
        String packageName = component != null ? component.getPackageName() : intent.getPackage();
        if (packageName == null) {
            return null;
        }
        // Example: an intent with only package p set returns the first launcher activity listed
        // for p; with component p/.Main it returns that exact entry, or null if it is not a
        // launcher activity.
        for (LauncherActivityInfoCompat info : getActivityList(packageName, user)) {
            if (component == null || component.equals(info.getComponentName())) {
                return info;
            }
        }
        return null;
    }

    public boolean isPackageEnabledForProfile(String packageName, UserHandleCompat user) {
        if (user == null || user.equals(mMyUser)) {
            try {
                // Reads the application's enabled flag; a package that is not installed counts as
                // disabled.
                return mPm.getApplicationInfo(packageName, 0).enabled;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }
        // Other profiles ask LauncherApps, and get false when the service is missing.
        return mLauncherApps != null && mLauncherApps.isPackageEnabled(packageName, user.getUser());
    }

    public boolean isActivityEnabledForProfile(ComponentName component, UserHandleCompat user) {
        // An activity counts as enabled only if it appears among the package's MAIN/LAUNCHER
        // activities for the user, so a component without that filter yields false.
        for (LauncherActivityInfoCompat info : getActivityList(component.getPackageName(), user)) {
            if (component.equals(info.getComponentName())) {
                return true;
            }
        }
        return false;
    }

    public void addOnAppsChangedCallback(OnAppsChangedCallbackCompat callback) {
        synchronized (mCallbacks) {
            // A null or already registered callback is not added, so each callback is invoked once
            // per delivered event.
            if (callback != null && !mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
            // Listening starts on the first call even if its callback was null, and is never
            // started twice.
            if (!mListening) {
                mListening = true;
                startListening();
            }
        }
    }

    public void removeOnAppsChangedCallback(OnAppsChangedCallbackCompat callback) {
        synchronized (mCallbacks) {
            // Removal only drops the callback from the list; the receiver and the LauncherApps
            // callback stay registered.
            mCallbacks.remove(callback);
        }
    }

    private OnAppsChangedCallbackCompat[] getCallbacks() {
        synchronized (mCallbacks) {
            // Returns a snapshot, so a callback that adds or removes callbacks during delivery
            // does not disturb the loop over the array.
            return mCallbacks.toArray(new OnAppsChangedCallbackCompat[0]);
        }
    }

    private void startListening() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry the package as a package: URI, so the filter needs this scheme
        // to match them.
        filter.addDataScheme("package");
        // RECEIVER_EXPORTED exists from API 33; older releases register with the plain overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mPackageReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            mContext.registerReceiver(mPackageReceiver, filter);
        }
        if (mLauncherApps != null) {
            // The handler puts LauncherApps callbacks on the main thread, where registerReceiver
            // without a handler also delivers broadcasts, so both sources reach dispatch on one
            // thread.
            mLauncherApps.registerCallback(mLauncherAppsCallback,
                    new Handler(Looper.getMainLooper()));
        }
    }

    /** Package events of the current user. */
    private final BroadcastReceiver mPackageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Uri data = intent.getData();
            // The scheme-specific part of a package: URI is the package name.
            String packageName = data != null ? data.getSchemeSpecificPart() : null;
            if (packageName == null || packageName.isEmpty()) {
                return;
            }
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            String action = intent.getAction();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                // An ADDED that replaces an existing package is reported as a change, not as an
                // addition.
                dispatch(replacing ? EVENT_CHANGED : EVENT_ADDED, packageName, mMyUser,
                        SOURCE_BROADCAST);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                // An update sends REMOVED then ADDED, both with EXTRA_REPLACING; ADDED reports it.
                if (!replacing) {
                    dispatch(EVENT_REMOVED, packageName, mMyUser, SOURCE_BROADCAST);
                }
            } else if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                dispatch(EVENT_CHANGED, packageName, mMyUser, SOURCE_BROADCAST);
            }
        }
    };

    private static final int EVENT_ADDED = 0;
    private static final int EVENT_REMOVED = 1;
    private static final int EVENT_CHANGED = 2;
    private static final int SOURCE_BROADCAST = 0;
    private static final int SOURCE_LAUNCHER_APPS = 1;
    /** The same event from the other source within this time is the same change. */
    private static final long DUPLICATE_WINDOW_MS = 2000;

    /** Last delivery per event, package and user: {source, uptime}. */
    private final HashMap<String, long[]> mLastEvents = new HashMap<>();

    /**
     * Tells the callbacks about an added, removed or changed package. The current user's
     * changes come both as broadcasts and from LauncherApps; an event already delivered from
     * the other source a moment ago is dropped, so each change reaches the callbacks once.
     */
    private void dispatch(int event, String packageName, UserHandleCompat user, int source) {
        // The key joins event, package and user id (UserHandleCompat hashes to the id), so the
        // current user's broadcast and LauncherApps copies share a key, while other profiles never
        // match a broadcast entry.
        String key = event + ":" + packageName + ":" + user.hashCode();
        // uptimeMillis is unaffected by wall-clock changes, so a clock adjustment cannot widen or
        // close the window.
        long now = SystemClock.uptimeMillis();
        synchronized (mLastEvents) {
            long[] last = mLastEvents.get(key);
            // Example: a broadcast ADDED at uptime 10000 stores {0, 10000}; the LauncherApps ADDED
            // at 10300 finds source 0 differs from 1 and 300 < 2000, so it is dropped. A repeat
            // from the same source, or one 2000 ms or more later, is delivered.
            if (last != null && last[0] != source && now - last[1] < DUPLICATE_WINDOW_MS) {
                // Removing the entry means each delivery suppresses at most one copy; a third
                // matching event gets through.
                mLastEvents.remove(key);
                return;
            }
            // A delivered event overwrites the previous record for its key; entries stay in the
            // map until a duplicate removes them.
            mLastEvents.put(key, new long[] {source, now});
        }
        // Callbacks run outside the mLastEvents lock, on the snapshot from getCallbacks.
        for (OnAppsChangedCallbackCompat cb : getCallbacks()) {
            switch (event) {
                case EVENT_ADDED:
                    cb.onPackageAdded(packageName, user);
                    break;
                case EVENT_REMOVED:
                    cb.onPackageRemoved(packageName, user);
                    break;
                // EVENT_CHANGED and any other code are reported as a change.
                default:
                    cb.onPackageChanged(packageName, user);
                    break;
            }
        }
    }

    /** Platform events of every user. */
    private final LauncherApps.Callback mLauncherAppsCallback = new LauncherApps.Callback() {
        @Override
        public void onPackageRemoved(String packageName, UserHandle user) {
            // Each event gets a fresh wrapper; matching against stored keys relies only on the
            // user id.
            dispatch(EVENT_REMOVED, packageName, UserHandleCompat.fromUser(user),
                    SOURCE_LAUNCHER_APPS);
        }

        @Override
        public void onPackageAdded(String packageName, UserHandle user) {
            dispatch(EVENT_ADDED, packageName, UserHandleCompat.fromUser(user),
                    SOURCE_LAUNCHER_APPS);
        }

        @Override
        public void onPackageChanged(String packageName, UserHandle user) {
            dispatch(EVENT_CHANGED, packageName, UserHandleCompat.fromUser(user),
                    SOURCE_LAUNCHER_APPS);
        }

        @Override
        public void onPackagesAvailable(String[] packageNames, UserHandle user, boolean replacing) {
            // Bulk events bypass dispatch and its duplicate check, and each callback gets its own
            // new UserHandleCompat.
            for (OnAppsChangedCallbackCompat cb : getCallbacks()) {
                cb.onPackagesAvailable(packageNames, UserHandleCompat.fromUser(user), replacing);
            }
        }

        @Override
        public void onPackagesUnavailable(String[] packageNames, UserHandle user,
                boolean replacing) {
            for (OnAppsChangedCallbackCompat cb : getCallbacks()) {
                cb.onPackagesUnavailable(packageNames, UserHandleCompat.fromUser(user), replacing);
            }
        }

        @Override
        public void onPackagesSuspended(String[] packageNames, UserHandle user) {
            // Suspension changes come only from LauncherApps and are forwarded unchanged.
            for (OnAppsChangedCallbackCompat cb : getCallbacks()) {
                cb.onPackagesSuspended(packageNames, UserHandleCompat.fromUser(user));
            }
        }

        @Override
        public void onPackagesUnsuspended(String[] packageNames, UserHandle user) {
            for (OnAppsChangedCallbackCompat cb : getCallbacks()) {
                cb.onPackagesUnsuspended(packageNames, UserHandleCompat.fromUser(user));
            }
        }
    };
}
