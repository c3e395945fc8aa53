/*
 * Keeps the launcher's model of installed apps and home-screen items in static collections guarded
 * by sBgLock. Loading, package updates and icon reloads run as runnables on one shared worker
 * HandlerThread. Each of them reads the LauncherAppsCompat activity list or the launcher's content
 * provider, publishes the result under the lock, and then posts copies to the weakly held
 * Callbacks on the main looper. The static helpers write item, screen and quick-page rows through
 * the ContentResolver and bring the shared maps in line after each write. initialize has to set a
 * receiver before a bind can show anything, because a posted bind that finds no receiver does
 * nothing.
 */
package net.ixlalor.h2launcher;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.ixlalor.h2launcher.compat.AppWidgetManagerCompat;
import net.ixlalor.h2launcher.compat.LauncherActivityInfoCompat;
import net.ixlalor.h2launcher.compat.LauncherAppsCompat;
import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.compat.UserManagerCompat;
import net.ixlalor.h2launcher.dynamicicon.DynamicIconManager;
import net.ixlalor.h2launcher.dynamicicon.IDynamicShortcut;
import net.ixlalor.h2launcher.internalwidget.clock.ClockWidget;
import net.ixlalor.h2launcher.launcherProviderHelper.LauncherProviderUtil;
import net.ixlalor.h2launcher.oos.StyleManager;
import net.ixlalor.h2launcher.quickpage.QuickPageItemInfo;

/**
 * The launcher's data: the installed apps (from {@link LauncherAppsCompat}) and the home-screen
 * items (from the launcher database). It loads on a worker thread and hands the results to its
 * {@link Callbacks} on the main thread; package changes update both and reach the callbacks the
 * same way.
 */
public class LauncherModel implements LauncherAppsCompat.OnAppsChangedCallbackCompat {
    private static final String TAG = "LauncherModel";

    /**
     * What the home activity implements to show the model. Every call comes on the main thread.
     */
    public interface Callbacks {
        /**
         * Opens each bind pass. bindAll then calls bindScreens, bindItems, finishBindingItems and
         * bindAllApplications, in that order, on the same main-thread run.
         */
        void startBinding();
        /**
         * Screen ids in stored rank order, followed by any screens that loading had to add for
         * stray items or for items it placed.
         */
        void bindScreens(ArrayList<Long> orderedScreenIds);
        /**
         * Apps, shortcuts, folders (FolderInfo with contents), widgets (LauncherAppWidgetInfo) on
         * the workspace (container -100) and the hotseat (-101).
         */
        void bindItems(ArrayList<ItemInfo> items);
        void finishBindingItems();
        /**
         * A copy of the app list, sorted by title ignoring case, with ties ordered by component.
         */
        void bindAllApplications(ArrayList<AppInfo> apps);
        /**
         * apps are the newly found activities of one package. newWorkspaceItems are the shortcuts
         * just stored for those of them not yet on the home screen. Either list may be empty, but
         * this is only called when at least one is not.
         */
        void bindAppsAdded(ArrayList<AppInfo> apps, ArrayList<ItemInfo> newWorkspaceItems);
        /**
         * Called by updatePackage with existing AppInfo objects that were refreshed in place, and
         * by reloadIcons with every app.
         */
        void bindAppsUpdated(ArrayList<AppInfo> apps);
        /**
         * In this class the list always holds a single package. The call is made even when the
         * package had no app in the list, and even when its home-screen items were kept.
         */
        void bindAppsRemoved(ArrayList<String> packageNames, UserHandleCompat user);
        /**
         * Activities that left a package which still has other launchable activities.
         */
        void bindComponentsRemoved(HashSet<ComponentName> components, UserHandleCompat user);
    }

    /**
     * Picks items: parent is the folder holding the item (or null), cn the item's component.
     */
    public interface ItemInfoFilter {
        /**
         * parent is set only for folder contents. cn is the shortcut's target component, or a
         * widget's provider, and filterItemInfos never passes null.
         */
        boolean filterItem(ItemInfo parent, ItemInfo info, ComponentName cn);
    }

    /** The installed apps; data is the list itself. */
    public static class AllAppsList {
        /**
         * Read and changed only under sBgLock. sortApps runs after every change, so the list stays
         * sorted.
         */
        public final ArrayList<AppInfo> data = new ArrayList<>();
    }

    /** Every home-screen item by id: shortcuts, folders, widgets, folder contents. */
    public static class ItemInfoMap extends HashMap<Long, ItemInfo> implements Iterable<ItemInfo> {
        @Override
        public Iterator<ItemInfo> iterator() {
            // A copy, so that the caller may iterate while the worker changes the map.
            synchronized (sBgLock) {
                return new ArrayList<>(values()).iterator();
            }
        }
    }

    /**
     * Guards the sBg* collections, mBgAllAppsList.data and mCallbacks. It is held for short copies
     * and updates of these.
     */
    static final Object sBgLock = new Object();

    /**
     * All loaded items by id, including folder contents. loadWorkspace replaces the whole map; the
     * static database helpers then add, update and remove single entries.
     */
    public static final ItemInfoMap sBgItemsIdMap = new ItemInfoMap();
    /** Items directly on the workspace or the hotseat (not in folders). */
    static final ArrayList<ItemInfo> sBgWorkspaceItems = new ArrayList<>();
    /**
     * Folders keyed by their own row id. A folder child's container value is that id, which is how
     * children find their folder during loading and deletion.
     */
    static final HashMap<Long, FolderInfo> sBgFolders = new HashMap<>();
    /**
     * Screen ids in display order. They are replaced by loading and by updateWorkspaceScreenOrder,
     * and added to when addAppsToWorkspace opens screens.
     */
    static final ArrayList<Long> sBgWorkspaceScreens = new ArrayList<>();

    /**
     * Provider infos of the launcher's own widgets, filled by getProviderInfo. Access is guarded
     * by synchronizing on this map, not on sBgLock.
     */
    private static final HashMap<ComponentName, LauncherAppWidgetProviderInfo> sCustomWidgets =
            new HashMap<>();
    /**
     * A widget row whose provider equals this gets its info from the live ClockWidget instead of
     * the platform's provider list.
     */
    public static final ComponentName CLOCK_WIDGET_PROVIDER = new ComponentName(
            "net.ixlalor.h2launcher", "net.ixlalor.h2launcher.internalwidget.clock.ClockWidget");

    /**
     * Static, so all model instances share one worker. Handler runnables run one at a time in
     * posting order, so loads and package updates never overlap.
     */
    private static HandlerThread sWorkerThread;
    private static Handler sWorkerHandler;

    public final AllAppsList mBgAllAppsList = new AllAppsList();

    private final LauncherAppState mApp;
    private final AssetCache mAssetCache;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /**
     * Held weakly so that the model does not keep a finished activity alive. Once the reference is
     * cleared, every posted bind returns without doing anything.
     */
    private WeakReference<Callbacks> mCallbacks;
    /**
     * Set on the worker after the workspace has been loaded and placed. Later startLoader calls
     * then rebind from memory without reading the database again.
     */
    private boolean mWorkspaceLoaded;
    /**
     * Until the first full app load, updatePackage ignores changes. The full load queries every
     * current activity anyway.
     */
    private boolean mAllAppsLoaded;

    LauncherModel(LauncherAppState app, AssetCache assetCache) {
        mApp = app;
        mAssetCache = assetCache;
    }

    /** The looper the model loads and updates on; tests idle it before the main looper. */
    public static Looper getWorkerLooper() {
        return getWorker().getLooper();
    }

    /** The worker thread, started again if its looper was quit. */
    private static synchronized Handler getWorker() {
        // A missing worker, or one that is no longer alive, is replaced by a new thread with a new
        // handler. The method is synchronized, so two callers cannot start two workers.
        if (sWorkerThread == null || !sWorkerThread.isAlive()) {
            sWorkerThread = new HandlerThread("launcher-loader", Process.THREAD_PRIORITY_BACKGROUND);
            sWorkerThread.start();
            sWorkerHandler = new Handler(sWorkerThread.getLooper());
        }
        return sWorkerHandler;
    }

