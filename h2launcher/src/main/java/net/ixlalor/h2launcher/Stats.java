/*
 * Records how often and how recently launcher items are opened, and keeps a separate search
 * history for apps and contacts. Launch stats live in mCurrentState, ordered most recently
 * launched first. A background task loads them once from a private file, and each launch rewrites
 * the whole file. Package and shortcut callbacks prune that list and notify a
 * StatsChangedCallback. Search history is kept in two SQLite tables through GlobalSearchDbHelper;
 * each load method rebuilds its lists and maps from them, and results are ranked by count, then
 * recency. A small helper fills a Bundle describing where a launch came from, using the nearest
 * ancestor view that can provide it.
 */
package net.ixlalor.h2launcher;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.UserHandle;
import android.support.annotation.Nullable;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewParent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.ixlalor.h2launcher.compat.LauncherAppsCompat;
import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.globalsearch.GlobalSearchDbHelper;
import net.ixlalor.h2launcher.oos.StyleManager;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.TaskWorker;

/**
 * Acts on package removal and package change only; onPackageAdded and the availability and
 * suspension callbacks are empty.
 */
public class Stats implements LauncherAppsCompat.OnAppsChangedCallbackCompat {
    private static final String TAG = "Stats";
    private static final boolean LOCAL_LAUNCH_LOG = false;
    /**
     * Cursor column positions for the two search-history queries. The apps projection is _id,
     * component_name, package_name, launch_count, history_time, and the contacts projection is
     * _id, display_name, photo_thumbnail_uri, launch_count, history_time, so indexes 1 and 2 are
     * shared by names that differ per table.
     */
    public static final int DATABASE_COLUMN_ID = 0;
    public static final int DATABASE_COLUMN_DISPLAY_NAME = 1;
    public static final int DATABASE_COLUMN_COMPONENT_NAME = 1;
    public static final int DATABASE_COLUMN_PACKAGE_NAME = 2;
    public static final int DATABASE_COLUMN_PHOTO_URI = 2;
    public static final int DATABASE_COLUMN_LAUNCH_COUNT = 3;
    public static final int DATABASE_COLUMN_HISTORY_TIME = 4;
    // Version of the stats file format.
    private static final int STATS_VERSION = 2;
    /**
     * Initial capacity of the history lists and maps created by loadAppsHistory and
     * loadContactsHistory.
     */
    private static final int INITIAL_STATS_SIZE = 100;
    private static final int LOG_TAG_LAUNCH = 4096;
    /**
     * Delay in milliseconds before package and shortcut removals are applied to the stats on the
     * main thread.
     */
    private static final int APP_UPDATE_DELAY = 500;
    private static final int LOG_VERSION = 1;
    // Tag for stats versioning
    private static final int LOG_TAG_VERSION = 1;
    private final Context mContext;
    private final String mLaunchBroadcastPermission;
    /////////////////////////////////////////////////////////////////////////////////
    //   SOURCE BUNDLE   : bundle extras used to track the source of a launch.
    /////////////////////////////////////////////////////////////////////////////////

    /////////////////////////////////////////////////////////////////////////////////
    //   CONTAINER VALUES  : values for source bundle key SOURCE_EXTRA_CONTAINER
    /////////////////////////////////////////////////////////////////////////////////
    public static final String CONTAINER_HOTSEAT  = "hotseat";
    public static final String CONTAINER_HOMESCREEN = "homescreen";
    public static final String CONTAINER_ALL_APPS = "all_apps";
    public static final String CONTAINER_SEARCH_BOX = "search_box";

    /////////////////////////////////////////////////////////////////////////////////
    //   SUB-CONTAINER VALUES  : values for source bundle key SOURCE_EXTRA_SUB_CONTAINER
    /////////////////////////////////////////////////////////////////////////////////

    // sub_container used for all apps.
    public static final String SUB_CONTAINER_ALL_APPS_A_Z = "a-z";
    public static final String SUB_CONTAINER_ALL_APPS_SEARCH = "search";
    public static final String SUB_CONTAINER_ALL_APPS_PREDICTION = "prediction";

    // sub_container used for folders.
    public static final String SUB_CONTAINER_FOLDER = "folder";

    /////////////////////////////////////////////////////////////////////////////////
    //   GENERAL VALUES
    /////////////////////////////////////////////////////////////////////////////////

    public static final String SOURCE_EXTRA_CONTAINER = "container";
    /** Container page number where the item was launched from. */
    public static final String SOURCE_EXTRA_CONTAINER_PAGE = "container_page";
    /**
     * Keys of the launch source bundle; createSourceData sets the container and both page numbers
     * but no sub-container.
     */
    public static final String SOURCE_EXTRA_SUB_CONTAINER = "sub_container";
    /** Sub container page number where the item was launched from. */
    public static final String SOURCE_EXTRA_SUB_CONTAINER_PAGE = "sub_container_page";
    /**
     * Set by setCallback; every notification checks it for null, so events raised before it is set
     * are dropped.
     */
    private StatsChangedCallback mCallback;
    /**
     * Both handlers run on the main looper: mLaunchHandler delivers onStatsAdded, and
     * mPackageChangedHandler runs the delayed removal work.
     */
    private Handler mLaunchHandler;
    private Handler mPackageChangedHandler;
    private static final String PACKAGE_NAME_DIALER = "com.android.dialer";
    private static final String PACKAGE_NAME_CONTACTS = "com.android.contacts";
    private static final String PACKAGE_NAME_MMS = "com.android.mms";
    /**
     * Search-history state for apps, rebuilt from the global_search_apps table by loadAppsHistory;
     * these collections stay null until that method first runs.
     */
    private HashMap<ComponentName, Long> mAppsHistoryTime;
    /**
     * Contact history is keyed by display name, not by contact id.
     */
    private HashMap<String, Long> mContactsHistoryTime;
    private HashMap<ComponentName, Integer> mAppsHistoryLaunchCount = null;
    private HashMap<String, Integer> mContactsHistoryLaunchCount = null;
    /**
     * loadContactsHistory appends to mContactNames and mContactIds in the same row order, so equal
     * positions refer to the same row.
     */
    private ArrayList<String> mContactNames;
    private ArrayList<String> mContactIds;
    private ArrayList<ComponentName> mAppPkgs;
    private GlobalSearchDbHelper mGlobalSearchDbHelper = null;
    /**
     * Launch stats, most recently launched first. The list object is also the lock that SaveStats
     * and mergeLoadedStats hold while changing it.
     */
    private ArrayList<Stat> mCurrentState = new ArrayList<>();
    /**
     * Becomes true once LoadStats has merged the file contents; until then SaveStats changes the
     * list in memory but writes nothing.
     */
    private boolean mStatsLoaded = false;
    private PkgHistoryComparator mPkgComparator;
    private ContactHistoryComparator mContactComparator;
    /**
     * Packages whose deep shortcuts are counted only when declared in the manifest; see
     * isIncrementLaunchAllowed.
     */
    HashSet<String> mDeepShortcutDarkList = new HashSet<String>();

