/*
 * Builds a quick-page card that shows the most-launched apps and shortcuts, read from Stats, as a
 * grid of slots in a flow layout. The constructor loads up to ten entries into an adapter. The
 * adapter's list keeps one entry per child view, with null marking an empty slot, and binding a
 * slot posts its view update to the UI thread. Stats callbacks move a launched entry to the front
 * or drop removed ones, and icon-cache callbacks rebuild single entries; each change rebinds slots
 * to child views by matching index. Unless the card was resized or created with a size, its row
 * count follows the number of filled slots.
 */
package net.ixlalor.h2launcher.quickpage;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.ixlalor.h2launcher.AssetCache;
import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.LauncherAppState;
import net.ixlalor.h2launcher.LauncherSettings;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.ShortcutInfo;
import net.ixlalor.h2launcher.Stats;
import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.dynamicicon.DynamicIconManager;
import net.ixlalor.h2launcher.quickpage.view.EmptyView;
import net.ixlalor.h2launcher.util.CursorIconInfo;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.TaskWorker;
import net.ixlalor.h2launcher.widget.OneplusFlowLayout;

public class FrequentAppsGrid extends QuickPageItem implements Stats.StatsChangedCallback
        , DynamicIconManager.UpdateIconCacheCallback {
    private static final String TAG = "FrequentAppsGrid";
    /**
     * Number of slots in the grid; every list built by getFrequentlyLaunchedApps() has exactly
     * this many entries.
     */
    private static final int FREQUENT_APPS_COUNT = 10;

    private Context mContext;
    private Stats mStats;
    private AssetCache mAssetCache;

    /**
     * Height of the card in grid rows; 0 or less at construction means the row count is derived
     * from the filled slots.
     */
    private int mSize;
    /**
     * True once the size is fixed, either passed in as positive or set by a finished resize; while
     * true, the row count is no longer recomputed from the slot count.
     */
    private boolean mIsResized = false;
    private int mContainerSize;
    private int mIconSize;
    private final int mColumnCount;
    private PorterDuffColorFilter mHighlightFilter;

    private FrameLayout mParentView;
    private OneplusFlowLayout mFlowLayout;
    private AppItemAdapter mAdapter;
    private EmptyView mEmptyView;

    public FrequentAppsGrid(Context context, Stats stats, AssetCache cache, SchemeHelper scheme,
                            int size, int id) {
        // The application context is kept so that the card does not hold on to the activity
        // context.
        mContext = context.getApplicationContext();
        mId = id;
        mSize = size;
        mColumnCount = context.getResources().getInteger(R.integer.config_recentAppsColumns);
        mStats = stats;
        // Registers for launch and removal events, so this card must be detached in onRemove() or
        // Stats keeps calling it.
        mStats.setCallback(this);

        mAssetCache = cache;

        mContainerSize = context.getResources().getDimensionPixelSize(R.dimen.frequent_apps_container_size);
        mIconSize = context.getResources().getDimensionPixelSize(R.dimen.frequent_apps_item_size);
        mHighlightFilter = new PorterDuffColorFilter(
                context.getResources().getColor(R.color.quick_page_frequent_app_highlight, null),
                PorterDuff.Mode.SRC_ATOP);

        mParentView = (FrameLayout) View.inflate(context, R.layout.frequent_apps_grid, null);
        mFlowLayout = (OneplusFlowLayout) mParentView.findViewById(R.id.apps_grid);

        // Icon-cache refreshes arrive through updateIconCacheFinish(); the registration is undone
        // in onRemove().
        DynamicIconManager.getInstance().registerUpdateIconCacheCallback(this);

        ArrayList<AppItem> apps = getFrequentlyLaunchedApps();
        mAdapter = new AppItemAdapter(apps);
        // create() adds one child view per list entry, including empty slots. From then on, list
        // index i is bound to flow-layout child i.
        mAdapter.create();

        if (mSize <= 0) {
            // Rounds up to whole rows, for example 7 filled slots in 4 columns gives (7 + 3) / 4 =
            // 2 rows, and no filled slots gives 0.
            mSize = (mAdapter.getValidCount() + mColumnCount - 1) / mColumnCount;
            mIsResized = false;
        } else {
            mIsResized = true;
        }

        mEmptyView = (EmptyView) mParentView.findViewById(R.id.empty_view);
        mEmptyView.setEmptyMessage(R.string.no_frequent_apps_here);
        mEmptyView.setEmptyImage(R.drawable.ic_no_frequent_apps);
    }

    public int getViewType() {
        return LauncherSettings.QuickPage.FREQUENT_APPS;
    }

    public int getIndex() {
        return mId;
    }

    public String getTitle() {
        return mContext.getString(R.string.frequently_used_apps);
    }

    public String getContent() {
        return null;
    }

    public int getSize() {
        return mSize;
    }

    public boolean hasScrollableContent() {
        return false;
    }

    /**
     * Counts only non-null slots, so a list of ten empty placeholders still reports the card as
     * empty.
     */
    public boolean isEmpty() {
        return mAdapter == null || mAdapter.getValidCount() == 0;
    }

    public View getParent() {
        return mParentView;
    }

    public View getView() {
        return mFlowLayout;
    }

    public View getEmptyView() {
        return mEmptyView;
    }

    @Override
    public int getMinHeight() {
        return mFlowLayout.getMinHeight();
    }

    @Override
    public int getMaxHeight() {
        return mFlowLayout.getMaxHeight();
    }

    @Override
    public int getStandardHeight(int cellHeight) {
        return mFlowLayout.getStandardHeight();
    }

    @Override
    public void onItemViewAttached() {
        // Forces the hosting container to the height of mSize rows; skipped while the card is
        // empty or has no rows, so the container keeps its own height then.
        if (mSize > 0 && !isEmpty()) {
            ViewGroup parent = (ViewGroup) mParentView.getParent();
            if (parent != null) {
                ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
                parentParams.height = mFlowLayout.getHeightForSize(mSize);
                parent.requestLayout();
            }
        }
    }

    public void onItemResizeProgress(int deltaY) {
    }

    public void onItemResizeFinished() {
        // Takes the row count the user dragged to and locks it, so later stat changes stop
        // resizing the card.
        mSize = mFlowLayout.getRowCount();
        mIsResized = true;
        notifyItemSizeChanged();
    }

    public void onUiComponentChanged() {
        // Rebuilds all ten slots from the current stats, for example after a theme or icon change,
        // and rebinds every child view.
        ArrayList<AppItem> apps = getFrequentlyLaunchedApps();
        mAdapter.updateList(apps);
        mAdapter.notifyDataSetChanged();
    }

    public void onContainerVisibilityChanged(boolean visible) {
    }

    public void onRemove() {
        // Clearing the callback and the list stops further rebinding; the child views stay in the
        // layout.
        mStats.setCallback(null);
        if (mAdapter != null) {
            mAdapter.clear();
        }
        DynamicIconManager.getInstance().unregisterUpdateIconCacheCallback(this);
    }

    @Override
    public void onStatsAdded(final ComponentName componentName, final String intentStr, final int itemType,
                             final long id, final UserHandleCompat user) {
        // The update is deferred as a runnable, so the grid is reordered when the launcher runs
        // its resume callbacks rather than while it is still launching.
        Runnable r = new Runnable() {
            @Override
            public void run() {

                Logger.d(TAG, "App icon adds to Shelf: %s", componentName);

                updateFrequentlyLaunchedApps(componentName, intentStr, itemType, id, user);

                mAdapter.notifyDataSetChanged();
                notifyItemAdapterChanged();

                // Recomputes the row count after the reorder, since a newly added entry can fill a
                // previously empty slot.
                if (!mIsResized) {
                    mSize = (mAdapter.getValidCount() + mColumnCount - 1) / mColumnCount;
                }
            }
        };

        Launcher launcher = LauncherAppState.getInstance().getLauncher();
        if (launcher != null) {
            launcher.addOnResumeCallback(r);
        } else {
            Logger.w(TAG, "launcher is null. Should not be here.");
        }
    }

    @Override
    public void onStatsRemoved(String packageName, UserHandleCompat user) {
        Logger.d(TAG, "App icon %s removes from Shelf for user %s", packageName, user);

        // Removes every slot of this package for this user and pads the end with empty slots,
        // which keeps the list length equal to the child count.
        removeFrequentlyLaunchedApps(packageName, user);

        mAdapter.notifyDataSetChanged();
        notifyItemAdapterChanged();

        if (!mIsResized) {
            mSize = (mAdapter.getValidCount() + mColumnCount - 1) / mColumnCount;
        }
    }

    @Override
    public void onStatsRemoved(long id, UserHandleCompat user) {
        Logger.d(TAG, "App icon %d removes from Shelf for user %s", id, user);

        removeFrequentlyLaunchedShortcuts(id, user);

        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
        notifyItemAdapterChanged();

        if (!mIsResized && mAdapter != null) {
            mSize = (mAdapter.getValidCount() + mColumnCount - 1) / mColumnCount;
        }
    }

    private void updateFrequentlyLaunchedApps(ComponentName componentName, String intentStr,
                                              int itemType, long id, UserHandleCompat user) {
        if (mAdapter != null) {
            mAdapter.updateItem(componentName, intentStr, itemType, id, user);
        }
    }

    private void removeFrequentlyLaunchedApps(String packageName, UserHandleCompat user) {
        if (mAdapter != null) {
            mAdapter.removeItem(packageName, user);
        }
    }

    private void removeFrequentlyLaunchedShortcuts(long id, UserHandleCompat user) {
        if (mAdapter != null) {
            mAdapter.removeItem(id, user);
        }
    }

    /**
     * Returns exactly FREQUENT_APPS_COUNT entries, with valid items first and nulls after them.
     * For example, 7 stats of which 2 fail validation give 5 items, 3 nulls for the missing stats,
     * then 2 more nulls for the failures.
     */
    private ArrayList<AppItem> getFrequentlyLaunchedApps() {
        ArrayList<AppItem> frequentApps = new ArrayList<>();
        final ArrayList<Stats.Stat> packages = mStats.getMostLaunchedPackages(FREQUENT_APPS_COUNT);
        int invalidCount = 0;
        // Iterates over slots rather than stats, so slots beyond the number of available stats
        // become nulls.
        for (int i = 0; i < FREQUENT_APPS_COUNT; i++) {
            if (i < packages.size()) {
                final Stats.Stat stat = packages.get(i);
                final ComponentName componentName = stat.componentName;
                final String intentStr = stat.intentStr;
                final int itemType = stat.itemType;
                final long id = stat.id;
                AppItem item = new AppItem();
                if (item.createFromPackage(mContext, mAssetCache, mStats, componentName, intentStr,
                        itemType, id, stat.user, this)) {
                    frequentApps.add(item);
                } else {
                    Logger.w(TAG, "Component Name %s skipped.", componentName);
                    invalidCount++;
                }
            } else {
                frequentApps.add(null);
            }
        }

        // Each skipped stat still takes up a slot, as a trailing null, so the list length never
        // drops below the slot count.
        for (int i = 0; i < invalidCount; i++) {
            frequentApps.add(null);
        }

        return frequentApps;
    }

    /**
     * Builds a fresh item for the entry matching both component and user, but only if that entry
     * is still among the top stats. It returns null when the entry is absent or fails validation.
     */
    private AppItem getFrequentlyLaunchedApps(ComponentName componentNameToUpdate, UserHandleCompat user) {
        final ArrayList<Stats.Stat> packages = mStats.getMostLaunchedPackages(FREQUENT_APPS_COUNT);
        for (int i = 0; i < FREQUENT_APPS_COUNT; i++) {
            if (i < packages.size()) {
                final Stats.Stat stat = packages.get(i);
                final ComponentName componentName = stat.componentName;
                final String intentStr = stat.intentStr;
                final int itemType = stat.itemType;
                final long id = stat.id;
                if (componentName.equals(componentNameToUpdate) && stat.user.equals(user)) {
                    final AppItem item = new AppItem();
                    if (item.createFromPackage(mContext, mAssetCache, mStats, componentName,
                            intentStr, itemType, id, user, this)) {
                        return item;
                    } else {
                        Logger.w(TAG, "create dynamic icon failed.");
                        return null;
                    }
                }
            }

        }
        return null;
    }

    /**
     * Binding runs on the UI thread through TaskWorker, so callers on any thread can rebind, and
     * the view changes after this method returns.
     */
    private void bindItemView(View convertView, AppItem item) {
        final ViewHolder viewHolder = (ViewHolder) convertView.getTag();
        TaskWorker.get().postUI(new Runnable() {
            @Override
            public void run() {
                // A slot shows content only when it has an item, the package is still valid and
                // the icon has finished loading. Otherwise it is blanked, disabled and made
                // untouchable.
                if (item != null
                        && Utilities.isPackageValid(mContext, item.packageName)
                        && null != item.shortcutInfo && item.shortcutInfo.isIconReady) {
                    // An item type of -1 is set by ShortcutLoaderTask when the shortcut's row is
                    // missing; such a slot keeps its old content and only logs.
                    if (item.shortcutInfo.itemType != -1) {
                        BitmapDrawable bd = new BitmapDrawable(
                                mContext.getResources(), item.shortcutInfo.getIcon(mAssetCache));
                        // Explicit bounds are required because setCompoundDrawables, unlike its
                        // intrinsic-bounds variant, draws nothing for a drawable without bounds.
                        bd.setBounds(0, 0, mIconSize, mIconSize);
                        viewHolder.name.setCompoundDrawables(null, bd, null, null);
                        viewHolder.name.setText(item.shortcutInfo.title.toString());
                        viewHolder.name.setEnabled(true);
                    } else {
                        Logger.w(TAG, "item type in shortcutInfo is not correct.");
                    }

                    convertView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // The launch fires on finger-up only. Returning false leaves the event
                            // unconsumed, so the view's own press handling still runs.
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_UP:
                                    if (item.intent != null) {
                                        try {
                                            startActivity(convertView, item.intent, item.id,
                                                    item.itemType, item.user);
                                        } catch (ActivityNotFoundException | SecurityException e) {
                                            Toast.makeText(mContext, R.string.activity_not_available,
                                                    Toast.LENGTH_SHORT).show();
                                            // A failed launch shows a short toast and consumes the
                                            // event.
                                            return true;
                                        }
                                    }
                                    break;
                            }
                            return false;
                        }
                    });
                } else {
                    viewHolder.name.setText("");
                    viewHolder.name.setCompoundDrawables(null, null, null, null);
                    viewHolder.name.setEnabled(false);
                    convertView.setOnTouchListener(null);
                }
            }
        });

    }

    private void startActivity(View v, Intent intent, long id, int itemType, UserHandleCompat user) {
        Launcher launcher = LauncherAppState.getInstance().getLauncher();
        if (launcher != null) {
            // The launch is recorded in Stats after it is started through the launcher; without a
            // launcher, neither happens.
            launcher.startActivitySafely(v, intent, null);
            mStats.recordLaunch(v, intent, null, id, itemType, user);
        } else {
            Logger.w(TAG, "launcher is null. Should not be here.");
        }
    }

    @Override
    public void updateIconCacheFinish(ComponentName componentName, UserHandleCompat user) {
        // Invoked when the dynamic icon cache has refreshed an icon; only the first slot matching
        // component and user is rebuilt.
        if (mAdapter != null) {
            mAdapter.updateIconUI(componentName, user);
        }
    }

    /**
     * Called once a shortcut finishes loading. It rebinds every slot with the same component
     * so the now-ready icon is shown.
     */
    private void updateShortcutIconFinish(ComponentName componentName) {
        if (componentName != null) {
            for (int i = 0; i < mAdapter.mListAppItem.size(); i++) {
                AppItem item = mAdapter.mListAppItem.get(i);
                if (null != item && componentName.equals(item.componentName)) {
                    mAdapter.mListAppItem.set(i, item);
                    mAdapter.getViewForItem(mFlowLayout.getChildAt(i), item);
                }
            }
        }
    }

    /**
     * Wrapper class to contain the attributes and metadata for a frequently launched app
     */
    private static class AppItem {
        /**
         * Back-reference used by ShortcutLoaderTask to report a deleted shortcut or a finished
         * icon load to the grid that created this item.
         */
        private FrequentAppsGrid grid;

        protected ComponentName componentName;
        protected String packageName;
        protected Intent intent;
        protected int itemType;
        protected long id;
        protected ShelfShortcutInfo shortcutInfo;
        protected UserHandleCompat user;

        AppItem() {
        }

        /**
         * Returns false when the intent string cannot be parsed or the package is not both
         * installed and enabled. In that case none of the item's fields except the grid reference
         * and a parsed intent are set, and the caller drops the item.
         */
        boolean createFromPackage(Context context, AssetCache assetCache, Stats stats,
                                  ComponentName componentName, String intentStr,
                                  int itemType, long id, UserHandleCompat user, FrequentAppsGrid grid) {
            this.grid = grid;
            boolean valid = true;
            String packageName = componentName.getPackageName();
            try {
                intent = Intent.parseUri(intentStr, 0);

                // When the stored intent names a component, Stats resolves the component and
                // package from the intent string, and these replace the values passed in.
                if (intent.getComponent() != null) {
                    componentName = stats.getComponentFromIntentString(intentStr);
                    packageName = componentName.getPackageName();
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }

            valid = valid && intent != null &&
                    Utilities.isPackageInstalled(context, packageName) &&
                    Utilities.isPackageEnabled(context, packageName);
            if (valid) {
                // Rewrites the intent into a main/launcher start with new-task and reset-if-needed
                // flags. Clearing the package leaves the explicit component to select the target.
                intent.setComponent(componentName);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setPackage(null);

                ShelfShortcutInfo shortcutInfo;
                // A shortcut's title and icon are loaded from the favorites table in the
                // background and its isIconReady flag stays false until then; an application's
                // title and icon come synchronously from the asset cache.
                if (itemType == LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT) {
                    shortcutInfo = new ShelfShortcutInfo();
                    shortcutInfo.itemType = LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT;
                    // The serial executor runs these loads one at a time in submission order.
                    new ShortcutLoaderTask(context, assetCache, id, shortcutInfo, user)
                            .executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
                } else {
                    shortcutInfo = new ShelfShortcutInfo();
                    shortcutInfo.itemType = LauncherSettings.Favorites.ITEM_TYPE_APPLICATION;
                    assetCache.getTitleAndIcon(shortcutInfo, intent, user, false, true);
                    shortcutInfo.isIconReady = true;
                }

                this.id = id;
                this.itemType = itemType;
                this.shortcutInfo = shortcutInfo;
                this.packageName = packageName;
                this.componentName = componentName;
                this.user = user;
            }

            return valid;
        }

        /**
         * Inner, not static, so it reads the enclosing item's intent, componentName and grid
         * fields.
         */
        private class ShortcutLoaderTask extends AsyncTask<Void, Void, Cursor> {
            private Context context;
            private AssetCache cache;
            private long id;
            private ShelfShortcutInfo info;
            private UserHandleCompat user;

            ShortcutLoaderTask(Context context, AssetCache assetCache, long id, ShelfShortcutInfo info, UserHandleCompat user) {
                this.context = context;
                this.cache = assetCache;
                this.id = id;
                this.info = info;
                this.user = user;
            }

            @Override
            protected Cursor doInBackground(Void... voids) {
                ContentResolver cr = context.getContentResolver();
                // Looks up the favorites row whose _id equals the shortcut id; the
                // try-with-resources block closes the cursor when it exits.
                try (Cursor c = cr.query(LauncherSettings.Favorites.CONTENT_URI, null,
                        "_id=?", new String[] {Long.toString(id)}, null)) {
                    if (c == null) {
                        Logger.w(TAG, "cannot query the shortcut with id: %d", id);
                        return null;
                    }
                    while (c.moveToNext()) {
                        final int titleIndex = c.getColumnIndexOrThrow("title");
                        final int iconTypeIndex = c.getColumnIndexOrThrow("iconType");
                        int iconType = c.getInt(iconTypeIndex);
                        final CursorIconInfo iconInfo = new CursorIconInfo(c);

                        // Resource and bitmap icons are decoded from the row together with its
                        // title. Any other icon type falls back to the asset cache, using the
                        // item's intent.
                        switch (iconType) {
                            case LauncherSettings.Favorites.ICON_TYPE_RESOURCE:
                            case LauncherSettings.Favorites.ICON_TYPE_BITMAP:
                                info.user = user;
                                info.itemType = LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT;
                                info.title = Utilities.trim(c.getString(titleIndex));
                                Bitmap icon = iconInfo.loadIcon(c, info, context);
                                info.setIcon(icon);
                                info.isIconReady = true;
                                break;
                            default:
                                cache.getTitleAndIcon(info, intent, user, false, true);
                                info.isIconReady = true;
                                break;
                        }

                    }
                    // The cursor is closed on return; only its row count is read afterwards.
                    return c;
                }
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                // A null cursor means the query itself failed, so the item is left with its icon
                // not ready and its slot stays blank.
                if (cursor == null) {
                    return;
                }
                // Zero rows means the favorites row for this id is gone.
                if (cursor.getCount() == 0) {
                    info.itemType = -1;

                    // The shortcut has been deleted, so drop it from the grid.
                    Logger.w(TAG, "shortcut does not exist now." + id);
                    grid.onStatsRemoved(id, user);
                } else {
                    // The row exists, so every slot with this component is rebound to show the
                    // loaded icon.
                    grid.updateShortcutIconFinish(componentName);
                }
            }
        }
    }

    /**
     * View holder caching the name view of a grid item view.
     */
    private static class ViewHolder {
        TextView name;
    }

    private static class ShelfShortcutInfo extends ShortcutInfo {
        /**
         * Set only after the title and icon are loaded; bindItemView shows nothing for an item
         * until this is true.
         */
        boolean isIconReady = false;
    }

    /**
     * Wrapper class that allows dynamic changes to our frequently launched apps data set, handling
     * listing, caching, and reordering of its items.
     */
    private class AppItemAdapter {
        /**
         * One entry per child view of the flow layout, with null for an empty slot. Every method
         * that changes it keeps its length, except clear().
         */
        private ArrayList<AppItem> mListAppItem;

        AppItemAdapter(ArrayList<AppItem> list) {
            this.mListAppItem = list;
        }

        /**
         * Replaces the contents in place rather than swapping the list, so indices still map onto
         * the existing child views. A null list is ignored.
         */
        synchronized void updateList(List<AppItem> list) {
            if (list != null) {
                clear();
                mListAppItem.addAll(list);
                notifyDataSetChanged();
            }
        }

        /**
         * Does nothing when the refreshed entry is no longer among the top stats or cannot be
         * built; otherwise only the first matching slot is replaced and rebound.
         */
        synchronized void updateIconUI(ComponentName componentName, UserHandleCompat user){
            if(componentName != null){
                AppItem item = getFrequentlyLaunchedApps(componentName, user);
                if(null == item){
                    return;
                }
                for (int i = 0; i < mListAppItem.size(); i++) {
                    AppItem old = mListAppItem.get(i);
                    if ((null != old) && componentName.equals(old.componentName)
                            && old.user.equals(user)) {
                        mListAppItem.set(i, item);
                        getViewForItem(mFlowLayout.getChildAt(i), item);
                        return;
                    }
                }
            }
        }

        /**
         * Rebinds slot i to child i. This relies on the list and the layout having the same
         * length, which create() set up and the update methods preserve.
         */
        public void notifyDataSetChanged() {
            for (int i = 0; i < mListAppItem.size(); i++) {
                AppItem item = mListAppItem.get(i);
                getViewForItem(mFlowLayout.getChildAt(i), item);
            }

            if (!mIsResized) {
                mSize = (mAdapter.getValidCount() + mColumnCount - 1) / mColumnCount;
            }
        }

        /**
         * Called once from the constructor; calling it again would append a second set of child
         * views.
         */
        private void create() {
            for (int i = 0; i < mListAppItem.size(); i++) {
                AppItem item = mListAppItem.get(i);
                mFlowLayout.addView(getViewForItem(null, item), i);
            }
        }

        private void clear() {
            if (mListAppItem != null && mListAppItem.size() > 0) {
                mListAppItem.clear();
            }
        }

        int getValidCount() {
            int count = 0;
            for (AppItem item : mListAppItem) {
                if (item != null) {
                    count++;
                }
            }
            return count;
        }

        /**
         * Reuses the given view if there is one. Otherwise it inflates a new item view and caches
         * its name TextView in a ViewHolder tag, which bindItemView reads back.
         */
        View getViewForItem(View convertView, AppItem item) {

            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.frequent_apps_grid_item, null);

                final ViewHolder holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            }
            bindItemView(convertView, item);

            return convertView;
        }

        /**
         * Removes every matching slot, then appends the same number of nulls. For example,
         * removing one entry from ten shifts the later entries forward and leaves ten slots with
         * one more null at the end.
         */
        private synchronized void removeItem(String packageName, UserHandleCompat user) {
            int removedCount = 0;
            Iterator<AppItem> it = mListAppItem.iterator();
            while (it.hasNext()) {
                AppItem item = it.next();
                if ((item != null)
                        && item.packageName.equals(packageName)
                        && item.user.equals(user)) {
                    it.remove();
                    removedCount++;
                }
            }
            if (removedCount != 0) {
                for (int i = 0; i < removedCount; i++) {
                    mListAppItem.add(null);
                }
            }
        }

        /**
         * Same padding rule as the package variant, but matches on shortcut id and user.
         */
        private synchronized void removeItem(long id, UserHandleCompat user) {
            int removedCount = 0;
            Iterator<AppItem> it = mListAppItem.iterator();
            while (it.hasNext()) {
                AppItem item = it.next();
                if ((item != null)
                        && (id == item.id)
                        && item.user.equals(user)) {
                    it.remove();
                    removedCount++;
                }
            }
            if (removedCount != 0) {
                for (int i = 0; i < removedCount; i++) {
                    mListAppItem.add(null);
                }
            }
        }

        private synchronized void updateItem(ComponentName componentName, String intentStr,
                                             int itemType, long id, UserHandleCompat user) {

            if (mListAppItem == null) {
                return;
            }

            int size = mListAppItem.size();
            if (size == 0) {
                return;
            }
            boolean alreadyExists = false;
            // Applications are matched by component and shortcuts by id, both for the same user.
            for (int i = 0; i < size; i++) {
                AppItem item = mListAppItem.get(i);
                if ((item != null)
                        && item.user.equals(user)
                        && ((itemType == LauncherSettings.Favorites.ITEM_TYPE_APPLICATION
                            && item.componentName.equals(componentName))
                            || (itemType == LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT
                            && item.id == id))) {

                    // An entry already in the first slot needs no move.
                    if (i == 0) {
                        return;
                    }

                    // Moves the launched entry to the front. For example, an entry at index 3 goes
                    // to index 0 and the entries at indices 0 to 2 shift to 1 to 3; the list
                    // length does not change.
                    mListAppItem.remove(item);
                    mListAppItem.add(0, item);
                    alreadyExists = true;
                    break;
                }
            }
            // A new valid entry pushes out the last slot, whether that slot is empty or filled,
            // and takes the first slot, keeping the length at the slot count. An entry that fails
            // validation leaves the list unchanged.
            if (!alreadyExists) {
                AppItem newItem = new AppItem();
                if (newItem.createFromPackage(mContext, mAssetCache, mStats, componentName,
                        intentStr, itemType, id, user, FrequentAppsGrid.this)) {
                    AppItem oldItem = mListAppItem.get(size - 1);
                    mListAppItem.remove(oldItem);
                    mListAppItem.add(0, newItem);
                }
            }
        }
    }
}