    public void initialize(Callbacks callbacks) {
        synchronized (sBgLock) {
            // Passing null clears the receiver, so binds already posted are dropped when they run.
            mCallbacks = callbacks != null ? new WeakReference<>(callbacks) : null;
        }
    }

    private Callbacks getCallbacks() {
        synchronized (sBgLock) {
            // Null both before initialize and after the receiver has been garbage-collected.
            return mCallbacks != null ? mCallbacks.get() : null;
        }
    }

    /**
     * Loads the apps and the home-screen items on the worker thread, then binds them on the main
     * thread.
     */
    public void startLoader() {
        // Each call posts a new pass. The loads are skipped once done, but bindAll runs every
        // time, so a repeat call rebinds the data held in memory.
        getWorker().post(new Runnable() {
            @Override
            public void run() {
                if (!mAllAppsLoaded) {
                    loadAllApps();
                }
                if (!mWorkspaceLoaded) {
                    loadWorkspace();
                    // Only when the style asks for it, apps missing from the home screen get cells
                    // here, before the first bind, so they arrive in bindItems.
                    if (StyleManager.getInstance().needVerifyApplications()) {
                        addMissingAppsToWorkspace();
                    }
                    mWorkspaceLoaded = true;
                }
                // Runs after both loads on the same worker pass, so the bind sees apps and items
                // that belong together.
                bindAll();
            }
        });
    }

    public boolean isAllAppsLoaded() {
        return mAllAppsLoaded;
    }

    /** A copy of the installed apps that the caller may change. */
    public ArrayList<AppInfo> getAllAppsList() {
        synchronized (sBgLock) {
            // The copy is taken under the lock, so it never mixes a half-finished update.
            return new ArrayList<>(mBgAllAppsList.data);
        }
    }

    private Context getContext() {
        return mApp.getContext();
    }

    // ---- Loading -------------------------------------------------------------------------------

    private void loadAllApps() {
        Context context = getContext();
        // Only the launcher's own user profile is loaded here; apps of other profiles are not
        // listed.
        UserHandleCompat user = UserHandleCompat.myUserHandle();
        List<LauncherActivityInfoCompat> infos =
                LauncherAppsCompat.getInstance(context).getActivityList(null, user);
        ArrayList<AppInfo> apps = new ArrayList<>();
        for (LauncherActivityInfoCompat info : infos) {
            // The launcher is filtered out by package name, so none of its own activities become
            // apps.
            if (context.getPackageName().equals(info.getComponentName().getPackageName())) {
                // The launcher itself is not one of the apps it lists.
                continue;
            }
            apps.add(new AppInfo(context, info, user, mAssetCache));
        }
        // The list is sorted before it is published under the lock, so readers never see it out of
        // order.
        sortApps(apps);
        synchronized (sBgLock) {
            mBgAllAppsList.data.clear();
            mBgAllAppsList.data.addAll(apps);
        }
        mAllAppsLoaded = true;
    }