    /**
     * Creates the search database helper before any history call can need it; the history
     * collections themselves are created later by the load methods.
     */
    public Stats(Context context) {
        mContext = context;
        mLaunchBroadcastPermission = context.getResources().getString(R.string.receive_launch_broadcasts_permission);

        mPackageChangedHandler = new Handler(Looper.getMainLooper());
        mLaunchHandler = new Handler(Looper.getMainLooper());
        mGlobalSearchDbHelper = new GlobalSearchDbHelper(mContext);
        mDeepShortcutDarkList.add(PACKAGE_NAME_DIALER);
        mDeepShortcutDarkList.add(PACKAGE_NAME_CONTACTS);
        mDeepShortcutDarkList.add(PACKAGE_NAME_MMS);
        // Loading runs on AsyncTask's serial executor, where SaveStats tasks are also queued, so
        // their background writes run only after this load has finished.
        new LoadStats().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        LauncherAppState.getInstance().addStats(this);
    }

    /**
     * After APP_UPDATE_DELAY, drops every stat of the package for the given user and notifies the
     * callback once. Then, on a TaskWorker thread, it deletes the package's rows from
     * global_search_apps and reloads the app history. The table delete matches package_name alone,
     * so removing package p for user U keeps p's launch stats for other users but clears p's
     * search history for all of them.
     */
    @Override
    public void onPackageRemoved(final String packageName, final UserHandleCompat user) {
        if (packageName == null || mCurrentState == null) return;

        mPackageChangedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCurrentState != null) {
                    for (Iterator<Stat> stat = mCurrentState.iterator(); stat.hasNext(); ) {
                        Stat componentRemoved = stat.next();
                        if (packageName.equals(componentRemoved.componentName.getPackageName())) {
                            if (user.equals(componentRemoved.user)) {
                                stat.remove();
                            }
                        }
                    }
                }
                if (mCallback != null) {
                    mCallback.onStatsRemoved(packageName,user);
                }
                // The database delete and reload go to a worker thread, after the in-memory list
                // and the callback have already been updated.
                TaskWorker.get().post(new Runnable() {
                    @Override
                    public void run() {
                        SQLiteDatabase db = mGlobalSearchDbHelper.getWritableDatabase();
                        db.delete("global_search_apps", "package_name=?", new String[]{packageName});
                        // Rebuilds the in-memory app history so it no longer holds the deleted
                        // rows.
                        loadAppsHistory(false);
                    }
                });
            }
        }, APP_UPDATE_DELAY);
    }

    /**
     * After APP_UPDATE_DELAY, removes every stat whose id equals the given one, whatever its user
     * or item type, and then reports the id once. Application stats migrated from the legacy file
     * carry id -1, so only a call with -1 matches them.
     */
    void onShortcutRemoved(final long id,final UserHandleCompat user) {
        if (mCurrentState == null) return;

        mPackageChangedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mCurrentState != null) {
                    for (Iterator<Stat> stat = mCurrentState.iterator(); stat.hasNext(); ) {
                        Stat componentRemoved = stat.next();
                        if (id == componentRemoved.id) {
                            stat.remove();
                        }
                    }
                }
                if (mCallback != null) {
                    mCallback.onStatsRemoved(id, user);
                }
            }
        }, APP_UPDATE_DELAY);
    }

    /**
     * New packages enter the stats only when they are first launched.
     */
    @Override
    public void onPackageAdded(final String packageName, final UserHandleCompat user) {

    }

    /**
     * After APP_UPDATE_DELAY, rechecks the package. If Utilities.isPackageValid rejects it, all
     * stats of that package and user are removed. Otherwise each such stat stays only while a
     * launcher activity still resolves for its exact component. onStatsRemoved fires once per
     * removed stat, so a package losing three entries sends three notifications.
     */
    @Override
    public void onPackageChanged(final String packageName, final UserHandleCompat user) {
        if (packageName == null || mCurrentState == null) return;
        mPackageChangedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!Utilities.isPackageValid(mContext,packageName)) {
                    if (mCurrentState != null) {
                        for (Iterator<Stat> stat = mCurrentState.iterator(); stat.hasNext(); ) {
                            Stat componentRemoved = stat.next();
                            if (packageName.equals(componentRemoved.componentName.getPackageName())) {
                                if (user.equals(componentRemoved.user)) {
                                    stat.remove();
                                    if (mCallback != null) {
                                        mCallback.onStatsRemoved(packageName, user);
                                    }
                                }
                            }
                        }
                    }
                } else if (mCurrentState != null){
                    for (Iterator<Stat> stat = mCurrentState.iterator(); stat.hasNext(); ) {
                        Stat componentRemoved = stat.next();
                        if (packageName.equals(componentRemoved.componentName.getPackageName())) {
                            if (user.equals(componentRemoved.user)) {
                                // Remove the stat if its component can no longer be launched.
                                Intent packageLaunchIntent = new Intent(Intent.ACTION_MAIN, null);
                                packageLaunchIntent.setComponent(componentRemoved.componentName);
                                packageLaunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                // With an explicit component set, the query yields an empty list
                                // once that component no longer answers MAIN with the LAUNCHER
                                // category.
                                List<ResolveInfo> launchableApps = mContext.getPackageManager().queryIntentActivities(packageLaunchIntent, 0);
                                if (launchableApps.size() == 0) {
                                    stat.remove();
                                    if (mCallback != null) {
                                        mCallback.onStatsRemoved(packageName, user);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }, APP_UPDATE_DELAY );
    }

    /**
     * Availability and suspension changes leave the stats unchanged.
     */
    @Override
    public void onPackagesAvailable(final String[] packageNames, final UserHandleCompat user, final boolean replacing) {

    }

    @Override
    public void onPackagesUnavailable(final String[] packageNames, final UserHandleCompat user, final boolean replacing) {

    }

    @Override
    public void onPackagesSuspended(final String[] packageNames, final UserHandleCompat user) {

    }

    @Override
    public void onPackagesUnsuspended(final String[] packageNames, final UserHandleCompat user) {

    }

    /**
     * Interface definition for a callback to be invoked when stats are updated or removed.
     */
    public interface StatsChangedCallback {
        /**
         * Stats have been added/updated.
         */
        public void onStatsAdded(ComponentName componentName,String intentStr,int itemType,long id,UserHandleCompat user);
        /**
         * Stats has been removed
         */
        public void onStatsRemoved(String packageName,UserHandleCompat user);

        public void onStatsRemoved(long id,UserHandleCompat user);
    }

    /**
     * Replaces any earlier callback; passing null stops notifications.
     */
    public void setCallback(StatsChangedCallback callback){
        mCallback = callback;
    }

    /**
     * Tuple for storing data on historical launches
     */
    public class Stat {
        public String intentStr;
        /**
         * Package-private; it only grows, by one for each matching launch in SaveStats.
         */
        int launchCount = 0;
        public ComponentName componentName;
        public long id;
        public int itemType;
        public UserHandleCompat user;

        Stat(String intentStr,int launchCount,int itemType,long id,UserHandleCompat user){
            this.intentStr = intentStr;
            componentName = getComponentFromIntentString(intentStr);
            this.launchCount = launchCount;
            this.itemType = itemType;
            this.id = id;
            this.user = user;
        }

        /**
         * Equality looks only at componentName; count, id, item type and user are ignored, so
         * entries for the same app under two users compare equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Stat stat = (Stat) o;
            return !(componentName != null ? !componentName.equals(stat.componentName) : stat.componentName != null);
        }
    }

    /**
     * Records a launch of the given intent string in the background.
     *
     * Call on main thread.
     */
    private void incrementLaunchForIntent(View v,String intentStr,ShortcutInfo info,long id,int itemType,UserHandleCompat user) {
        // AsyncTask runs onPreExecute synchronously on the calling thread, so mCurrentState is
        // already updated when this method returns; only the file write is deferred.
        SaveStats saveSaved = new SaveStats(v,intentStr,info,id,itemType,user);
        saveSaved.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }
    /**
     * Deep shortcuts of dark listed packages are only counted when declared in the manifest.
     */
    private boolean isIncrementLaunchAllowed(ItemInfo info) {
        if (!Utilities.ATLEAST_MARSHMALLOW) { // Lower version devices don't have shortcuts.
            return true;
        }
        // Returns true for anything that is not a non-promise deep shortcut of a dark-listed
        // package. For such a shortcut, the result is its manifest-declaration check. If the
        // checks throw, the exception is logged and the launch is still counted.
        try {
            // 6: deep shortcut item type
            if (info instanceof ShortcutInfo && info.itemType == LauncherSettings.Favorites.ITEM_TYPE_DEEP_SHORTCUT
                    && !((ShortcutInfo) info).isPromise()) {
                ShortcutInfo si = (ShortcutInfo) info;
                if (mDeepShortcutDarkList.contains(si.getDeepShortcutComponent().getPackageName())) {
                    boolean result = ((ShortcutInfo) info).isDeepShortcutDeclaredInManifest();
                    if (!result) {
                        Logger.d(TAG, "disallow to increment launch: "+si.getDeepShortcutComponent().getPackageName()
                                +", shortcut_id: "+si.getDeepShortcutId());
                    }
                    return result;
                }
            }
        } catch (ActivityNotFoundException| SecurityException e) {
            Log.w(TAG, "Unable to increment launch. tag=" + info, e);
        } catch (RuntimeException e) {
            Log.w(TAG, "Unable to increment launch. tag=" + info, e);
        }
        return true;
    }


    /**
     * Call on main thread.
     */
    public void recordLaunch(View v,Intent intent,ShortcutInfo info,ItemInfo item,UserHandleCompat user){
        // A launch rejected here is simply not counted, and nothing is logged at this level.
        if (isIncrementLaunchAllowed(item)) {
            // Working on a copy keeps the caller's intent unchanged while its bounds are cleared.
            Intent intentCopy = new Intent(intent);
            // Remove the source bounds so the same intent always maps to the same string.
            intentCopy.setSourceBounds(null);
            // The intent URI string is the key kept in each Stat and in the stats file;
            // getComponentFromIntentString parses it back.
            final String intentStr = intentCopy.toUri(0);

            incrementLaunchForIntent(v, intentStr, info, item.id, item.itemType, user);
        }
    }
    /**
     * Records a launch with the id and item type passed directly; this overload skips
     * isIncrementLaunchAllowed.
     */
    public void recordLaunch(View v,Intent intent,ShortcutInfo info,long id,int itemType,UserHandleCompat user){
        Intent intentCopy = new Intent(intent);
        // Remove the source bounds so the same intent always maps to the same string.
        intentCopy.setSourceBounds(null);
        final String intentStr = intentCopy.toUri(0);

        incrementLaunchForIntent(v, intentStr, info, id, itemType, user);
    }

    /**
     * Returns a list of the most launched packages, ranked from most launched to least launched.
     *
     * @param pkgCount The number of packages to return.
     */
    public ArrayList<Stat> getMostLaunchedPackages(int pkgCount){
        // Copies the first pkgCount entries of mCurrentState in list order, which SaveStats keeps
        // as most recently launched first; the counts are not sorted here. A pkgCount of 0 or less
        // gives an empty list, and asking for 5 from 3 entries returns those 3.
        ArrayList<Stat> mostPopularPkgs = new ArrayList<>();

        for (int i = 0; i < pkgCount && i < mCurrentState.size(); i++){
            Stat popularPkg = mCurrentState.get(i);
            mostPopularPkgs.add(popularPkg);
        }

        return mostPopularPkgs;
    }

    /**
     * Runs once, from the constructor. It reads into a local list and touches mCurrentState only
     * in mergeLoadedStats, so launches recorded in the meantime are kept.
     */
    private class LoadStats extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Logger.d(TAG, "LoadStats doInBackground...");
            String fileName;
            DataInputStream inFile = null;
            boolean isOldStatsExist = false;

            ArrayList<Stat> currentStateCopy = new ArrayList<>();

            try {
                // Migrate the legacy stats file if it exists.
                File f = mContext.getFileStreamPath("stats.log");
                if (f.exists()) {
                    Logger.d(TAG, "LoadStats: Old File %s exists.", "stats.log");
                    isOldStatsExist = true;
                    inFile = new DataInputStream(mContext.openFileInput("stats.log"));

                    // The legacy file holds a version int, then a count, then that many pairs of a
                    // name string and a launch-count int. Any version other than STATS_VERSION
                    // loads nothing, but the file is still deleted below.
                    final int version  = inFile.readInt();
                    // Entries of other versions are ignored.
                    if (version == STATS_VERSION) {
                        final int count = inFile.readInt();
                        for (int i = 0; i < count; i++) {
                            final String componentName = inFile.readUTF();
                            final int value = inFile.readInt();
                            // The count int has already been read before an empty name is skipped,
                            // so the stream stays aligned on the next pair.
                            if (componentName.isEmpty()) {
                                Logger.w(TAG, "LoadStats: Component or package name is null or empty. skip it.");
                                continue;
                            }

                            //check valid
                            ComponentName name;
                            // A name with no '/', or with '/' as its last character, is treated as
                            // a bare package name. For example, "a.b" is resolved through the
                            // package's launch intent, while "a.b/.C" is unflattened directly.
                            int flatIndex = componentName.indexOf('/');
                            if (flatIndex < 0 || flatIndex + 1 >= componentName.length()) {
                                //is pkg name, not flattened
                                Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(componentName);
                                if (intent == null) {
                                    Logger.w(TAG, "LoadStats: package name: %s was not found.", componentName);
                                    continue;
                                }
                                name = intent.getComponent();
                            } else {
                                name = ComponentName.unflattenFromString(componentName);
                                if (!Utilities.isValidComponent(mContext, 0, name, UserHandleCompat.myUserHandle())) {
                                    Logger.w(TAG, "LoadStats: component name: %s, user: %s was not found.", name, UserHandleCompat.myUserHandle());
                                    continue;
                                }
                            }
                            // Both forms are stored as the URI of an intent holding only the
                            // component; legacy entries get item type 0, id -1 and the current
                            // user.
                            Intent intent = new Intent();
                            intent.setComponent(name);
                            String intentStr = intent.toUri(0);

                            currentStateCopy.add(new Stat(intentStr, value,0,-1,UserHandleCompat.myUserHandle()));
                        }
                    }
                    // The legacy file is deleted whether or not its entries were read, so once the
                    // delete succeeds the migration is not repeated.
                    if (f.delete()) {
                        Logger.d(TAG, "Stat log %s removed", "has");
                    } else {
                        Logger.d(TAG, "Stat log %s removed", "wasn't");
                    }
                }
            } catch (IOException e) {
            } finally {
                if (inFile != null) {
                    try {
                        inFile.close();
                    } catch (IOException e) {
                        Logger.w(TAG, e.getMessage());
                    }
                }
            }

            // Only load the current stats if nothing is merged yet.
            if (isOldStatsExist) {
                // When a legacy file was found, the current-format file is not read at all. The
                // migrated entries are written over it and then merged.
                saveStatToFile(currentStateCopy);
                mergeLoadedStats(currentStateCopy);
                return null;
            }

            // The file name depends on the layout style, so simplified and standard layouts keep
            // separate launch stats; saveStatToFile picks the name with the same test.
            if (StyleManager.isSimplifiedLayout()) {
                fileName = "stats_simplified.log";
            } else {
                fileName = "stats_standard.log";
            }

            // The file is rewritten when it contains components that are no longer valid.
            boolean needsRegeneration = false;
            inFile = null;
            try {
                    // On first run the file does not exist. openFileInput then throws
                    // FileNotFoundException, an IOException, and loading continues with an empty
                    // list; a read error partway through keeps the entries read before it.
                    inFile = new DataInputStream(mContext.openFileInput(fileName));
                    final int version  = inFile.readInt();
                    // Version 1 entries are intent string, count, item type and id, and get the
                    // current user. Version 2 adds a Base64 string of a marshalled Parcel holding
                    // the user. Any other version loads nothing.
                    if (version == 1) {
                        final int count = inFile.readInt();
                        for (int i = 0; i < count; i++) {
                            final String intentStr = inFile.readUTF();
                            ComponentName componentName = getComponentFromIntentString(intentStr);
                            final int value = inFile.readInt();
                            final int itemType = inFile.readInt();
                            final long id = inFile.readLong();
                            // An entry failing the validity check is dropped, and
                            // needsRegeneration causes the file to be rewritten without it.
                            if (!Utilities.isValidComponent(mContext,itemType, componentName, UserHandleCompat.myUserHandle())) {
                                Logger.w(TAG, "LoadStats: component name: %s, user: %s was not found.", componentName, UserHandleCompat.myUserHandle());
                                needsRegeneration = true;
                                continue;
                            }

                            UserHandleCompat user = UserHandleCompat.myUserHandle();

                            currentStateCopy.add(new Stat(intentStr, value, itemType, id,user));
                        }
                    } else if (version == 2){
                        final int count = inFile.readInt();
                        for (int i = 0; i < count; i++) {
                            final String intentStr = inFile.readUTF();
                            ComponentName componentName = getComponentFromIntentString(intentStr);
                            final int value = inFile.readInt();
                            final int itemType = inFile.readInt();
                            final long id = inFile.readLong();
                            final String encodedUser = inFile.readUTF();

                            // unmarshall leaves the Parcel's position at the end of the data, so
                            // setDataPosition(0) is needed before the UserHandle constructor reads
                            // from it; the Parcel is recycled right after.
                            byte[] bytes = Base64.decode(encodedUser,0);
                            Parcel p = Parcel.obtain();
                            p.unmarshall(bytes,0,bytes.length);
                            p.setDataPosition(0);

                            UserHandleCompat user = UserHandleCompat.fromUser(new UserHandle(p));
                            p.recycle();
                            if (!Utilities.isValidComponent(mContext, itemType, componentName, user)) {
                                Logger.w(TAG,"loadStats: component name: %s, user: %s was not found.", componentName, user);
                                needsRegeneration = true;
                                continue;
                            }
                            currentStateCopy.add(new Stat(intentStr, value, itemType, id,user));
                        }
                    }
            } catch (IOException e) {
            } finally {
                if (inFile != null) {
                    try {
                        inFile.close();
                    } catch (IOException e) {
                        Logger.w(TAG, e.getMessage());
                    }
                }
            }
            // Only a dropped entry causes a rewrite here; mergeLoadedStats may still save on its
            // own.
            if (needsRegeneration) {
                saveStatToFile(currentStateCopy);
            }
            mergeLoadedStats(currentStateCopy);
            return null;
        }

        /**
         * Adds the loaded entries under the lock that launches take. Launches recorded while
         * loading were not written, so the merged list is then saved once.
         */
        private void mergeLoadedStats(ArrayList<Stat> loadedStats) {
            ArrayList<Stat> mergedCopy = null;
            synchronized (mCurrentState) {
                // hadLaunches is true when SaveStats added entries before loading finished; those
                // stay first and the loaded entries follow. For example, one launch during loading
                // plus ten loaded entries gives eleven, written here because that launch's
                // SaveStats skipped its write.
                final boolean hadLaunches = !mCurrentState.isEmpty();
                mCurrentState.addAll(loadedStats);
                mStatsLoaded = true;
                if (hadLaunches) {
                    // The snapshot is taken under the lock but written outside it, so file I/O
                    // does not hold up launches on the main thread.
                    mergedCopy = new ArrayList<Stat>(mCurrentState);
                }
            }
            if (mergedCopy != null) {
                saveStatToFile(mergedCopy);
            }
        }

    }
    /**
     * One task per recorded launch. onPreExecute updates mCurrentState and, once loading has
     * finished, takes a snapshot; doInBackground writes the snapshot.
     */
    private class SaveStats extends AsyncTask<Void,Void,Void> {
        /**
         * Snapshot taken in onPreExecute; it is null while loading is unfinished, which makes
         * doInBackground skip the write.
         */
        ArrayList<Stat> currentStateCopy;
        String intentStr;
        View view;
        long id;
        int itemType;
        UserHandleCompat user;

        SaveStats(View v,String intentStr,ShortcutInfo info,long id,int itemType,UserHandleCompat user){
            this.view = v;
            this.intentStr = intentStr;
            this.id = id;
            this.itemType = itemType;
            this.user = user;
        }

        @Override
        protected void onPreExecute(){
            Logger.d(TAG, "SaveStats onPreExecute...");
            // Runs on the thread that started the task, holding the same lock that
            // mergeLoadedStats takes.
            synchronized (mCurrentState) {
                ComponentName componentName = getComponentFromIntentString(intentStr);
                // Either add a new entry for this launch intent, or increment an existing one
                boolean isStatsChanged = true;
                boolean isUpdated = false;

                Stat launchedComponent = null;
                // An entry that is already first only gets its count increased; others move to the front.
                boolean isFirstStat = true;
                // Scans from the front and stops at the first match. Applications match on user
                // and component; shortcuts and deep shortcuts match on id alone. For example,
                // [A(3), B(5)] plus a launch of B gives B(6), moved to the front as [B(6), A(3)].
                // Launching B again gives B(7) in place, with no callback.
                for(Iterator<Stat> stat = mCurrentState.iterator(); stat.hasNext(); ) {
                    launchedComponent = stat.next();
                    // Item types: 0 application, 1 shortcut, 6 deep shortcut
                    if((launchedComponent.user.equals(user) && itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION && componentName.equals(launchedComponent.componentName))
                            || ((itemType == LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT || itemType == LauncherSettings.Favorites.ITEM_TYPE_DEEP_SHORTCUT) && id == launchedComponent.id)){
                        launchedComponent.launchCount++;
                        if (isFirstStat){
                            isStatsChanged = false;
                        } else {
                            stat.remove();
                        }

                        isUpdated = true;
                        break;
                    }
                    isFirstStat = false;
                }

                // With no match, a new entry with count 1 goes to the front, which also covers an
                // empty list. A match found past the first position was removed inside the loop
                // and is re-inserted at index 0.
                if (isStatsChanged && !isUpdated){
                    mCurrentState.add(0, new Stat(intentStr, 1,itemType,id,user));
                } else if(isStatsChanged){
                    mCurrentState.add(0,launchedComponent);
                }

                // The callback hears only about new or moved entries; incrementing the entry that
                // is already first changes no order and sends nothing. The post runs the callback
                // in a later main-looper turn.
                if (isStatsChanged){
                    Logger.d(TAG, "SaveStats onPreExecute isStatsChanged");
                    final Runnable updateTask = new Runnable() {
                        @Override
                        public void run() {
                            if (mCallback != null) {
                                Logger.d(TAG, "SaveStats onPreExecute onStatsChanged:");
                                mCallback.onStatsAdded(componentName,intentStr,itemType,id,user);
                            }
                        }
                    };
                    mLaunchHandler.post(updateTask);
                }

                // Copying inside the lock gives the background write a consistent list, and a null
                // copy before loading finishes leaves the write to mergeLoadedStats.
                currentStateCopy = mStatsLoaded ? new ArrayList<Stat>(mCurrentState) : null;
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            Logger.d(TAG, "SaveStats doInBackground...");
            // saveStatToFile always returns null; the check only decides whether a write happens.
            return currentStateCopy == null ? null : saveStatToFile(currentStateCopy);
        }
    }

    /**
     * Writes the entries to the file name plus ".tmp", then renames that over the stats file, so
     * the loader reads either the old or the new file. Entries whose component fails
     * Utilities.isPackageInstalled are left out, and the count is written after filtering so it
     * matches the entries. The format is always version 2. Errors are only logged. The return
     * value is always null, typed Void so doInBackground can return it.
     */
    @Nullable
    private Void saveStatToFile(ArrayList<Stat> currentStateCopy) {
        final String statsLogFile;
        if (StyleManager.isSimplifiedLayout()) {
            statsLogFile = "stats_simplified.log";
        } else {
            statsLogFile = "stats_standard.log";
        }
        // Mode 0 is Context.MODE_PRIVATE, which truncates any leftover temporary file.
        try (DataOutputStream outFile = new DataOutputStream(mContext.openFileOutput(statsLogFile + ".tmp", 0))) {
            outFile.writeInt(STATS_VERSION);
            ArrayList<Stat> installedStats = new ArrayList<>();
            for (Stat stat : currentStateCopy) {
                if (Utilities.isPackageInstalled(mContext, stat.componentName)) {
                    installedStats.add(stat);
                }
            }
            outFile.writeInt(installedStats.size());
            for (int i = 0; i < installedStats.size(); i++) {
                Stat stat = installedStats.get(i);
                outFile.writeUTF(stat.intentStr);
                outFile.writeInt(stat.launchCount);
                outFile.writeInt(stat.itemType);
                outFile.writeLong(stat.id);
                // The user is stored as a Base64 encoded parcel
                Parcel p = Parcel.obtain();
                // The parcel holds one int, user.hashCode(); the loader passes such a parcel to
                // the UserHandle constructor to rebuild the user.
                p.writeInt(stat.user.hashCode());
                byte[] bytes = p.marshall();
                String encodedUser = Base64.encodeToString(bytes,0,bytes.length,0);
                p.recycle();
                outFile.writeUTF(encodedUser);
            }
            // If the rename fails, only a log line records it and the previous stats file is left
            // as it was.
            File currentFile = mContext.getFileStreamPath(statsLogFile + ".tmp");
            boolean renamed = currentFile.renameTo(mContext.getFileStreamPath(statsLogFile));
            Logger.d(TAG, "the stat log file %s renamed", renamed ? "has" : "wasn't");
        } catch (FileNotFoundException e) {
            Log.e(TAG, "unable to create stats data: " + e);
        } catch (IOException e) {
            Log.e(TAG, "unable to write to stats data: " + e);
        }
        return null;
    }

    /**
     * Returns the component's package, or the input string itself when it does not parse or names
     * no component; parse errors are printed, not thrown.
     */
    private String getPackageFromIntentString(String intentStr) {
        try {
            Intent intent = Intent.parseUri(intentStr, 0);
            if (intent.getComponent() != null) {
                return intent.getComponent().getPackageName();
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return intentStr;
    }

    /**
     * Never returns null. An unparsable string, or one without a component, yields a ComponentName
     * with empty package and class. Stat and the package callbacks call equals and getPackageName
     * on the result without null checks.
     */
    public ComponentName getComponentFromIntentString(String intentStr){
        try {
            Intent intent = Intent.parseUri(intentStr, 0);
            if (intent.getComponent() != null){
                return intent.getComponent();
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return new ComponentName("","");
    }

    /**
     * Updates only the in-memory history: adds the component to mAppPkgs if absent, raises its
     * count by one starting from 1, and sets its time. The collections must already exist, so
     * loadAppsHistory has to have run. Example: counts {C:2} and a call for C at time t give {C:3}
     * with time t.
     */
    private void incrementAppHistory(ComponentName componentName,long time) {
        int index = mAppPkgs.indexOf(componentName);
        if (index < 0) {
            mAppPkgs.add(componentName);
        }
        if (mAppsHistoryLaunchCount.containsKey(componentName)){
            mAppsHistoryLaunchCount.put(componentName,mAppsHistoryLaunchCount.get(componentName)+1);
        } else {
            mAppsHistoryLaunchCount.put(componentName,1);
        }
        mAppsHistoryTime.put(componentName,time);
    }

    /**
     * Everything is keyed by display name, so two contacts sharing a name share one count and one
     * time.
     */
    private void incrementContactHistory(String id,String displayName,Uri photoThumbNailUri,long time) {
        int index = mContactNames.indexOf(displayName);
        if (index < 0 ){
            mContactNames.add(displayName);
        }
        if (mContactsHistoryLaunchCount.containsKey(displayName)){
            mContactsHistoryLaunchCount.put(displayName,mContactsHistoryLaunchCount.get(displayName)+1);
        }else{
            mContactsHistoryLaunchCount.put(displayName,1);
        }
        mContactsHistoryTime.put(displayName,time);
    }

    /**
     * The in-memory increment comes first because saveAppHistory reads the new count to choose
     * between insert and update, then reloads the app history from the table.
     */
    public void recordAppHistory(ComponentName name,long time) {
        incrementAppHistory(name,time);
        saveAppHistory(name);
    }

    /**
     * Same order as for apps: raise the in-memory count, then insert or update the row and reload
     * the contacts.
     */
    public void recordContactHistory(String id, String displayName, Uri photoThumbnailUri, long time) {
        incrementContactHistory(id,displayName,photoThumbnailUri,time);
        saveContactHistory(id,displayName,photoThumbnailUri);
    }

    /**
     * A count of exactly 1 means a first record, so a row with the component and package names is
     * inserted; any other count updates launch_count and history_time of rows matching the
     * flattened component. Example: the first launch of a/a.B inserts (a/a.B, a, 1, t), and the
     * next one updates its count to 2.
     */
    private void saveAppHistory(ComponentName name) {
        SQLiteDatabase database = mGlobalSearchDbHelper.getWritableDatabase();
        if (name == null)
            return;
        ContentValues values = new ContentValues();
        values.put("launch_count", mAppsHistoryLaunchCount.get(name));
        values.put("history_time", mAppsHistoryTime.get(name));
        if (mAppsHistoryLaunchCount.get(name) == 1) {
            values.put("component_name", name.flattenToString());
            values.put("package_name", name.getPackageName());
            database.insert("global_search_apps", null, values);
        } else {
            database.update("global_search_apps", values, "component_name=?", new String[]{name.flattenToString()});
        }
        // Reloading replaces the in-memory collections with the table content, so memory reflects
        // the table after every write.
        loadAppsHistory(false);
    }

    /**
     * Follows the same insert-or-update rule as saveAppHistory, keyed on display_name; a null id
     * or name is logged, and nothing is written or reloaded.
     */
    private void saveContactHistory(String id, String displayName, Uri photoThumbnailUri) {
        SQLiteDatabase database = mGlobalSearchDbHelper.getWritableDatabase();
        if (id == null || displayName == null) {
            Logger.d(TAG,"invalid id:%s or displayname:%s",id,displayName);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("launch_count", mContactsHistoryLaunchCount.get(displayName));
        values.put("history_time", mContactsHistoryTime.get(displayName));
        if (mContactsHistoryLaunchCount.get(displayName) == 1) {
            values.put("_id", id);
            values.put("display_name", displayName);
            // The photo column is set only on insert, when a URI is given; later updates leave it
            // unchanged.
            if (photoThumbnailUri != null) {
                values.put("photo_thumbnail_uri", photoThumbnailUri.toString());
            }
            database.insert("global_search_contacts", null, values);
        } else {
            database.update("global_search_contacts", values, "display_name=?", new String[]{displayName});
        }
        loadContactsHistory();
    }

    /**
     * Clears the collections, deletes every row of global_search_apps, then reloads, which leaves
     * the collections empty but non-null.
     */
    public void clearAppHistory() {
        SQLiteDatabase database = mGlobalSearchDbHelper.getWritableDatabase();
        if (mAppPkgs != null) {
            mAppPkgs.clear();
        }
        if (mAppsHistoryTime != null) {
            mAppsHistoryTime.clear();
        }
        if (mAppsHistoryLaunchCount != null) {
            mAppsHistoryLaunchCount.clear();
        }
        database.delete("global_search_apps", null, null);
        loadAppsHistory(false);
    }

    /**
     * Clears all contact collections, deletes every row of global_search_contacts, then reloads,
     * leaving empty collections.
     */
    public void clearContactHistory() {
        SQLiteDatabase database = mGlobalSearchDbHelper.getWritableDatabase();
        if (mContactIds != null) {
            mContactIds.clear();
        }
        if (mContactNames != null) {
            mContactNames.clear();
        }
        if (mContactsHistoryTime != null) {
            mContactsHistoryTime.clear();
        }
        if (mContactsHistoryLaunchCount != null) {
            mContactsHistoryLaunchCount.clear();
        }
        database.delete("global_search_contacts", null, null);
        loadContactsHistory();
    }

    /**
     * Rebuilds mAppPkgs and both maps from global_search_apps, newest _id first, and returns
     * whether any entry was loaded. Existing collections are cleared in place, so references
     * handed out by the getters stay valid and see the new content.
     */
    public boolean loadAppsHistory(boolean isLegacyFormat) {
        if (mAppPkgs != null) {
            mAppPkgs.clear();
        } else {
            mAppPkgs = new ArrayList<ComponentName>(INITIAL_STATS_SIZE);
        }
        if (mAppsHistoryTime != null) {
            mAppsHistoryTime.clear();
        } else {
            mAppsHistoryTime = new HashMap<ComponentName, Long>(INITIAL_STATS_SIZE);
        }

        if (mAppsHistoryLaunchCount != null) {
            mAppsHistoryLaunchCount.clear();
        } else {
            mAppsHistoryLaunchCount = new HashMap<ComponentName, Integer>(INITIAL_STATS_SIZE);
        }
        SQLiteDatabase database = mGlobalSearchDbHelper.getReadableDatabase();
        Cursor cursor = database.query("global_search_apps", new String[]{"_id", "component_name", "package_name", "launch_count", "history_time"}, null, null, null, null, "_id DESC", null);
        ComponentName componentName;
        long time;
        int launchedCount;
        String strComponent;
        String strComponentSplit[];
        // Maps each package of the all-apps list to a component, for rows that hold a bare package
        // name; when a package has several apps, the last one in the list wins.
        ArrayList<AppInfo> appInfoList = LauncherAppState.getInstance().getModel().mBgAllAppsList.data;
        HashMap<String, ComponentName> appInfoHashMap = new HashMap<String, ComponentName>();
        for (AppInfo model : appInfoList) {
            appInfoHashMap.put(model.getPkgName(), model.componentName);
        }
        while (cursor != null && cursor.moveToNext()) {
            componentName = null;
            strComponent = cursor.getString(DATABASE_COLUMN_COMPONENT_NAME);
            // A name containing '/' gives the component directly; for example, "a/a.B" becomes
            // package a, class a.B. A bare name resolves only if it is a package in the all-apps
            // map.
            strComponentSplit = strComponent.split("/");
            if (strComponentSplit.length > 1) {
                componentName = new ComponentName(strComponentSplit[0], strComponentSplit[1]);
            } else if (strComponentSplit.length == 1 && appInfoHashMap.containsKey(strComponentSplit[0])) {
                componentName = appInfoHashMap.get(strComponentSplit[0]);
            }
            if (componentName != null) {
                time = cursor.getLong(DATABASE_COLUMN_HISTORY_TIME);
                mAppPkgs.add(componentName);
                mAppsHistoryTime.put(componentName, time);
                // Rows with a full component, and every row on the legacy pass, take their stored
                // launch_count; on the first pass a bare-package row counts as 1.
                if (strComponentSplit.length > 1 || isLegacyFormat) {
                    launchedCount = cursor.getInt(DATABASE_COLUMN_LAUNCH_COUNT);
                    mAppsHistoryLaunchCount.put(componentName, launchedCount);
                } else {
                    mAppsHistoryLaunchCount.put(componentName, 1);
                }
            } else {
                // On the first pass, a row that yields no component restarts the whole load with
                // isLegacyFormat true, which clears the collections and reads every row again. On
                // that pass such a row ends the loop, so the rows after it, with smaller _id
                // values, are not loaded.
                if (!isLegacyFormat) {
                    Logger.w(TAG, "legacy format with count column, retry the history loading process");
                    loadAppsHistory(true);
                }
                break;
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        // After a legacy retry, the maps hold the retry's result, which decides the return value
        // here.
        return mAppsHistoryLaunchCount.size() != 0;
    }

    /**
     * Rebuilds the contact history from global_search_contacts, newest _id first, with no format
     * fallback. Ids and names are appended in row order, while time and count are keyed by display
     * name, so for duplicate names the later row, with the smaller _id, sets the values.
     */
    public boolean loadContactsHistory() {
        if (mContactIds != null) {
            mContactIds.clear();
        } else {
            mContactIds = new ArrayList<String>(INITIAL_STATS_SIZE);
        }

        if (mContactNames != null) {
            mContactNames.clear();
        } else {
            mContactNames = new ArrayList<String>(INITIAL_STATS_SIZE);
        }
        if (mContactsHistoryTime != null) {
            mContactsHistoryTime.clear();
        } else {
            mContactsHistoryTime = new HashMap<String, Long>(INITIAL_STATS_SIZE);
        }
        if (mContactsHistoryLaunchCount != null) {
            mContactsHistoryLaunchCount.clear();
        } else {
            mContactsHistoryLaunchCount = new HashMap<String, Integer>(INITIAL_STATS_SIZE);
        }
        SQLiteDatabase database = mGlobalSearchDbHelper.getReadableDatabase();
        Cursor cursor = database.query("global_search_contacts", new String[]{"_id", "display_name", "photo_thumbnail_uri", "launch_count", "history_time"}, null, null, null, null, "_id DESC", null);
        while (cursor != null && cursor.moveToNext()) {
            String id = cursor.getString(DATABASE_COLUMN_ID);
            String displayName = cursor.getString(DATABASE_COLUMN_DISPLAY_NAME);
            int launcherCount = cursor.getInt(DATABASE_COLUMN_LAUNCH_COUNT);
            long time = cursor.getLong(DATABASE_COLUMN_HISTORY_TIME);
            mContactIds.add(id);
            mContactNames.add(displayName);
            mContactsHistoryTime.put(displayName, time);
            mContactsHistoryLaunchCount.put(displayName, launcherCount);
        }
        if (cursor != null) {
            cursor.close();
        }
        return mContactsHistoryLaunchCount.size() != 0;
    }

    /**
     * Value holder pairing a component with its time and count so the comparator can sort by both.
     */
    private class PkgHistory {
        ComponentName mComponentName;
        long mAppsHistoryTime;
        int mLaunchCount;

        PkgHistory(ComponentName componentName, long time,int launchCount) {
            mComponentName = componentName;
            mAppsHistoryTime = time;
            mLaunchCount = launchCount;
        }
    }

    /**
     * Value holder pairing a display name with its time and count for sorting.
     */
    private class ContactHistory {
        String mDisplayName;
        long mContactsHistoryTime;
        int mLaunchCount;

        ContactHistory(String displayName, long time,int launchCount) {
            mDisplayName = displayName;
            mContactsHistoryTime = time;
            mLaunchCount = launchCount;
        }
    }

    /**
     * Orders by launch count, higher first, then by history time, later first; items equal in both
     * compare as 0. Example: A(3, t=100), B(3, t=200) and C(5, t=50) sort to C, B, A.
     */
    private class PkgHistoryComparator implements Comparator<PkgHistory> {
        @Override
        public int compare(PkgHistory pkg1, PkgHistory pkg2) {
            int retVal = 0;
            if (pkg1.mLaunchCount > pkg2.mLaunchCount) {
                retVal = -1;
            } else if (pkg1.mLaunchCount < pkg2.mLaunchCount) {
                retVal = 1;
            } else if (pkg1.mLaunchCount == pkg2.mLaunchCount) {
                if (pkg1.mAppsHistoryTime > pkg2.mAppsHistoryTime) {
                    retVal = -1;
                } else if (pkg1.mAppsHistoryTime < pkg2.mAppsHistoryTime) {
                    retVal = 1;
                }
            }
            return retVal;
        }
    }

    /**
     * Uses the same ordering for contacts: count descending, then time descending.
     */
    private class ContactHistoryComparator implements Comparator<ContactHistory> {
        @Override
        public int compare(ContactHistory contact1, ContactHistory contact2) {
            int retVal = 0;
            if (contact1.mLaunchCount > contact2.mLaunchCount) {
                retVal = -1;
            } else if (contact1.mLaunchCount < contact2.mLaunchCount) {
                retVal = 1;
            } else if (contact1.mLaunchCount == contact2.mLaunchCount) {
                if (contact1.mContactsHistoryTime > contact2.mContactsHistoryTime) {
                    retVal = -1;
                } else if (contact1.mContactsHistoryTime < contact2.mContactsHistoryTime) {
                    retVal = 1;
                }
            }
            return retVal;
        }
    }

    /**
     * Pairs each component in mAppPkgs with its time and count, sorts them with the comparator,
     * and returns only the components. Collections.sort is stable, so items equal in count and
     * time keep mAppPkgs order, which is newest row first after a load. loadAppsHistory must have
     * run, or mAppPkgs is null.
     */
    public ArrayList<ComponentName> getOrderedAppList() {
        ArrayList<PkgHistory> appsHistoryList = new ArrayList<PkgHistory>();
        for (ComponentName componentName : mAppPkgs) {
            if (mAppsHistoryLaunchCount.containsKey(componentName)) {
                // Unboxing the stored time relies on every component with a count also having a
                // time, which incrementAppHistory and loadAppsHistory both maintain.
                PkgHistory pkgHistory = new PkgHistory(componentName, mAppsHistoryTime.get(componentName), mAppsHistoryLaunchCount.get(componentName));
                appsHistoryList.add(pkgHistory);
            }
        }
        if (mPkgComparator == null) {
            mPkgComparator = new PkgHistoryComparator();
        }
        Collections.sort(appsHistoryList, mPkgComparator);
        ArrayList<ComponentName> componentNameList = new ArrayList<ComponentName>();
        for (PkgHistory pkgHistory : appsHistoryList) {
            if (pkgHistory.mComponentName != null) {
                componentNameList.add(pkgHistory.mComponentName);
            }
        }
        return componentNameList;
    }

    /**
     * Ranks contacts the same way by display name; a name listed twice in mContactNames appears
     * twice in the result.
     */
    public ArrayList<String> getOrderedContactList() {
        ArrayList<ContactHistory> contactsHistoryList = new ArrayList<ContactHistory>();
        for (String displayName : mContactNames) {
            if (mContactsHistoryLaunchCount.containsKey(displayName)) {
                ContactHistory contactHistory = new ContactHistory(displayName, mContactsHistoryTime.get(displayName), mContactsHistoryLaunchCount.get(displayName));
                contactsHistoryList.add(contactHistory);
            }
        }
        if (mContactComparator == null) {
            mContactComparator = new ContactHistoryComparator();
        }
        Collections.sort(contactsHistoryList, mContactComparator);
        ArrayList<String> contactList = new ArrayList<String>();
        for (ContactHistory contactHistory : contactsHistoryList) {
            if (contactHistory.mDisplayName != null) {

                contactList.add(contactHistory.mDisplayName);
            }
        }
        return contactList;
    }

    /**
     * Returns the live list, not a copy; it is null until loadAppsHistory runs, and later loads
     * clear and refill it in place.
     */
    public ArrayList<ComponentName> getHistoryAppPkgs() {
        return mAppPkgs;
    }

    /**
     * Returns the live map, with the same lifetime as the list from getHistoryAppPkgs.
     */
    public HashMap<ComponentName, Long> getAppsHistoryTime() {
        return mAppsHistoryTime;
    }

    public GlobalSearchDbHelper getGlobalSearchDbHelper() {
        return mGlobalSearchDbHelper;
    }

    /**
     * Live list filled by loadContactsHistory in the same order as the display names.
     */
    public ArrayList<String> getContactIdList() {
        return mContactIds;
    }

    /**
     * Implemented by views that can describe where a launch came from.
     */
    public static interface LaunchSourceProvider {
        public void fillInLaunchSourceData(Bundle sourceData);
    }

    public static class LaunchSourceUtils {
        /**
         * Starts a source bundle that says home screen, page 0, sub-container page 0; a provider
         * found by populateSourceDataFromAncestorProvider may overwrite these values.
         */
        public static Bundle createSourceData() {
            Bundle bundle = new Bundle();
            bundle.putString(SOURCE_EXTRA_CONTAINER, CONTAINER_HOMESCREEN);
            bundle.putInt(SOURCE_EXTRA_CONTAINER_PAGE, 0);
            bundle.putInt(SOURCE_EXTRA_SUB_CONTAINER_PAGE, 0);
            return bundle;
        }

        /**
         * Walks up from the child's parent and stops at the first parent that is a
         * LaunchSourceProvider, or at a parent that is not a View, such as the object above the
         * root view. Only that provider fills the bundle. Without one, the bundle keeps its
         * defaults, except in dogfood builds, where a RuntimeException is thrown. A null child
         * returns at once.
         */
        public static void populateSourceDataFromAncestorProvider(
                View child, Bundle bundle) {
            if (child == null) {
                return;
            }
            LaunchSourceProvider provider = null;
            ViewParent parent = child.getParent();
            while (parent != null && parent instanceof View) {
                if (parent instanceof LaunchSourceProvider) {
                    provider = (LaunchSourceProvider) parent;
                    break;
                }
                parent = parent.getParent();
            }

            if (provider != null) {
                provider.fillInLaunchSourceData(bundle);
            } else {
                if (LauncherAppState.isDogfoodBuild()) {
                    throw new RuntimeException("Expected LaunchSourceProvider");
                }
            }
        }
    }
}