    private static void sortApps(ArrayList<AppInfo> apps) {
        Collections.sort(apps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                // A null title sorts as an empty string, which puts it before any titled app.
                String ta = a.title != null ? a.title.toString() : "";
                String tb = b.title != null ? b.title.toString() : "";
                int r = ta.compareToIgnoreCase(tb);
                // A tie falls back to component order, so the order is the same on every load. For
                // example, "Mail" and "mail" compare equal ignoring case and are then ordered by
                // package name and then class name.
                return r != 0 ? r : a.componentName.compareTo(b.componentName);
            }
        });
    }

    /**
     * Linear scan under sBgLock. Component and user both have to match, so the same activity in
     * another profile is not found. Returns null when there is no match.
     */
    private AppInfo findApp(ComponentName cn, UserHandleCompat user) {
        synchronized (sBgLock) {
            for (AppInfo app : mBgAllAppsList.data) {
                if (app.componentName.equals(cn) && app.user.equals(user)) {
                    return app;
                }
            }
        }
        return null;
    }

    /**
     * Works on local collections from start to end. It reads screens and item rows, builds one
     * object per row type, files each item by container, fixes bad positions, deletes unusable
     * rows, and then swaps everything into the shared collections in one locked step.
     */
    private void loadWorkspace() {
        Context context = getContext();
        ContentResolver cr = context.getContentResolver();
        InvariantDeviceProfile profile = mApp.getInvariantDeviceProfile();
        UserManagerCompat userManager = UserManagerCompat.getInstance(context);

        ArrayList<Long> screens = new ArrayList<>();
        // Rows come in SCREEN_RANK order, so the list index is the display position.
        try (Cursor c = cr.query(LauncherSettings.WorkspaceScreens.CONTENT_URI, null, null, null,
                LauncherSettings.WorkspaceScreens.SCREEN_RANK)) {
            while (c != null && c.moveToNext()) {
                long id = c.getLong(c.getColumnIndexOrThrow(LauncherSettings.WorkspaceScreens._ID));
                // A screen id met twice is kept once, at its first rank.
                if (!screens.contains(id)) {
                    screens.add(id);
                }
            }
        }

        HashMap<Long, ItemInfo> items = new HashMap<>();
        ArrayList<ItemInfo> workspaceItems = new ArrayList<>();
        HashMap<Long, FolderInfo> folders = new HashMap<>();
        ArrayList<ShortcutInfo> folderChildren = new ArrayList<>();
        // Items without a valid position. It is filled by rearrangement-panel leftovers and by
        // items that failed the occupancy check, and each of them gets the first free desktop
        // cell.
        ArrayList<ItemInfo> needPlacement = new ArrayList<>();
        // Row ids to delete from the database after the pass, because the item could not be built
        // or has no valid home.
        ArrayList<Long> itemsToRemove = new ArrayList<>();

        try (Cursor c = cr.query(LauncherSettings.Favorites.CONTENT_URI, null, null, null,
                LauncherSettings.Favorites._ID)) {
            // A null cursor ends the load before anything is published, so the shared collections
            // keep their previous contents.
            if (c == null) {
                return;
            }
            // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing, so a
            // wrong schema fails the load instead of reading the wrong data.
            final int idIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites._ID);
            final int intentIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.INTENT);
            final int titleIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.TITLE);
            final int containerIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.CONTAINER);
            final int itemTypeIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.ITEM_TYPE);
            final int screenIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.SCREEN);
            final int cellXIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.CELLX);
            final int cellYIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.CELLY);
            final int spanXIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.SPANX);
            final int spanYIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.SPANY);
            final int rankIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.RANK);
            final int appWidgetIdIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.APPWIDGET_ID);
            final int providerIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.APPWIDGET_PROVIDER);
            final int profileIdIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.PROFILE_ID);
            final int iconTypeIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.ICON_TYPE);
            final int iconIndex = c.getColumnIndexOrThrow(LauncherSettings.Favorites.ICON);

            while (c.moveToNext()) {
                long id = c.getLong(idIndex);
                int itemType = c.getInt(itemTypeIndex);
                long container = c.getLong(containerIndex);
                // A row whose stored profile serial matches no current user is deleted, whatever
                // its type.
                UserHandleCompat user = userManager.getUserForSerialNumber(c.getLong(profileIdIndex));
                if (user == null) {
                    itemsToRemove.add(id);
                    continue;
                }
                ItemInfo info;
                switch (itemType) {
                    case LauncherSettings.Favorites.ITEM_TYPE_APPLICATION:
                    case LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT: {
                        Intent intent;
                        try {
                            // A missing or malformed intent string causes the row to be deleted.
                            intent = Intent.parseUri(c.getString(intentIndex), 0);
                        } catch (URISyntaxException | NullPointerException e) {
                            itemsToRemove.add(id);
                            continue;
                        }
                        ComponentName cn = intent.getComponent();
                        ShortcutInfo si;
                        if (itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION) {
                            // Application rows are rebuilt from the current app list, so their
                            // title and icon come from the installed app rather than from the row.
                            // If the app has gone, the row is deleted.
                            AppInfo app = cn != null ? findApp(cn, user) : null;
                            if (app == null) {
                                // The app is gone (or this row names no app).
                                itemsToRemove.add(id);
                                continue;
                            }
                            si = createShortcutForApp(app);
                        } else {
                            // Dynamic icons are used only when the style enables them and the
                            // manager recognises the intent. Otherwise, or if the manager returns
                            // null, a plain ShortcutInfo is used.
                            si = useDynamicIcons()
                                    && DynamicIconManager.getInstance().isDynamicIcon(intent)
                                    ? DynamicIconManager.getInstance().createShortcutInfo(intent)
                                    : null;
                            if (si == null) {
                                si = new ShortcutInfo();
                            }
                            si.intent = intent;
                            si.itemType = itemType;
                            si.user = user;
                            si.title = Utilities.trim(c.getString(titleIndex));
                            si.contentDescription = si.title;
                            Bitmap icon = null;
                            // customIcon becomes true only when a stored bitmap actually decodes.
                            // If a bitmap-type row has no data or undecodable data, it falls back
                            // to the asset cache icon.
                            if (c.getInt(iconTypeIndex) == LauncherSettings.Favorites.ICON_TYPE_BITMAP) {
                                byte[] data = c.getBlob(iconIndex);
                                if (data != null) {
                                    icon = BitmapFactory.decodeByteArray(data, 0, data.length);
                                }
                                si.customIcon = icon != null;
                            }
                            if (icon == null) {
                                icon = mAssetCache.getIcon(intent, user);
                            }
                            si.setIcon(icon);
                        }
                        info = si;
                        break;
                    }
                    case LauncherSettings.Favorites.ITEM_TYPE_FOLDER: {
                        // Folders are registered by id so that children, sorted and attached after
                        // the loop, can find them through their container value.
                        FolderInfo folder = folders.get(id);
                        if (folder == null) {
                            folder = new FolderInfo();
                            folders.put(id, folder);
                        }
                        folder.title = c.getString(titleIndex);
                        info = folder;
                        break;
                    }
                    case LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET:
                    case LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_APPWIDGET: {
                        // A null provider string becomes "null", which has no '/', so
                        // unflattenFromString returns null and the row is deleted.
                        ComponentName provider = ComponentName.unflattenFromString(
                                String.valueOf(c.getString(providerIndex)));
                        if (provider == null) {
                            itemsToRemove.add(id);
                            continue;
                        }
                        LauncherAppWidgetInfo widget =
                                new LauncherAppWidgetInfo(c.getInt(appWidgetIdIndex), provider);
                        // The row's type is kept so that placementOrder can give custom widgets
                        // their cells before platform widgets.
                        widget.itemType = itemType;
                        info = widget;
                        break;
                    }
                    default:
                        itemsToRemove.add(id);
                        continue;
                }
                // These fields are shared by every item type and are read straight from the row.
                // The position may still be corrected by the placement steps below.
                info.id = id;
                info.container = container;
                info.screenId = c.getLong(screenIndex);
                info.cellX = c.getInt(cellXIndex);
                info.cellY = c.getInt(cellYIndex);
                // A stored span below one is read as one, so the occupancy grid always marks at
                // least one cell per item.
                info.spanX = Math.max(1, c.getInt(spanXIndex));
                info.spanY = Math.max(1, c.getInt(spanYIndex));
                info.rank = c.getInt(rankIndex);
                info.user = user;
                items.put(id, info);

                // The desktop and hotseat hold items directly. The rearrangement panel holds items
                // waiting for a cell. Any other container value is taken as a folder id.
                if (container == LauncherSettings.Favorites.CONTAINER_DESKTOP
                        || container == LauncherSettings.Favorites.CONTAINER_HOTSEAT) {
                    workspaceItems.add(info);
                } else if (container == LauncherSettings.Favorites.CONTAINER_ICON_REARRANGEMENT) {
                    // Left in the rearrangement panel by a run that ended in that mode.
                    needPlacement.add(info);
                } else if (info instanceof ShortcutInfo) {
                    // Only shortcuts may live in folders. Whether the folder exists is checked
                    // after the loop.
                    folderChildren.add((ShortcutInfo) info);
                } else {
                    // A folder or widget in an unknown container has nowhere to go, so its row is
                    // deleted and it is dropped from the map.
                    itemsToRemove.add(id);
                    items.remove(id);
                }
            }
        }

        // Folder contents, in rank order.
        Collections.sort(folderChildren, new Comparator<ShortcutInfo>() {
            @Override
            public int compare(ShortcutInfo a, ShortcutInfo b) {
                // All children are sorted by rank before any is added, so each folder receives its
                // contents in rank order whatever their row ids are.
                return Integer.compare(a.rank, b.rank);
            }
        });
        for (ShortcutInfo child : folderChildren) {
            FolderInfo folder = folders.get(child.container);
            // A child whose folder row was not loaded, because it was missing or deleted, is
            // itself deleted.
            if (folder == null) {
                itemsToRemove.add(child.id);
                items.remove(child.id);
                continue;
            }
            folder.add(child);
        }

        // Every desktop item needs a known screen.
        for (ItemInfo info : workspaceItems) {
            // Screens are found from desktop items only. For example, screens [3, 7] with an item
            // on screen 9 become [3, 7, 9], and 9 is stored at rank 2.
            if (info.container == LauncherSettings.Favorites.CONTAINER_DESKTOP
                    && !screens.contains(info.screenId)) {
                screens.add(info.screenId);
                addScreenToDatabase(context, info.screenId, screens.size() - 1);
            }
        }

        // Items out of the grid or on a taken cell go to the first free cell. Widgets claim their
        // cells first (the app's own before others), as they are the hardest to move.
        Collections.sort(workspaceItems, new Comparator<ItemInfo>() {
            @Override
            public int compare(ItemInfo a, ItemInfo b) {
                // Order values are 0 for custom widgets, 1 for app widgets and 2 for everything
                // else. Within a value, the lower id wins, so of two items stored on the same cell
                // the older row keeps it.
                int r = Integer.compare(placementOrder(a), placementOrder(b));
                return r != 0 ? r : Long.compare(a.id, b.id);
            }
        });
        GridOccupancy occupancy = new GridOccupancy(profile);
        for (Iterator<ItemInfo> it = workspaceItems.iterator(); it.hasNext(); ) {
            ItemInfo info = it.next();
            // An item is refused when it lies outside the grid or overlaps a cell already claimed.
            // It leaves the workspace list and joins needPlacement after any rearrangement-panel
            // leftovers.
            if (!occupancy.markIfFree(info)) {
                it.remove();
                needPlacement.add(info);
            }
        }
        for (ItemInfo info : needPlacement) {
            int[] cell = new int[2];
            // The search uses the item's own span and returns -1 when no listed screen has room.
            long screenId = occupancy.findFirstFreeCell(screens, info.spanX, info.spanY, cell);
            if (screenId < 0) {
                // When every screen is full, a new screen is created and stored. The search is
                // then repeated so that cell holds a position on the new, empty screen.
                screenId = newScreenId(screens);
                screens.add(screenId);
                addScreenToDatabase(context, screenId, screens.size() - 1);
                occupancy.findFirstFreeCell(screens, info.spanX, info.spanY, cell);
            }
            // Placed items always end up on the desktop, including those refused from the hotseat.
            info.container = LauncherSettings.Favorites.CONTAINER_DESKTOP;
            info.screenId = screenId;
            info.cellX = cell[0];
            info.cellY = cell[1];
            // The cells are marked before the next item is placed, so two placed items never take
            // the same cell.
            occupancy.markIfFree(info);
            workspaceItems.add(info);
            // Only the position columns are written, and updateItem also refreshes the shared maps
            // for this item.
            updateItemPosition(context, info);
        }

        if (!itemsToRemove.isEmpty()) {
            for (long id : itemsToRemove) {
                // Rows are deleted one at a time by their own URI. Their objects are already out
                // of the local collections published below.
                cr.delete(LauncherSettings.Favorites.getContentUri(id), null, null);
            }
        }

        // All four shared collections are replaced inside one lock, so readers see either the old
        // model or the new one.
        synchronized (sBgLock) {
            sBgItemsIdMap.clear();
            sBgItemsIdMap.putAll(items);
            sBgWorkspaceItems.clear();
            sBgWorkspaceItems.addAll(workspaceItems);
            sBgFolders.clear();
            sBgFolders.putAll(folders);
            sBgWorkspaceScreens.clear();
            sBgWorkspaceScreens.addAll(screens);
        }
    }

    private static int placementOrder(ItemInfo info) {
        switch (info.itemType) {
            case LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_APPWIDGET:
                return 0;
            case LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET:
                return 1;
            default:
                return 2;
        }
    }

    /**
     * The provider allocates the id when it is available. Otherwise the id is one more than the
     * largest known id: [0, 4, 2] gives 5, and an empty list gives 0.
     */
    private static long newScreenId(ArrayList<Long> screens) {
        LauncherProvider provider = LauncherAppState.getLauncherProvider();
        if (provider != null) {
            return provider.generateNewScreenId();
        }
        long max = -1;
        for (long id : screens) {
            max = Math.max(max, id);
        }
        return max + 1;
    }

    /**
     * Dynamic icons only when StyleManager exists and its setting is on.
     */
    private static boolean useDynamicIcons() {
        return StyleManager.getInstance() != null && StyleManager.getInstance().showDynamicIcon();
    }

    private ShortcutInfo createShortcutForApp(AppInfo app) {
        // Uses a dynamic shortcut when the style allows it and the manager knows the app, and a
        // plain copy of the app's data otherwise.
        ShortcutInfo si = useDynamicIcons() && DynamicIconManager.getInstance().isDynamicIcon(app)
                ? DynamicIconManager.getInstance().createShortcutInfo(app) : null;
        if (si == null) {
            si = new ShortcutInfo(app);
        }
        return si;
    }

    /** The components the home screen shows, in folders or not. */
    private HashSet<ComponentName> getComponentsOnWorkspace(UserHandleCompat user) {
        HashSet<ComponentName> result = new HashSet<>();
        synchronized (sBgLock) {
            // sBgItemsIdMap holds folder contents too, so apps inside folders count as shown.
            // Widgets and folders do not count.
            for (ItemInfo info : sBgItemsIdMap.values()) {
                if (info instanceof ShortcutInfo && info.user.equals(user)) {
                    ComponentName cn = info.getTargetComponent();
                    if (cn != null) {
                        result.add(cn);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Without an apps drawer every app must be on the home screen: apps it lacks go to the first
     * free cells.
     */
    private void addMissingAppsToWorkspace() {
        UserHandleCompat user = UserHandleCompat.myUserHandle();
        // Only the launcher's own user is checked, as loadAllApps lists only that user.
        HashSet<ComponentName> shown = getComponentsOnWorkspace(user);
        ArrayList<AppInfo> missing = new ArrayList<>();
        for (AppInfo app : getAllAppsList()) {
            if (app.user.equals(user) && !shown.contains(app.componentName)) {
                missing.add(app);
            }
        }
        addAppsToWorkspace(missing);
    }

    /**
     * Puts each app on the first free home-screen cell (adding a screen when all are full) and
     * stores it. Returns the new items.
     */
    private ArrayList<ItemInfo> addAppsToWorkspace(ArrayList<AppInfo> apps) {
        // An empty list returns early without touching the grid or the database.
        ArrayList<ItemInfo> added = new ArrayList<>();
        if (apps.isEmpty()) {
            return added;
        }
        Context context = getContext();
        ArrayList<Long> screens;
        GridOccupancy occupancy = new GridOccupancy(mApp.getInvariantDeviceProfile());
        synchronized (sBgLock) {
            // The grid is rebuilt from the shared workspace items. Folder contents take no cells,
            // and hotseat items only fill hotseat slots.
            screens = new ArrayList<>(sBgWorkspaceScreens);
            for (ItemInfo info : sBgWorkspaceItems) {
                occupancy.markIfFree(info);
            }
        }
        boolean screensChanged = false;
        for (AppInfo app : apps) {
            ShortcutInfo si = createShortcutForApp(app);
            int[] cell = new int[2];
            // Each app takes a single 1x1 cell.
            long screenId = occupancy.findFirstFreeCell(screens, 1, 1, cell);
            if (screenId < 0) {
                screenId = newScreenId(screens);
                screens.add(screenId);
                addScreenToDatabase(context, screenId, screens.size() - 1);
                screensChanged = true;
                occupancy.findFirstFreeCell(screens, 1, 1, cell);
            }
            si.container = LauncherSettings.Favorites.CONTAINER_DESKTOP;
            si.screenId = screenId;
            si.cellX = cell[0];
            si.cellY = cell[1];
            // The cell is marked so that the next app in the list goes to a later free cell.
            occupancy.markIfFree(si);
            // This also gives the shortcut its id and adds it to sBgItemsIdMap and
            // sBgWorkspaceItems.
            addItemToDatabase(context, si);
            added.add(si);
        }
        // New screens are published once, after all apps are placed, and only when at least one
        // was added.
        if (screensChanged) {
            synchronized (sBgLock) {
                sBgWorkspaceScreens.clear();
                sBgWorkspaceScreens.addAll(screens);
            }
        }
        return added;
    }

    /** The cells taken on each desktop screen and the hotseat. */
    private static class GridOccupancy {
        /**
         * Grid sizes are taken from the profile once; every bounds check below uses these values.
         */
        private final int mColumns;
        private final int mRows;
        private final int mHotseatCount;
        /**
         * One grid per screen, indexed [column][row] and created empty on first use. true marks a
         * taken cell.
         */
        private final HashMap<Long, boolean[][]> mScreens = new HashMap<>();
        /**
         * Hotseat slots already taken, keyed by cellX. The hotseat uses only cellX as its
         * position.
         */
        private final HashSet<Integer> mHotseat = new HashSet<>();

        GridOccupancy(InvariantDeviceProfile profile) {
            mColumns = profile.numColumns;
            mRows = profile.numRows;
            mHotseatCount = profile.numHotseatIcons;
        }

        private boolean[][] screen(long screenId) {
            boolean[][] cells = mScreens.get(screenId);
            if (cells == null) {
                cells = new boolean[mColumns][mRows];
                mScreens.put(screenId, cells);
            }
            return cells;
        }

        /** Marks the item's cells if they are inside the grid and free; false otherwise. */
        boolean markIfFree(ItemInfo info) {
            if (info.container == LauncherSettings.Favorites.CONTAINER_HOTSEAT) {
                // The slot must lie in 0 to mHotseatCount - 1 and be free. With 5 hotseat icons,
                // cellX 5 is refused.
                if (info.cellX < 0 || info.cellX >= mHotseatCount || mHotseat.contains(info.cellX)) {
                    return false;
                }
                mHotseat.add(info.cellX);
                return true;
            }
            if (info.container != LauncherSettings.Favorites.CONTAINER_DESKTOP) {
                // Folder contents and items in other containers take no cell, so they are always
                // accepted.
                return true;
            }
            // The whole span must fit. With 4 columns, cellX 3 and spanX 2 give 5 > 4, so the item
            // is refused.
            if (info.cellX < 0 || info.cellY < 0 || info.cellX + info.spanX > mColumns
                    || info.cellY + info.spanY > mRows) {
                return false;
            }
            boolean[][] cells = screen(info.screenId);
            for (int x = info.cellX; x < info.cellX + info.spanX; x++) {
                for (int y = info.cellY; y < info.cellY + info.spanY; y++) {
                    // Every cell is checked before any is marked, so a refused item leaves the
                    // grid unchanged.
                    if (cells[x][y]) {
                        return false;
                    }
                }
            }
            for (int x = info.cellX; x < info.cellX + info.spanX; x++) {
                for (int y = info.cellY; y < info.cellY + info.spanY; y++) {
                    cells[x][y] = true;
                }
            }
            return true;
        }

        /** The first screen (in order) with a free span, reading row by row; -1 if none. */
        long findFirstFreeCell(ArrayList<Long> screens, int spanX, int spanY, int[] outCell) {
            // Screens are tried in list order, and a screen not yet in the map counts as empty. On
            // a 4x5 grid, a 2x2 span tries x 0 to 2 for each y 0 to 3, top row first.
            for (long screenId : screens) {
                boolean[][] cells = screen(screenId);
                for (int y = 0; y + spanY <= mRows; y++) {
                    for (int x = 0; x + spanX <= mColumns; x++) {
                        if (isFree(cells, x, y, spanX, spanY)) {
                            outCell[0] = x;
                            outCell[1] = y;
                            return screenId;
                        }
                    }
                }
            }
            // The caller's cell array is left untouched when nothing fits.
            return -1;
        }

        private static boolean isFree(boolean[][] cells, int x0, int y0, int spanX, int spanY) {
            for (int x = x0; x < x0 + spanX; x++) {
                for (int y = y0; y < y0 + spanY; y++) {
                    if (cells[x][y]) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    // ---- Binding -------------------------------------------------------------------------------

    private void bindAll() {
        // Copies are taken under the lock and then sorted and handed over without it, so the main
        // thread never holds sBgLock during a bind.
        final ArrayList<Long> screens;
        final ArrayList<ItemInfo> items;
        final ArrayList<AppInfo> apps;
        synchronized (sBgLock) {
            screens = new ArrayList<>(sBgWorkspaceScreens);
            items = new ArrayList<>(sBgWorkspaceItems);
            apps = new ArrayList<>(mBgAllAppsList.data);
        }
        // Screen order first, then hotseat after the desktop, each in reading order.
        Collections.sort(items, new Comparator<ItemInfo>() {
            @Override
            public int compare(ItemInfo a, ItemInfo b) {
                if (a.container != b.container) {
                    // Containers compare in reverse, so desktop (-100) comes before hotseat
                    // (-101).
                    return Long.compare(b.container, a.container);
                }
                // Screen position is the index in the bound screen list, so items follow display
                // order rather than screen id.
                int r = Integer.compare(screens.indexOf(a.screenId), screens.indexOf(b.screenId));
                if (r != 0) {
                    return r;
                }
                r = Integer.compare(a.cellY, b.cellY);
                return r != 0 ? r : Integer.compare(a.cellX, b.cellX);
            }
        });
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The receiver is looked up when the runnable runs, not when it is posted, so an
                // activity replaced in between gets the bind.
                Callbacks callbacks = getCallbacks();
                if (callbacks == null) {
                    return;
                }
                callbacks.startBinding();
                callbacks.bindScreens(screens);
                callbacks.bindItems(items);
                callbacks.finishBindingItems();
                callbacks.bindAllApplications(apps);
            }
        });
    }

    // ---- Package changes (main thread in, worker thread work, main thread out) ----------------

    @Override
    public void onPackageAdded(String packageName, UserHandleCompat user) {
        // Added, changed and newly available packages all go through updatePackage, which works
        // out for itself what was added, updated or removed.
        postUpdatePackages(new String[] {packageName}, user);
    }

    @Override
    public void onPackageChanged(String packageName, UserHandleCompat user) {
        postUpdatePackages(new String[] {packageName}, user);
    }

    @Override
    public void onPackageRemoved(final String packageName, final UserHandleCompat user) {
        getWorker().post(new Runnable() {
            @Override
            public void run() {
                // A removed package loses its apps and its home-screen rows.
                removePackage(packageName, user, true);
            }
        });
    }

    @Override
    public void onPackagesAvailable(String[] packageNames, UserHandleCompat user,
            boolean replacing) {
        postUpdatePackages(packageNames, user);
    }

    @Override
    public void onPackagesUnavailable(final String[] packageNames, final UserHandleCompat user,
            boolean replacing) {
        // Unavailable packages that are being replaced keep their apps and items.
        if (replacing) {
            return;
        }
        getWorker().post(new Runnable() {
            @Override
            public void run() {
                // The items stay stored; they come back when the apps do.
                for (String packageName : packageNames) {
                    // deleteItems is false, so the rows stay and only the app list and the
                    // callbacks change.
                    removePackage(packageName, user, false);
                }
            }
        });
    }

    @Override
    public void onPackagesSuspended(String[] packageNames, UserHandleCompat user) {
    }

    @Override
    public void onPackagesUnsuspended(String[] packageNames, UserHandleCompat user) {
    }

    /** Runs updatePackage for each package on the worker thread. */
    private void postUpdatePackages(final String[] packageNames, final UserHandleCompat user) {
        // All packages are handled in one worker runnable, one after another.
        getWorker().post(new Runnable() {
            @Override
            public void run() {
                for (String packageName : packageNames) {
                    updatePackage(packageName, user);
                }
            }
        });
    }

    /**
     * Brings the package's apps in line with its launchable activities: new ones are added (and
     * put on the home screen), gone ones removed, the rest get fresh labels and icons.
     */
    private void updatePackage(String packageName, UserHandleCompat user) {
        // Nothing is done before the first full app load; that load reads the current activities
        // anyway.
        if (!mAllAppsLoaded) {
            return;
        }
        Context context = getContext();
        // The launcher's own package is never listed, so its changes are ignored.
        if (context.getPackageName().equals(packageName)) {
            return;
        }
        List<LauncherActivityInfoCompat> infos =
                LauncherAppsCompat.getInstance(context).getActivityList(packageName, user);
        // A package with no launchable activity left is treated as removed, and its home-screen
        // items are deleted.
        if (infos.isEmpty()) {
            removePackage(packageName, user, true);
            return;
        }
        // The package's cached icons and widget entries are renewed before any title or icon is
        // read below.
        mAssetCache.updateIconsForPkg(packageName, user);
        mApp.getWidgetCache().removePackage(packageName);
        HashSet<ComponentName> current = new HashSet<>();
        final ArrayList<AppInfo> added = new ArrayList<>();
        final ArrayList<AppInfo> updated = new ArrayList<>();
        for (LauncherActivityInfoCompat info : infos) {
            current.add(info.getComponentName());
            AppInfo existing = findApp(info.getComponentName(), user);
            if (existing == null) {
                added.add(new AppInfo(context, info, user, mAssetCache));
            } else {
                // The existing AppInfo is updated in place, so the object already bound carries
                // the new title and icon.
                mAssetCache.getTitleAndIcon(existing, info, false);
                updated.add(existing);
            }
        }
        final ArrayList<AppInfo> removed = new ArrayList<>();
        synchronized (sBgLock) {
            // Only apps of this package and user whose component is no longer listed are removed.
            for (AppInfo app : mBgAllAppsList.data) {
                if (app.user.equals(user) && packageName.equals(app.getPkgName())
                        && !current.contains(app.componentName)) {
                    removed.add(app);
                }
            }
            mBgAllAppsList.data.removeAll(removed);
            mBgAllAppsList.data.addAll(added);
            // The list is sorted again after adding, so it stays in title order.
            sortApps(mBgAllAppsList.data);
        }
        final HashSet<ComponentName> gone = new HashSet<>();
        if (!removed.isEmpty()) {
            for (AppInfo app : removed) {
                gone.add(app.componentName);
            }
            // Deletes the home-screen shortcuts of the vanished activities from the database and
            // the shared maps. Widgets are left alone.
            removeItemsOfComponents(gone, user);
        }

        // Refresh the home-screen shortcuts of the package (outside the lock: the asset cache
        // takes its own, and reads the items under this one).
        for (ItemInfo info : sBgItemsIdMap) {
            if (info instanceof ShortcutInfo && info.user.equals(user)) {
                ComponentName cn = info.getTargetComponent();
                if (cn != null && packageName.equals(cn.getPackageName())) {
                    ((ShortcutInfo) info).updateIcon(mAssetCache);
                    AppInfo app = findApp(cn, user);
                    // Only application items take the app's title; shortcut items keep their
                    // stored title.
                    if (app != null
                            && info.itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION) {
                        info.title = app.title;
                        info.contentDescription = app.contentDescription;
                    }
                }
            }
        }

        final ArrayList<ItemInfo> newItems = new ArrayList<>();
        if (!added.isEmpty()) {
            // New activities already on the home screen, in folders or not, are not placed a
            // second time.
            HashSet<ComponentName> shown = getComponentsOnWorkspace(user);
            ArrayList<AppInfo> toPlace = new ArrayList<>();
            for (AppInfo app : added) {
                if (!shown.contains(app.componentName)) {
                    toPlace.add(app);
                }
            }
            newItems.addAll(addAppsToWorkspace(toPlace));
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Callbacks callbacks = getCallbacks();
                if (callbacks == null) {
                    return;
                }
                // Each callback is made only when it has something to report.
                if (!added.isEmpty() || !newItems.isEmpty()) {
                    callbacks.bindAppsAdded(added, newItems);
                }
                if (!updated.isEmpty()) {
                    callbacks.bindAppsUpdated(updated);
                }
                if (!gone.isEmpty()) {
                    callbacks.bindComponentsRemoved(gone, user);
                }
            }
        });
    }

    /**
     * Drops the package's apps and, when deleteItems, its home-screen items (from the database
     * too); the callbacks then remove what shows them.
     */
    private void removePackage(final String packageName, final UserHandleCompat user,
            boolean deleteItems) {
        // Every app of the package and user is collected, whatever its component.
        final ArrayList<AppInfo> removed = new ArrayList<>();
        synchronized (sBgLock) {
            for (AppInfo app : mBgAllAppsList.data) {
                if (app.user.equals(user) && packageName.equals(app.getPkgName())) {
                    removed.add(app);
                }
            }
            mBgAllAppsList.data.removeAll(removed);
        }
        // When deleteItems is false, home-screen rows and cached icons are kept, so they can show
        // again when the package returns.
        if (deleteItems) {
            HashSet<String> packages = new HashSet<>();
            packages.add(packageName);
            removeItemsOfPackages(packages, user);
            mAssetCache.removeIconForPackageUpdate(packageName, user);
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Callbacks callbacks = getCallbacks();
                if (callbacks != null) {
                    ArrayList<String> packages = new ArrayList<>();
                    packages.add(packageName);
                    // bindAppsRemoved is called even when the list held no app of the package.
                    callbacks.bindAppsRemoved(packages, user);
                }
            }
        });
    }

    private void removeItemsOfPackages(final HashSet<String> packages, final UserHandleCompat user) {
        removeItems(new ItemInfoFilter() {
            @Override
            public boolean filterItem(ItemInfo parent, ItemInfo info, ComponentName cn) {
                // Widgets match too, through their provider's package, so removing a package
                // deletes its widgets as well.
                return packages.contains(cn.getPackageName()) && user.equals(info.user);
            }
        });
    }

    private void removeItemsOfComponents(final HashSet<ComponentName> components,
            final UserHandleCompat user) {
        removeItems(new ItemInfoFilter() {
            @Override
            public boolean filterItem(ItemInfo parent, ItemInfo info, ComponentName cn) {
                // Widgets are never picked here, even when their provider equals a vanished
                // component.
                return components.contains(cn) && user.equals(info.user)
                        && !(info instanceof LauncherAppWidgetInfo);
            }
        });
    }

    private void removeItems(ItemInfoFilter filter) {
        HashSet<ItemInfo> all;
        synchronized (sBgLock) {
            // Only workspace and hotseat items are taken; folder contents are reached through
            // their folder in filterItemInfos.
            all = new HashSet<>(sBgWorkspaceItems);
        }
        ArrayList<ItemInfo> matches = filterItemInfos(all, filter);
        Context context = getContext();
        for (ItemInfo info : matches) {
            // Deletes the row and drops the item from the shared maps. A folder child also leaves
            // its folder, on the main thread.
            deleteItemFromDatabase(context, info);
            if (info.itemType == LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT) {
                // Only shortcut-type items are reported to the app state, along with their id and
                // user.
                mApp.onShortcutRemoved(info.id, info.user);
            }
        }
    }

    // ---- Icon pack -----------------------------------------------------------------------------

    /**
     * The icon pack changed: the caches load the new pack, every app and home-screen shortcut
     * takes its icon again, and the callbacks show the apps updated.
     */
    public void reloadIcons() {
        getWorker().post(new Runnable() {
            @Override
            public void run() {
                // The new pack is loaded before any icon is read again.
                mAssetCache.changeAssetPack();
                final ArrayList<AppInfo> apps;
                synchronized (sBgLock) {
                    apps = new ArrayList<>(mBgAllAppsList.data);
                }
                for (AppInfo app : apps) {
                    // Apps are updated in place from a copy of the list, so the lock is not held
                    // while icons load.
                    app.updateIcon(mAssetCache);
                }
                for (ItemInfo info : sBgItemsIdMap) {
                    if (info instanceof ShortcutInfo) {
                        ((ShortcutInfo) info).updateIcon(mAssetCache);
                    }
                    // A dynamic item that is also a ShortcutInfo first takes its icon again and
                    // then refreshes its own configuration.
                    if (info instanceof IDynamicShortcut) {
                        // The calendar and weather icons take their look from the new pack.
                        ((IDynamicShortcut) info).refreshConfig();
                        ((IDynamicShortcut) info).updateIconCache();
                    }
                }
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Callbacks callbacks = getCallbacks();
                        if (callbacks != null) {
                            // Only the app list is passed; home-screen items were changed in place
                            // above.
                            callbacks.bindAppsUpdated(apps);
                        }
                    }
                });
            }
        });
    }

    // ---- Static item helpers -------------------------------------------------------------------

    /**
     * The items (and folder contents) that the filter picks; widgets are matched by provider.
     */
    public static ArrayList<ItemInfo> filterItemInfos(HashSet<ItemInfo> infos,
            ItemInfoFilter filter) {
        // A set, so an item picked twice is returned once. The order of the returned list is not
        // defined.
        HashSet<ItemInfo> result = new HashSet<>();
        for (ItemInfo info : infos) {
            if (info instanceof ShortcutInfo) {
                ComponentName cn = info.getTargetComponent();
                if (cn != null && filter.filterItem(null, info, cn)) {
                    result.add(info);
                }
            } else if (info instanceof FolderInfo) {
                FolderInfo folder = (FolderInfo) info;
                // Folder contents are copied before the walk, so a removal posted to the main
                // thread cannot change the list during it.
                for (ShortcutInfo child : new ArrayList<>(folder.contents)) {
                    ComponentName cn = child.getTargetComponent();
                    if (cn != null && filter.filterItem(folder, child, cn)) {
                        result.add(child);
                    }
                }
            } else if (info instanceof LauncherAppWidgetInfo) {
                ComponentName cn = ((LauncherAppWidgetInfo) info).providerName;
                if (cn != null && filter.filterItem(null, info, cn)) {
                    result.add(info);
                }
            }
        }
        return new ArrayList<>(result);
    }

    /** The home-screen items whose icon redraws itself (calendar, weather). */
    public static ArrayList<IDynamicShortcut> getDynamicItems() {
        ArrayList<IDynamicShortcut> result = new ArrayList<>();
        // Goes through the iterator's copy of the map, so the result is a snapshot taken under
        // sBgLock.
        for (ItemInfo info : sBgItemsIdMap) {
            if (info instanceof IDynamicShortcut) {
                result.add((IDynamicShortcut) info);
            }
        }
        return result;
    }

    /**
     * The provider info of a widget: the app's own clock widget, or an installed provider of the
     * user. Null when there is none.
     */
    public static LauncherAppWidgetProviderInfo getProviderInfo(Context context,
            ComponentName provider, UserHandleCompat user) {
        synchronized (sCustomWidgets) {
            // The clock's info is fetched from the live ClockWidget on every call and cached.
            // Later calls then find it even when ClockWidget.getInstance() is null.
            if (CLOCK_WIDGET_PROVIDER.equals(provider) && ClockWidget.getInstance() != null) {
                LauncherAppWidgetProviderInfo info = ClockWidget.getInstance().getProviderInfo();
                sCustomWidgets.put(provider, info);
                return info;
            }
            if (sCustomWidgets.containsKey(provider)) {
                return sCustomWidgets.get(provider);
            }
        }
        for (AppWidgetProviderInfo info : AppWidgetManagerCompat.getInstance(context)
                .getAllProviders()) {
            // A null user, or an info without providerInfo, matches any profile. Otherwise the
            // provider's profile has to equal the user. The first match wins.
            if (info.provider.equals(provider) && (user == null || info.providerInfo == null
                    || user.equals(UserHandleCompat.fromUser(info.getProfile())))) {
                // A new copy is built on every call, with spans worked out for the current grid;
                // it is not cached.
                return LauncherAppWidgetProviderInfo.fromProviderInfo(context, info);
            }
        }
        return null;
    }

    /** The clock widget switched style: its provider info inflates the new layout. */
    public static void updateClockWidgetProviderInfo(int layout) {
        synchronized (sCustomWidgets) {
            LauncherAppWidgetProviderInfo info = sCustomWidgets.get(CLOCK_WIDGET_PROVIDER);
            if (info != null) {
                // Only the cached info changes. Before the clock's info has been fetched once,
                // there is nothing to change.
                info.initialLayout = layout;
            }
        }
    }

    /** Stores a new item under a new id (written into the item). */
    public static void addItemToDatabase(Context context, ItemInfo item) {
        // With the provider in process, the id is allocated first and written into the row.
        // Otherwise the id is read from the inserted row's URI, so a URI ending in /42 gives id
        // 42.
        ContentValues values = new ContentValues();
        item.onAddToDatabase(context, values);
        LauncherProvider provider = LauncherAppState.getLauncherProvider();
        if (provider != null) {
            item.id = provider.generateNewItemId();
            values.put(LauncherSettings.Favorites._ID, item.id);
        }
        Uri uri = context.getContentResolver().insert(LauncherSettings.Favorites.CONTENT_URI,
                values);
        // If the insert returns no URI and there is no provider, the item keeps its previous id.
        if (provider == null && uri != null) {
            item.id = Long.parseLong(uri.getLastPathSegment());
        }
        synchronized (sBgLock) {
            if (item instanceof FolderInfo) {
                // Folders are registered so that later children and deletions can find them by
                // container.
                sBgFolders.put(item.id, (FolderInfo) item);
            }
            updateBgContainer(item);
        }
    }

    /**
     * Places the item in the container at the cell and stores it (a new item gets an id).
     */
    public static void addItemToDatabase(Context context, ItemInfo item, long container,
            long screenId, int cellX, int cellY) {
        item.container = container;
        item.screenId = screenId;
        item.cellX = cellX;
        item.cellY = cellY;
        // NO_ID chooses between insert and update, so calling this with a stored item only
        // rewrites its row.
        if (item.id == ItemInfo.NO_ID) {
            addItemToDatabase(context, item);
        } else {
            updateItemInDatabase(context, item);
        }
    }

    /** Writes all of the item's columns (title, position, ...). */
    public static void updateItemInDatabase(Context context, ItemInfo item) {
        ContentValues values = new ContentValues();
        // Writes every column the item supplies, unlike the position-only path below.
        item.onAddToDatabase(context, values);
        updateItem(context, item, values);
    }

    /** Moves the item to the container and cell and stores the new position. */
    public static void moveItemInDatabase(Context context, ItemInfo item, long container,
            long screenId, int cellX, int cellY) {
        item.container = container;
        item.screenId = screenId;
        item.cellX = cellX;
        item.cellY = cellY;
        updateItemPosition(context, item);
    }

    private static void updateItemPosition(Context context, ItemInfo item) {
        ContentValues values = new ContentValues();
        // Only position columns are written, so the title and icon in the row are left as they
        // were.
        item.writePosition(values);
        updateItem(context, item, values);
    }

    private static void updateItem(Context context, ItemInfo item, ContentValues values) {
        // Every item update stamps the modified time.
        LauncherProviderUtil.addModifiedTime(values);
        context.getContentResolver().update(LauncherSettings.Favorites.getContentUri(item.id),
                values, null, null);
        updateBgContainer(item);
    }

    private static boolean isWorkspaceContainer(long container) {
        return container == LauncherSettings.Favorites.CONTAINER_DESKTOP
                || container == LauncherSettings.Favorites.CONTAINER_HOTSEAT;
    }

    /**
     * Keeps the id map and the workspace list in step with the item's container. Moving into a
     * folder or the rearrangement panel takes the item off the workspace list, and the contains
     * check stops duplicates.
     */
    private static void updateBgContainer(ItemInfo item) {
        synchronized (sBgLock) {
            sBgItemsIdMap.put(item.id, item);
            if (isWorkspaceContainer(item.container)) {
                if (!sBgWorkspaceItems.contains(item)) {
                    sBgWorkspaceItems.add(item);
                }
            } else {
                sBgWorkspaceItems.remove(item);
            }
        }
    }

    /**
     * Moves a shortcut to the container and cell with the span; used by icon rearrangement.
     */
    public static void modifyItemInDatabase(Context context, ShortcutInfo item, long container,
            long screenId, int cellX, int cellY, int spanX, int spanY) {
        item.container = container;
        item.screenId = screenId;
        item.cellX = cellX;
        item.cellY = cellY;
        // The span is stored too, unlike moveItemInDatabase.
        item.spanX = spanX;
        item.spanY = spanY;
        updateItemPosition(context, item);
    }

    /**
     * Moves a shortcut into the icon rearrangement panel, off the workspace and its folder.
     */
    public static void modifyItemToIconRearrangementInDatabase(Context context,
            ShortcutInfo item) {
        item.container = LauncherSettings.Favorites.CONTAINER_ICON_REARRANGEMENT;
        // Screen and cells of -1 mean no position. The next loadWorkspace puts such items on the
        // first free desktop cell.
        item.screenId = -1;
        item.cellX = -1;
        item.cellY = -1;
        updateItemPosition(context, item);
    }

    /** Deletes the item (a folder with its contents). */
    public static void deleteItemFromDatabase(Context context, ItemInfo item) {
        ContentResolver cr = context.getContentResolver();
        // The row is deleted before the maps are changed. The lock is not held during the database
        // call.
        cr.delete(LauncherSettings.Favorites.getContentUri(item.id), null, null);
        synchronized (sBgLock) {
            sBgItemsIdMap.remove(item.id);
            sBgWorkspaceItems.remove(item);
            if (item instanceof FolderInfo) {
                sBgFolders.remove(item.id);
                // Children leave the id map here; their rows are deleted with one statement at the
                // end.
                for (ShortcutInfo child : ((FolderInfo) item).contents) {
                    sBgItemsIdMap.remove(child.id);
                }
            } else if (item instanceof ShortcutInfo) {
                final FolderInfo folder = sBgFolders.get(item.container);
                final ShortcutInfo shortcut = (ShortcutInfo) item;
                // Only a shortcut still listed in its folder is removed from it.
                if (folder != null && folder.contains(shortcut)) {
                    // The folder tells its views, so it changes on the main thread.
                    runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            folder.remove(shortcut);
                        }
                    });
                }
            }
        }
        if (item instanceof FolderInfo) {
            // Rows whose container is the folder's id are its contents, and they are all deleted
            // in one statement.
            cr.delete(LauncherSettings.Favorites.CONTENT_URI,
                    LauncherSettings.Favorites.CONTAINER + "=?",
                    new String[] {Long.toString(item.id)});
        }
    }

    private static void runOnMainThread(Runnable r) {
        // On the main thread the change runs at once, inside the caller's lock; from any other
        // thread it is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    /** Stores the workspace's screens in the given order. */
    public static void updateWorkspaceScreenOrder(Context context, ArrayList<Long> screens) {
        // A copy, so later changes to the caller's list do not reach the shared screens.
        final ArrayList<Long> ordered = new ArrayList<>(screens);
        ContentResolver cr = context.getContentResolver();
        // All screen rows are deleted and rewritten with rank equal to the list index. For
        // example, [7, 3] stores 7 at rank 0 and 3 at rank 1.
        cr.delete(LauncherSettings.WorkspaceScreens.CONTENT_URI, null, null);
        ContentValues[] rows = new ContentValues[ordered.size()];
        for (int i = 0; i < ordered.size(); i++) {
            ContentValues values = new ContentValues();
            values.put(LauncherSettings.WorkspaceScreens._ID, ordered.get(i));
            values.put(LauncherSettings.WorkspaceScreens.SCREEN_RANK, i);
            LauncherProviderUtil.addModifiedTime(values);
            rows[i] = values;
        }
        cr.bulkInsert(LauncherSettings.WorkspaceScreens.CONTENT_URI, rows);
        synchronized (sBgLock) {
            sBgWorkspaceScreens.clear();
            sBgWorkspaceScreens.addAll(ordered);
        }
    }

    private static void addScreenToDatabase(Context context, long screenId, int rank) {
        // Only the row is written. Callers keep their own screen list, and loadWorkspace publishes
        // it afterwards.
        ContentValues values = new ContentValues();
        values.put(LauncherSettings.WorkspaceScreens._ID, screenId);
        values.put(LauncherSettings.WorkspaceScreens.SCREEN_RANK, rank);
        LauncherProviderUtil.addModifiedTime(values);
        context.getContentResolver().insert(LauncherSettings.WorkspaceScreens.CONTENT_URI, values);
    }

    // ---- Quick page table ----------------------------------------------------------------------

    /** The quick page items in id order. */
    public static ArrayList<QuickPageItemInfo> loadQuickPageDb(Context context) {
        ArrayList<QuickPageItemInfo> result = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(LauncherSettings.QuickPage.CONTENT_URI,
                null, null, null, LauncherSettings.QuickPage._ID)) {
            // A null cursor gives an empty list.
            if (c == null) {
                return result;
            }
            final int idIndex = c.getColumnIndexOrThrow(LauncherSettings.QuickPage._ID);
            final int typeIndex = c.getColumnIndexOrThrow(LauncherSettings.QuickPage.TYPE);
            final int sizeIndex = c.getColumnIndexOrThrow(LauncherSettings.QuickPage.SIZE);
            final int widgetIdIndex = c.getColumnIndexOrThrow(LauncherSettings.QuickPage.WIDGET_ID);
            final int componentIndex = c.getColumnIndexOrThrow(LauncherSettings.QuickPage.COMPONENT);
            final int reminderTimeIndex =
                    c.getColumnIndexOrThrow(LauncherSettings.QuickPage.REMINDER_TIME);
            final int reminderIdIndex = c.getColumnIndexOrThrow(LauncherSettings.QuickPage.REMINDER_ID);
            final int contentIndex = c.getColumnIndexOrThrow(LauncherSettings.QuickPage.CONTENT);
            final int modifiedIndex = c.getColumnIndexOrThrow(LauncherSettings.QuickPage.MODIFIED);
            while (c.moveToNext()) {
                QuickPageItemInfo info = new QuickPageItemInfo();
                info.id = c.getInt(idIndex);
                info.type = c.getInt(typeIndex);
                info.size = c.getInt(sizeIndex);
                info.widgetId = c.getInt(widgetIdIndex);
                info.component = c.getString(componentIndex);
                info.reminderTime = c.getLong(reminderTimeIndex);
                info.reminderId = c.getLong(reminderIdIndex);
                info.content = c.getString(contentIndex);
                info.modified = c.getLong(modifiedIndex);
                result.add(info);
            }
        }
        // Sorted again by QuickPageItemInfo's own ordering after the id-ordered query.
        Collections.sort(result);
        return result;
    }

    public static void addQuickPageItem(Context context, int id, int type, int size,
            String content, int widgetId, String component, long reminderTime, long reminderId) {
        ContentValues values = new ContentValues();
        // The caller chooses the id, and the modified time is added to the row.
        values.put(LauncherSettings.QuickPage._ID, id);
        values.put(LauncherSettings.QuickPage.TYPE, type);
        values.put(LauncherSettings.QuickPage.SIZE, size);
        values.put(LauncherSettings.QuickPage.CONTENT, content);
        values.put(LauncherSettings.QuickPage.WIDGET_ID, widgetId);
        values.put(LauncherSettings.QuickPage.COMPONENT, component);
        values.put(LauncherSettings.QuickPage.REMINDER_TIME, reminderTime);
        values.put(LauncherSettings.QuickPage.REMINDER_ID, reminderId);
        LauncherProviderUtil.addModifiedTime(values);
        context.getContentResolver().insert(LauncherSettings.QuickPage.CONTENT_URI, values);
    }

    public static void removeQuickPageItem(Context context, int id) {
        context.getContentResolver().delete(LauncherSettings.QuickPage.getContentUri(id),
                null, null);
    }

    public static void clearQuickPageDb(Context context) {
        // Deletes every quick page row.
        context.getContentResolver().delete(LauncherSettings.QuickPage.CONTENT_URI, null, null);
    }

    /** Gives the item stored under oldId the id newId. */
    public static void updateQuickPageItemId(Context context, int oldId, int newId) {
        ContentValues values = new ContentValues();
        // Rewrites the row's primary key; the row is found by oldId.
        values.put(LauncherSettings.QuickPage._ID, newId);
        updateQuickPageItem(context, oldId, values);
    }

    public static void updateQuickPageItemContent(Context context, int id, String content) {
        ContentValues values = new ContentValues();
        values.put(LauncherSettings.QuickPage.CONTENT, content);
        updateQuickPageItem(context, id, values);
    }

    public static void updateQuickPageItemWidgetId(Context context, int id, int widgetId) {
        ContentValues values = new ContentValues();
        values.put(LauncherSettings.QuickPage.WIDGET_ID, widgetId);
        updateQuickPageItem(context, id, values);
    }

    /** Stores the reminder (time and calendar reminder id) of a note. */
    public static void addNoteReminder(Context context, int id, long reminderTime,
            long reminderId) {
        ContentValues values = new ContentValues();
        values.put(LauncherSettings.QuickPage.REMINDER_TIME, reminderTime);
        values.put(LauncherSettings.QuickPage.REMINDER_ID, reminderId);
        updateQuickPageItem(context, id, values);
    }

    private static void updateQuickPageItem(Context context, int id, ContentValues values) {
        // Every quick page update stamps the modified time and addresses the row by its id URI.
        LauncherProviderUtil.addModifiedTime(values);
        context.getContentResolver().update(LauncherSettings.QuickPage.getContentUri(id), values,
                null, null);
    }
}
