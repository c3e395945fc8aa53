/*
 * Runs a launcher quick page: a drawer holding a scrollable list of cards (app grids, contact
 * grids, notes and app widgets), backed by a DataProvider and shown through an adapter wrapped by
 * a drag-drop manager. Once createQuickPage runs, the widget picker exists, the views and provider
 * are inflated and wired, external widgets are synced in the background, and changes to the
 * external-widget table are observed. Long press, drag, release and dimmer taps move the list into
 * and out of an edit mode, tracked by mQuickPageAdapter, mDragging and mEditingHolder;
 * leaveQuickPageEditMode resets that state. The first and last list positions are fixed entries
 * that long press and the edit-mode loops skip. Package events, permission results and
 * external-widget rows feed back into the provider and picker, often through runnables on
 * mHandler, which onPause clears.
 */
package net.ixlalor.h2launcher.quickpage;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.UserHandle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import com.ixlalor.lib.widget.recyclerview.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.ixlalor.h2launcher.AssetCache;
import net.ixlalor.h2launcher.LauncherAppState;
import net.ixlalor.h2launcher.LauncherAppWidgetHost;
import net.ixlalor.h2launcher.LauncherModel;
import net.ixlalor.h2launcher.LauncherSettings;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.Stats;
import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.compat.AppWidgetManagerCompat;
import net.ixlalor.h2launcher.compat.LauncherAppsCompat;
import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.launcherProviderHelper.LauncherProviderUtil;
import net.ixlalor.h2launcher.quickpage.view.DimmerBackground;
import net.ixlalor.h2launcher.quickpage.view.FloatingActionMenu;
import net.ixlalor.h2launcher.quickpage.view.NpaLinearLayoutManager;
import net.ixlalor.h2launcher.quickpage.view.RecyclerViewWrapper;
import net.ixlalor.h2launcher.quickpage.view.WelcomePanel;
import net.ixlalor.h2launcher.quickpage.view.advrecyclerview.animator.GeneralItemAnimator;
import net.ixlalor.h2launcher.quickpage.view.advrecyclerview.animator.SwipeDismissItemAnimator;
import net.ixlalor.h2launcher.quickpage.view.advrecyclerview.draggable.RecyclerViewDragDropManager;
import net.ixlalor.h2launcher.quickpage.view.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import net.ixlalor.h2launcher.quickpage.view.advrecyclerview.utils.WrapperAdapterUtils;
import net.ixlalor.h2launcher.quickpage.view.util.AbstractDataProvider;
import net.ixlalor.h2launcher.quickpage.widget.WidgetPanel;
import net.ixlalor.h2launcher.quickpage.widget.WidgetPicker;
import net.ixlalor.h2launcher.util.AnalyticHelper;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.PermissionUtils;
import net.ixlalor.h2launcher.util.TaskWorker;

public abstract class QuickPageBaseActivity extends Activity
        implements LauncherAppsCompat.OnAppsChangedCallbackCompat, QuickPageItem.ActivityCallback {

    private final static String TAG = QuickPageBaseActivity.class.getSimpleName();

    /**
     * Request code for runtime permission prompts; onRequestPermissionsResult acts on this code
     * and ignores any other.
     */
    public static final int PERMISSIONS_REQUEST = 200;
    /**
     * Last known READ_CONTACTS grant state. It is static, so every instance in the process shares
     * it; onResume compares the current grant against it and refreshes the provider only when the
     * two differ.
     */
    private static boolean sHasContactsPermission = false;

    /**
     * Request code used when starting a widget's configure activity; onActivityResult removes the
     * newly added widget when this request returns anything other than RESULT_OK.
     */
    private static final int REQUEST_CREATE_QUICK_PANEL_WIDGET = 21;
    /**
     * File name of the header image, kept in the app's external files directory by getHeaderFile.
     */
    private static final String HEADER_IMAGE = "header_image.jpg";
    /**
     * Delay in milliseconds before the list is redrawn after a widget configuration that did not
     * return RESULT_OK.
     */
    private static final int REFRESH_DELAY = 700;

    private DrawerLayout mQuickPage;
    private RecyclerViewWrapper mRecyclerView;
    private NpaLinearLayoutManager mLayoutManager;
    private DimmerBackground mDimmerBackground;
    private FloatingActionMenu mFloatingActionMenu;

    /**
     * Handler whose callbacks are cleared on drag start, on release of a long press and when edit
     * mode ends; it is separate from mHandler, so clearing it leaves dialogs and delayed refreshes
     * alone.
     */
    private Handler mResizeHandler = new Handler();
    /**
     * True from the first drag progress event until the drag finishes, the release clears it or
     * edit mode is left; a long press is ignored while it is set.
     */
    private boolean mDragging;
    /**
     * Holder of the long-pressed item; isResizingQuickPageItem reads its resize flag and
     * leaveQuickPageEditMode clears it.
     */
    private QuickPageAdapter.ViewHolder mEditingHolder;

    /**
     * Adapter produced by the drag-drop manager around mQuickPageAdapter; this wrapper, not the
     * inner adapter, is set on the RecyclerView and refreshed by invalidateList.
     */
    private RecyclerView.Adapter mWrappedAdapter;
    private RecyclerViewDragDropManager mRecyclerViewDragDropManager;
    private RecyclerViewTouchActionGuardManager mRecyclerViewTouchActionGuardManager;
    private QuickPageAdapter mQuickPageAdapter;

    private DataProvider mProvider;
    private SchemeHelper mSchemeHelper;

    private WidgetPicker mWidgetPicker;
    /**
     * Set at the end of inflate and cleared in onDestroy; many entry points check it because the
     * views and provider exist only after inflate.
     */
    private boolean mInflated;
    /**
     * Whether the quick page is currently shown; onQuickPageShow sets it and onQuickPageHide
     * clears it, so the show and hide side effects fire once per transition.
     */
    private boolean mIsVisible;
    private WelcomePanel mWelcomePanel;

    private View mNavigationBarBackground;
    private View mStatusBackground;
    /**
     * Status bar height in pixels; the header's bottom edge is compared with it to decide whether
     * the status overlay shows.
     */
    private int mStatusBarHeight;
    /**
     * Last overlay state, kept so the fade animation starts only when the state changes.
     */
    private boolean mShowStatusBarOverlay;
    private float mCurrentDisplayProgress;
    /**
     * Handler for posted dialogs and delayed list refreshes; onPause removes everything still
     * pending on it.
     */
    private Handler mHandler = new Handler();
    /**
     * Created in onCreate, registered in createQuickPage and unregistered in onDestroy.
     */
    private QuickPageContentObserver mQuickPageContentObserver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The scheme helper must exist before inflate, which reads the background colour from the
        // current scheme, and before the provider and adapter, which receive it.
        mSchemeHelper = new SchemeHelper(getResources());
        mQuickPageContentObserver = new QuickPageContentObserver();
    }

    /**
     * Builds the page in order: the widget picker, then the inflated views with provider and
     * adapter, then a background sync of external widgets, then the observer registration. The
     * observer goes last because its change handling reads mProvider, which only exists after
     * inflate.
     */
    protected void createQuickPage() {
        mWidgetPicker = new WidgetPicker(this, AppWidgetManagerCompat.getInstance(getApplicationContext()));
        mWidgetPicker.create();
        inflate();

        TaskWorker.get().post(new Runnable() {
            @Override
            public void run() {
                ExternalWidgetProvider.syncWithLauncherProvider(LauncherAppState.getInstance().getLauncher());
            }
        });

        // Passing true also delivers changes for URIs below the external-widget table URI.
        getContentResolver().registerContentObserver(LauncherSettings.ExternalWidget.CONTENT_URI,
                true, mQuickPageContentObserver);
    }

    /**
     * Handles one pending external-widget request: reads a row from the external-widget table,
     * rejects invalid rows, adds or removes the matching widget panel, then deletes the row. From
     * the observer it runs on TaskWorker's post queue; the list changes themselves are handed to
     * postUI.
     */
    protected void updateExternalWidget() {
        ContentResolver contentResolver = getContentResolver();
        Cursor cursor = contentResolver.query(LauncherSettings.ExternalWidget.CONTENT_URI, null, null, null, null);

        if (LauncherProviderUtil.isCursorDataAvailable(cursor)) {
            assert cursor != null;

            // Columns are looked up by name; the values below come from whichever row the cursor
            // sits on after the availability check.
            final int idIndex = cursor.getColumnIndex("_id");
            final int operationTypeIndex = cursor.getColumnIndex("operationType");
            final int widgetIdIndex = cursor.getColumnIndex("widgetId");
            final int contentIndex = cursor.getColumnIndex("CONTENT");
            final int componentIndex = cursor.getColumnIndex("component");

            final int id = cursor.getInt(idIndex);
            final int operationType = cursor.getInt(operationTypeIndex);
            final int widgetId = cursor.getInt(widgetIdIndex);
            // Null content and component become empty strings, so the checks below see empty text
            // rather than null.
            final String content = cursor.isNull(contentIndex) ? "" : cursor.getString(contentIndex);
            final String component = cursor.isNull(componentIndex) ? "" : cursor.getString(componentIndex);

            // The cursor is closed before any list work; every value needed later has been copied
            // into the finals above.
            cursor.close();

            // A negative widget id, or a component string that does not parse into a
            // ComponentName, makes the row invalid; it is deleted at once and nothing else
            // happens.
            if (widgetId < 0 || ComponentName.unflattenFromString(component) == null) {
                Logger.e(TAG, "ignored invalid widget data, id: %d, component: %s", widgetId, component);
                int result = contentResolver.delete(LauncherSettings.ExternalWidget.CONTENT_URI, "_id = ?", new String[]{String.valueOf(id)});
                if (result > 0) {
                    Logger.d(TAG, "the temporarily data has been removed: " + widgetId);
                } else {
                    Logger.w(TAG, "caution! the temporarily data was not cleaned: " + widgetId);
                }
                return;
            }

            switch (operationType) {
                // add
                case LauncherSettings.ExternalWidget.TYPE_ADD:
                    Logger.d(TAG, "add external widget with widgetId: " + widgetId);
                    final WidgetPanel widget = (WidgetPanel) mProvider.createWidgetPanel(mProvider.getCount() - 2, widgetId,
                            component, -1);
                    // Only a valid panel is added; an invalid one is logged and the request row is
                    // still deleted after the switch, so the request is dropped.
                    if (widget.isValid()) {
                        widget.setCallback(QuickPageBaseActivity.this);
                        // Marks the panel as externally added; the remove branch matches on this
                        // same content value when the request row carries content.
                        widget.setContent("EXTERNAL");

                        // Adding, redrawing and scrolling touch the adapter and the RecyclerView,
                        // so they go through postUI.
                        TaskWorker.get().postUI(new Runnable() {
                            @Override
                            public void run() {
                                mProvider.addItem(widget);
                                invalidateList();
                                // Scrolling to the wrapped adapter's item count, one past the last
                                // index, brings the list to its end.
                                mRecyclerView.smoothScrollToPosition(mWrappedAdapter.getItemCount());
                                // Posted to the RecyclerView so the configure activity starts
                                // after the pending list update; it opens only when the provider
                                // info declares a configure activity, and its result returns to
                                // onActivityResult under REQUEST_CREATE_QUICK_PANEL_WIDGET.
                                mRecyclerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (widget.getWidgetInfo() != null && widget.getWidgetInfo().configure != null) {
                                            LauncherAppState.getInstance().getAppWidgetHost().
                                                    startAppWidgetConfigureActivityForResult(QuickPageBaseActivity.this, widgetId, 0, REQUEST_CREATE_QUICK_PANEL_WIDGET, null);
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        Logger.e(TAG, "the app widget is invalid, widget id: %d", widgetId);
                    }
                    break;
                // remove
                case LauncherSettings.ExternalWidget.TYPE_REMOVE:
                    Logger.d(TAG, "remove external widget with widgetId: " + widgetId);
                    // An external AppWidget may also be visible on the desktop,
                    // so it is identified by widget id + component.
                    String selection = "widgetId = ? AND component = ? AND type = ?";
                    String[] selectionArgs;
                    // Additional judgment, for getting more suitable item
                    if (content.isEmpty()) {
                        // Without content, rows match on widget id, component and type value 2
                        // only.
                        selectionArgs = new String[]{String.valueOf(widgetId), component, String.valueOf(2)};
                    } else {
                        // With content present, the match is narrowed to rows whose content is the
                        // EXTERNAL marker set by the add branch.
                        selection += " AND content = ?";
                        selectionArgs = new String[]{String.valueOf(widgetId), component, String.valueOf(2), "EXTERNAL"};
                    }

                    Cursor c = null;
                    try {
                        // Queries the quick page table, not the external-widget table, to find the
                        // stored row for this widget.
                        c = contentResolver.query(LauncherSettings.QuickPage.CONTENT_URI, null, selection, selectionArgs, null);
                        if (!LauncherProviderUtil.isCursorDataAvailable(c)) {
                            Logger.e(TAG, "ignored unexpected widget data, id: %d, component: %s", widgetId, component);
                            // This break leaves the switch; the finally still closes the cursor
                            // and the request row is still deleted after the switch.
                            break;
                        }

                        assert c != null;
                        int idIndex_q = c.getColumnIndex("_id");
                        // The code treats the stored _id plus one as the list position, consistent
                        // with position 0 being the fixed first entry; an _id of 3 maps to
                        // position 4.
                        final int position = c.getInt(idIndex_q) + 1;
                        // Three guards follow: the position is in range, the item there is a
                        // widget panel, and its widget id matches; any failure skips the removal
                        // but still deletes the request row.
                        if (position >= mProvider.getCount()) {
                            Logger.w(TAG, "the widget is not existing anymore");
                            break;
                        }
                        AbstractDataProvider.Data data = mProvider.getItem(position);
                        if (!(data instanceof WidgetPanel)) {
                            Logger.e(TAG, "the target Shelf item is not a widget");
                            break;
                        }
                        if (((WidgetPanel) data).getWidgetId() != widgetId) {
                            Logger.w(TAG, "the widget at position %d to be removed is not the one expected with id: %d", position, widgetId);
                            break;
                        }

                        // Removal from the provider and the adapter notification run together on
                        // the UI queue.
                        TaskWorker.get().postUI(new Runnable() {
                            @Override
                            public void run() {
                                mProvider.removeItem(position);
                                // notifyItemRemoved, rather than a full refresh, lets the item
                                // animator play the removal for that one position.
                                mQuickPageAdapter.notifyItemRemoved(position);
                            }
                        });
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }

                    Logger.d(TAG, "removed the external widget: " + widgetId);
                    break;
            }

            // Reached after both branches, including their early breaks, so a handled or rejected
            // request row is deleted; when no row is deleted this is only logged.
            int result = contentResolver.delete(LauncherSettings.ExternalWidget.CONTENT_URI, "_id = ?", new String[]{String.valueOf(id)});
            if (result > 0) {
                Logger.d(TAG, "the temporarily data has been removed: " + widgetId);
            } else {
                Logger.w(TAG, "caution! the temporarily data was not cleaned: " + widgetId);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permission check and welcome panel refresh only apply once the page is inflated.
        if (mInflated) {
            boolean hasContactsPermission = PermissionUtils.hasGrantedPermission(this, Manifest.permission.READ_CONTACTS);
            if (hasContactsPermission != sHasContactsPermission) {
                // The idle handler defers the provider refresh until this thread's message queue
                // has nothing pending; returning false removes it after one run.
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    public boolean queueIdle() {
                        mProvider.notifyUiComponentChanged();
                        return false;
                    }
                });
            }
            // Recorded after the comparison, so the next resume compares against the state seen
            // now.
            sHasContactsPermission = hasContactsPermission;
            if (mWelcomePanel != null) {
                mWelcomePanel.updateTitleTextSize();
            }
        }
        // Collapsing the menu and forwarding onResume to each QuickPageItem run whether or not the
        // page is inflated, guarded only by the null checks.
        if (mFloatingActionMenu != null) {
            mFloatingActionMenu.collapse();
        }
        if (mProvider != null) {
            final int count = mProvider.getCount();
            for (int i = 0; i < count; i += 1) {
                final AbstractDataProvider.Data data = mProvider.getItem(i);
                if (data instanceof QuickPageItem) {
                    QuickPageItem item = (QuickPageItem) data;
                    item.onResume();
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent closes the widget picker and the settings dialog, then each QuickPageItem
        // gets onNewIntent before the platform handler runs.
        dismissWidgetPicker();
        dismissSettingDialog();
        if (mProvider != null) {
            final int count = mProvider.getCount();
            for (int i = 0; i < count; i += 1) {
                final AbstractDataProvider.Data data = mProvider.getItem(i);
                if (data instanceof QuickPageItem) {
                    QuickPageItem item = (QuickPageItem) data;
                    item.onNewIntent();
                }
            }
        }
        super.onNewIntent(intent);
    }

    public void dismissWidgetPicker() {
        if (mWidgetPicker != null && mWidgetPicker.isShowing()) {
            mWidgetPicker.dismiss();
        }
    }

    private void dismissSettingDialog() {
        // Looks the settings dialog up by its fragment tag and dismisses it only when it is a
        // QuickPageDialogFragment.
        Fragment settingDialog = getFragmentManager().findFragmentByTag("dialog_tag_setting");
        if (settingDialog != null && settingDialog instanceof QuickPageDialogFragment) {
            ((DialogFragment) settingDialog).dismiss();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-OK result for the configure request, cancel included, removes the entry at count
        // minus two, which the code treats as the widget just added; with 7 entries that is
        // position 5. The redraw waits REFRESH_DELAY and is dropped if onPause clears mHandler
        // first.
        if (requestCode == REQUEST_CREATE_QUICK_PANEL_WIDGET && resultCode != RESULT_OK) {
            final int position = mProvider.getCount() - 2;
            mProvider.removeItem(position);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    invalidateList();
                }
            }, REFRESH_DELAY);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes pending dialog shows, delayed refreshes and widget-list checks posted on
        // mHandler; none of them run after the pause.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown goes provider data, picker, drag and touch managers, then the RecyclerView's
        // scroll listeners, animator and adapter, and only then the wrapped adapter chain, so the
        // RecyclerView no longer refers to the wrapper when it is released.
        if (mProvider != null) {
            mProvider.clear();
        }
        if (mWidgetPicker != null) {
            mWidgetPicker.destroy();
        }
        if (mRecyclerViewDragDropManager != null) {
            mRecyclerViewDragDropManager.release();
            mRecyclerViewDragDropManager = null;
        }

        if (mRecyclerViewTouchActionGuardManager != null) {
            mRecyclerViewTouchActionGuardManager.release();
            mRecyclerViewTouchActionGuardManager = null;
        }
        if (mRecyclerView != null) {
            mRecyclerView.clearOnScrollListeners();
            mRecyclerView.setItemAnimator(null);
            mRecyclerView.setAdapter(null);
            mRecyclerView = null;
        }
        if (mWrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(mWrappedAdapter);
            mWrappedAdapter = null;
        }
        mQuickPageAdapter = null;
        mLayoutManager = null;
        // Cleared so calls guarded by mInflated, such as setInsets and the widget-list updates, do
        // nothing after destruction.
        mInflated = false;
        if (mSchemeHelper != null) {
            mSchemeHelper.destroySchemes();
            mSchemeHelper = null;
        }
        // Weather updates are stopped only when the weather setting is on, matching how package
        // add and remove toggle them.
        if (mWelcomePanel != null && PreferencesHelper.isWeatherEnabled(this)) {
            mWelcomePanel.toggleWeatherUpdate(false);
        }
        if (mQuickPageContentObserver != null) {
            getContentResolver().unregisterContentObserver(mQuickPageContentObserver);
        }
        if (mFloatingActionMenu != null) {
            mFloatingActionMenu.removeGlobalLayoutListeners();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Walks the parallel permissions and grantResults arrays: a granted READ_CONTACTS updates
        // the static flag and notifies the provider, a granted WRITE_CALENDAR only notifies.
        // Denials change nothing, and mProvider must already exist when this runs.
        switch (requestCode) {
            case PERMISSIONS_REQUEST:
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(Manifest.permission.READ_CONTACTS)
                            && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        sHasContactsPermission = true;
                        mProvider.notifyPermissionsChanged();
                    } else if (permissions[i].equals(Manifest.permission.WRITE_CALENDAR)
                            && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        mProvider.notifyPermissionsChanged();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPackageRemoved(String packageName, UserHandleCompat user) {
        // The widget-list refresh is delayed and skipped before inflate, while the weather
        // handling below runs immediately when the weather setting is on.
        updateRemoveWidgetList(packageName);
        // Check if it's weather package being removed.
        if (packageName.equals("net.ixlalor.weather") && PreferencesHelper
                .isWeatherEnabled(this)) {
            // Closes the settings dialog, stops weather updates on the welcome panel and
            // unregisters the weather provider's observer from this activity's content resolver.
            dismissSettingDialog();
            if (mWelcomePanel != null) {
                mWelcomePanel.toggleWeatherUpdate(false);
            }
            LauncherAppState.getInstance().getLauncher().getWeatherProvider()
                    .unregisterContentObserver(getContentResolver());
        }
    }

    @Override
    public void onPackageAdded(String packageName, UserHandleCompat user) {
        // Mirrors the removal path: the picker list is checked after a delay, and the weather
        // observer is registered again when the weather package comes back.
        addWidgetToWidgetList(packageName);
        // Check if it's weather package being added.
        if (packageName.equals("net.ixlalor.weather") && PreferencesHelper
                .isWeatherEnabled(this)) {
            dismissSettingDialog();
            if (mWelcomePanel != null) {
                mWelcomePanel.toggleWeatherUpdate(true);
            }
            LauncherAppState.getInstance().getLauncher().getWeatherProvider()
                    .registerContentObserver(getContentResolver());
        }
    }

    @Override
    public void onPackageChanged(String packageName, UserHandleCompat user) {
        // A package change is handled like a removal: the picker and the page are rechecked for
        // that package's widgets.
        updateRemoveWidgetList(packageName);
    }

    @Override
    public void onPackagesAvailable(String[] packageNames, UserHandleCompat user, boolean replacing) {
    }

    @Override
    public void onPackagesUnavailable(String[] packageNames, UserHandleCompat user, boolean replacing) {
    }

    @Override
    public void onItemContentChanged(QuickPageItem item) {
        // Item callbacks: content changes go to the provider, adapter changes redraw the list, and
        // a size change rebuilds the provider's database.
        mProvider.updateItemContent(item);
    }

    @Override
    public void onItemAdapterChanged() {
        invalidateList();
    }

    @Override
    public void onItemSizeChanged() {
        mProvider.recreateDatabase();
    }

    public void onComponentChanged() {
        // The provider refresh happens now, while the redraw is queued through
        // invalidateListPosted.
        if (mProvider != null) {
            mProvider.notifyUiComponentChanged();
        }
        invalidateListPosted();
    }

    public ViewGroup getQuickPageView() { return mQuickPage; }
    public WelcomePanel getWelcomePanel() {
        return mWelcomePanel;
    }
    public abstract Stats getStats();
    public abstract AssetCache getAssetCache();
    public abstract LauncherModel getModel();
    /**
     * Reads mSchemeHelper, which onDestroy sets to null, so this only works between onCreate and
     * onDestroy.
     */
    public SchemeHelper.Scheme getScheme() { return mSchemeHelper.getCurrentScheme(); }
    /**
     * Requires createQuickPage to have created the picker.
     */
    public void resetWidgetPicker() { mWidgetPicker.initDialog(); }
    public boolean isQuickPageInflated() { return mInflated; }
    public boolean isDrawerOpen() {
        // Checks the drawer at the start edge only.
        return mQuickPage != null && mQuickPage.isDrawerOpen(Gravity.START);
    }
    public boolean isEditingQuickPageItem() {
        // Edit mode here means the adapter's long-press flag is set.
        return mQuickPageAdapter != null && mQuickPageAdapter.isLongPressing();
    }
    /**
     * Resets edit mode: ends any resize, turns the touch guard back on, clears the adapter's
     * editing and long-press state, refreshes visible item layouts, restores the menu button,
     * cancels the drag and pending resize callbacks, and hides the dimmer. Returns at once unless
     * the page is inflated and visible.
     */
    public void leaveQuickPageEditMode() {
        Logger.d(TAG, "leaveQuickPageEditMode: %b %b %b", mInflated, mIsVisible, isResizingQuickPageItem());

        if (!mInflated || !mIsVisible) {
            return;
        }

        // Force to leave the resizing mode.
        if (isResizingQuickPageItem()) {
            // Positions 0 and the last index are fixed entries and are skipped; only the holder at
            // the editable position gets actionUp, and the loop stops at that first match.
            for (int i = 1; i < mQuickPageAdapter.getItemCount() - 1; i++) {
                RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(i);
                if (viewHolder != null && viewHolder instanceof QuickPageAdapter.ViewHolder) {
                    QuickPageAdapter.ViewHolder holder = (QuickPageAdapter.ViewHolder) viewHolder;
                    if (mQuickPageAdapter.getEditableItem() == holder.getAdapterPosition()) {
                        holder.actionUp();
                        break;
                    }
                }
            }
        }

        // These three calls undo what onItemRelease set on entering edit mode: guard enabled, no
        // item interaction started, move events allowed.
        mRecyclerViewTouchActionGuardManager.setEnabled(true);
        mRecyclerViewTouchActionGuardManager.setItemInteractionStarted(false);
        mRecyclerViewTouchActionGuardManager.setMoveEventsEnabled(true);
        mQuickPageAdapter.setEditing(false);
        // Passing -1 clears the long-pressed position.
        mQuickPageAdapter.setLongPressing(false, -1);
        // Runs after the adapter flags change so the visible holders redraw in their non-editing
        // layout.
        updateEditableLayout();
        mFloatingActionMenu.showMainButton();
        mFloatingActionMenu.collapse();
        mResizeHandler.removeCallbacksAndMessages(null);
        mRecyclerViewDragDropManager.cancelDrag();
        mDimmerBackground.hide();
        mDragging = false;
        mEditingHolder = null;
    }

    /**
     * Tell the DrawerLayout to close the drawer (if it's open).
     */
    public void closeDrawer() {
        mQuickPage.closeDrawer(Gravity.START);
    }

    /**
     * Only stored through the setter and returned here; this class does not read the value itself.
     */
    public float getCurrentDisplayProgress() {
        return mCurrentDisplayProgress;
    }

    public void setCurrentDisplayProgress(float progress) {
        mCurrentDisplayProgress = progress;
    }

    /**
     * Runs the show side effects only on a hide-to-show transition that is not from resume:
     * notifies the provider, requests READ_CONTACTS if the preference dialog has not been shown,
     * and logs analytics in the background. mIsVisible becomes true in every case, including calls
     * made before inflate.
     */
    public void onQuickPageShow(boolean fromResume) {
        if (mInflated && !mIsVisible && !fromResume) {
            mProvider.notifyContainerVisibilityChanged(true);

            // Request READ_CONTACTS permission after QP is displayed.
            if (!PreferencesHelper.hasShownPreferenceDialog(this)) {
                PermissionUtils.requestPermission(this, new String[]{Manifest.permission.READ_CONTACTS}, PERMISSIONS_REQUEST);
                // Stores hasShowRequestWindow in the default shared preferences right after the
                // request.
                PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("hasShowRequestWindow", true).apply();
            }

            TaskWorker.get().post(new Runnable() {
                @Override
                public void run() {
                    AnalyticHelper.get().putAnalytics("launcher.shelf", "shelf", "1");
                }
            });
        }
        mIsVisible = true;
    }

    public void onQuickPageHide() {
        // Edit mode is left first, while mIsVisible is still true, because leaveQuickPageEditMode
        // returns early when the page is not visible; the notify, drawer close and flag reset
        // follow.
        leaveQuickPageEditMode();

        if (mInflated && mIsVisible) {
            mProvider.notifyContainerVisibilityChanged(false);
            mQuickPage.closeDrawers();

            TaskWorker.get().post(new Runnable() {
                @Override
                public void run() {
                    AnalyticHelper.get().putAnalytics("launcher.shelf", "shelf", "0");
                }
            });
            mIsVisible = false;
        }
    }

    public void setWelcomePanel(WelcomePanel welcomePanel) {
        // Weather is shown on the panel only when the setting is enabled and the weather package
        // is installed.
        final boolean isWeatherEnabled = PreferencesHelper.isWeatherEnabled(this);
        final boolean isWeatherInstalled = Utilities.isPackageInstalled(this, "net.ixlalor.weather");

        mWelcomePanel = welcomePanel;

        mWelcomePanel.configurePanel(this, isWeatherEnabled && isWeatherInstalled);
    }

    private void updateEditableLayout() {
        // Skips the fixed first and last positions and any position without a bound holder, so
        // only on-screen items are refreshed.
        for (int i = 1; i < mQuickPageAdapter.getItemCount() - 1; i++) {
            RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(i);
            if (viewHolder != null && viewHolder instanceof QuickPageAdapter.ViewHolder) {
                QuickPageAdapter.ViewHolder holder = (QuickPageAdapter.ViewHolder) viewHolder;
                holder.updateItemEditableLayout();
                mQuickPageAdapter.updateItemLayout(holder.container, holder.getAdapterPosition());
            }
        }
    }

    /**
     * Builds the view tree and wires it in order: layout manager, drag-drop manager and its
     * listener, touch guard linked to the drag-drop manager, provider and adapter, wrapped adapter
     * and animator, scroll listener, then attaches the guard before the drag-drop manager.
     * mInflated is set last, after the menu and margins are configured.
     */
    private void inflate() {
        mQuickPage = (DrawerLayout) View.inflate(this, R.layout.quick_page, null);
        mRecyclerView = (RecyclerViewWrapper) mQuickPage.findViewById(R.id.listview);
        mLayoutManager = new NpaLinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setBackgroundColor(getScheme().getBackgroundColor());

        mRecyclerViewDragDropManager = new RecyclerViewDragDropManager();
        // Drags start on long press only, not on movement.
        mRecyclerViewDragDropManager.setInitiateOnLongPress(true);
        mRecyclerViewDragDropManager.setInitiateOnMove(false);

        // Extend the dimmer hole by the item's bottom touch margin so the drag handle stays reachable
        final int extraPadding = Math.abs(getResources().getDimensionPixelSize(R.dimen.quick_page_item_drag_handle_touch_margin_bottom));
        mRecyclerViewDragDropManager.setOnItemDragEventListener(new RecyclerViewDragDropManager.OnItemDragEventListener() {

            // Kept across listener calls: the view and position of the current long press, read by
            // onItemRelease.
            View dragView;
            int dragPosition;

            @Override
            public void onItemLongPress(View v, int position) {
                // The first and last positions are fixed entries and cannot be long-pressed.
                if (position == 0 || position == mProvider.getCount() - 1) {
                    return;
                }

                if (isResizingQuickPageItem()) {
                    Logger.d(TAG, "skipped the long press event on resizing items");
                    return;
                }

                // Ignored while a drag is running or when this item is already the editable one.
                if(mDragging || mQuickPageAdapter.isItemEditable(position)) {
                    return;
                }
                mQuickPageAdapter.setLongPressing(true, position);
                RecyclerView.ViewHolder viewHolder = mRecyclerView.findViewHolderForAdapterPosition(position);
                if (viewHolder != null && viewHolder instanceof QuickPageAdapter.ViewHolder) {
                    mEditingHolder = (QuickPageAdapter.ViewHolder) viewHolder;
                }
                // An item not fully visible is scrolled to; with last fully visible position 5, a
                // press at 6 scrolls.
                final int lastPos = ((NpaLinearLayoutManager) mRecyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                if (position > lastPos) {
                    mRecyclerView.scrollToPosition(position);
                }
                // Lets the parent intercept touches again and turns the touch guard off for the
                // press; onItemRelease or leaveQuickPageEditMode turns it back on.
                mRecyclerView.requestDisallowInterceptTouchEvent(false);
                mRecyclerViewTouchActionGuardManager.setEnabled(false);
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                updateEditableLayout();
                mFloatingActionMenu.collapse();
                mFloatingActionMenu.hideMainButton();
                dragView = v;
                dragPosition = position;
            }

            @Override
            public void onDragProgress(int translationY) {
                // Only the first progress event of a drag acts: it drops pending resize work,
                // hides the dimmer and marks the drag.
                if (!mDragging) {
                    mResizeHandler.removeCallbacksAndMessages(null);
                    mDimmerBackground.hide();
                    mDragging = true;
                }
            }

            @Override
            public void onItemDragPositionChanged(int newPosition, int toPosition) {

            }

            @Override
            public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
                // Only a real drag moves the editable item to its drop position.
                if(mDragging) {
                    dragPosition = toPosition;
                    mQuickPageAdapter.setEditableItem(dragPosition);
                    mDragging = false;
                }
            }

            @Override
            public boolean onItemRelease() {
                final boolean released;
                // Acts only on a long press whose saved position is not a fixed end; otherwise the
                // release is reported as not handled.
                if (mQuickPageAdapter.isLongPressing() && dragPosition != 0 && dragPosition != mProvider.getCount() - 1) {
                    mResizeHandler.removeCallbacksAndMessages(null);
                    mRecyclerViewDragDropManager.cancelLongPressDetection();
                    // A release without a drag on an item that is not yet editable enters edit
                    // mode: the dimmer cuts a hole around the pressed view, extended downward by
                    // extraPadding, and the guard blocks move events. Returns true to report the
                    // release as handled.
                    if (!mDragging && !mQuickPageAdapter.isItemEditable(dragPosition) && dragView != null) {
                        // rectangle type
                        mDimmerBackground.setType(DimmerBackground.TYPE_LONG_PRESS);
                        mDimmerBackground.show();
                        mDimmerBackground.setInnerPath(
                                dragView.getLeft(),
                                dragView.getTop(),
                                dragView.getRight(),
                                dragView.getBottom() + extraPadding);
                        mQuickPageAdapter.setEditing(true);
                        invalidateList();
                        mRecyclerViewTouchActionGuardManager.setEnabled(true);
                        mRecyclerViewTouchActionGuardManager.setItemInteractionStarted(true);
                        mRecyclerViewTouchActionGuardManager.setMoveEventsEnabled(false);
                        dragView = null;
                        // Resetting to 0 makes the next release fail the position check until
                        // another long press sets it.
                        dragPosition = 0;
                        released = true;
                    } else {
                        // A drag leaves its drop position editable through onItemDragFinished, so
                        // the dimmer and interaction flag are kept in that case; otherwise they
                        // are cleared.
                        if(!mQuickPageAdapter.isItemEditable(dragPosition)) {
                            mRecyclerViewTouchActionGuardManager.setItemInteractionStarted(false);
                            mDimmerBackground.hide();
                        }
                        mDragging = false;
                        released = false;
                    }
                } else {
                    released = false;
                }
                return released;
            }
        });

        mRecyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        mRecyclerViewTouchActionGuardManager.setEnabled(true);
        mRecyclerViewTouchActionGuardManager.setDragDropManager(mRecyclerViewDragDropManager);

        // The provider takes getStats and getAssetCache from the subclass, so both must return
        // usable values by the time createQuickPage runs.
        mProvider = new DataProvider(this, LauncherAppState.getInstance().getAppWidgetHost(),
                getStats(), getAssetCache(), mSchemeHelper);
        mQuickPageAdapter = new QuickPageAdapter(mProvider, mRecyclerView.getSpring());
        mQuickPageAdapter.init(this, mRecyclerViewTouchActionGuardManager);
        mQuickPageAdapter.setSchemeHelper(mSchemeHelper);
        mQuickPageAdapter.setEventListener(new QuickPageAdapter.EventListener() {

            @Override
            public void onItemRemoved(int position) {
                leaveQuickPageEditMode();
            }

            @Override
            public void onItemPinned(int position) {

            }

            @Override
            public void onItemResized(int position, View view) {
                if (view != null) {
                    // Keeps a growing item in view: the last real item (count minus two) that
                    // still fits nudges the list 20 px; an item past the last fully visible
                    // position is smooth-scrolled to; otherwise an item whose bottom is within 100
                    // px of the list bottom nudges 20 px. With list bottom 1800 and item bottom
                    // 1750, 1700 < 1750, so it scrolls.
                    final int listBottom = mRecyclerView.getBottom();
                    final int itemBottom = view.getBottom();
                    if(position == mProvider.getCount() - 2 && listBottom >= itemBottom) {
                        mRecyclerView.scrollBy(0, 20);
                    } else {
                        final int lastPos = ((NpaLinearLayoutManager) mRecyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                        if (position > lastPos) {
                            mRecyclerView.smoothScrollToPosition(position);
                        } else if (listBottom - 100 < itemBottom) {
                            mRecyclerView.scrollBy(0, 20);
                        }
                    }
                }
            }

            @Override
            public void onItemResizeFinished(int position) {

            }

            @Override
            public void onItemViewClicked(View view, boolean pinned) {

            }

            @Override
            public boolean onItemViewTouched(View view, MotionEvent event) {
                final boolean pressed;
                // A touch down while in long-press edit mode leaves edit mode and reports the
                // event as consumed.
                if (event.getAction() == MotionEvent.ACTION_DOWN && mQuickPageAdapter.isLongPressing()) {
                    leaveQuickPageEditMode();
                    pressed = true;
                } else {
                    pressed = false;
                }
                return pressed;
            }
        });

        // The drag-drop manager wraps the adapter; the wrapper goes on the RecyclerView and
        // onDestroy releases it.
        mWrappedAdapter = mRecyclerViewDragDropManager.createWrappedAdapter(mQuickPageAdapter);
        final GeneralItemAnimator animator = new SwipeDismissItemAnimator();
        // Change animations are off, and add animations use the platform's medium animation time.
        animator.setSupportsChangeAnimations(false);
        animator.setAddDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));

        mRecyclerView.setAdapter(mWrappedAdapter);
        mRecyclerView.setItemAnimator(animator);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Any scroll cancels a pending long press.
                mRecyclerViewDragDropManager.cancelLongPressDetection();

                final boolean showOverlay;

                // The overlay shows once the header at position 0 has scrolled up under the status
                // bar: with a 72 px status bar, a header bottom at 60 shows it and at 100 hides
                // it. If position 0 is off screen or there is no child view, it shows.
                final int firstPosition = mLayoutManager.findFirstVisibleItemPosition();
                if (firstPosition == 0) {
                    View firstView = recyclerView.getChildAt(0);
                    if (firstView != null) {
                        int headerBottom = firstView.getBottom();
                        showOverlay = headerBottom <= mStatusBarHeight;
                    } else {
                        showOverlay = true;
                    }
                } else {
                    showOverlay = true;
                }
                // The fade runs only when the state flips.
                if (showOverlay != mShowStatusBarOverlay) {
                    mStatusBackground.animate()
                            .alpha(showOverlay ? 1 : 0)
                            .setInterpolator(new AccelerateInterpolator());
                    mShowStatusBarOverlay = showOverlay;
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A finger drag hides the menu button and flags scrolling on the adapter; idle
                // clears the flag, and settling changes neither.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    mFloatingActionMenu.hideMainButton();
                    mQuickPageAdapter.setQuickPageScrolling(true);
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    mQuickPageAdapter.setQuickPageScrolling(false);
                }
            }
        });

        mRecyclerViewTouchActionGuardManager.attachRecyclerView(mRecyclerView);
        mRecyclerViewDragDropManager.attachRecyclerView(mRecyclerView);

        mDimmerBackground = (DimmerBackground) mQuickPage.findViewById(R.id.dimmer_background);
        mDimmerBackground.setCallback(new DimmerBackground.Callback() {
            @Override
            public void onTouch(int type) {
                // TYPE_MENU taps collapse the menu, whose onCollapse hides the dimmer;
                // TYPE_LONG_PRESS taps leave edit mode unless an item is being resized.
                switch (type) {
                    // bottom panel type
                    case DimmerBackground.TYPE_MENU:
                        mFloatingActionMenu.collapse();
                        break;
                    // rectangle type
                    case DimmerBackground.TYPE_LONG_PRESS:
                        if (isResizingQuickPageItem()) {
                            Logger.d(TAG, "skipped the touch event on item resizing");
                            return;
                        }
                        leaveQuickPageEditMode();
                        break;
                }
            }
        });

        mNavigationBarBackground = mQuickPage.findViewById(R.id.navigation_background);
        mStatusBackground = mQuickPage.findViewById(R.id.status_background);
        mStatusBarHeight = getResources().getDimensionPixelSize(R.dimen.status_bar_height);
        // Runs after the dimmer is found, since the menu callbacks use it, and before
        // updateMarginsForConfigChange, which needs mFloatingActionMenu.
        configureFloatingMenu();

        // Initial margins come from the software-keys setting; setInsets later recomputes them
        // from the bottom inset.
        boolean hasSoftKey = PreferencesHelper.areSoftwareKeysEnabled(getApplicationContext());
        updateMarginsForConfigChange(hasSoftKey);

        // The RecyclerView wrapper runs this to bring back the menu button that scroll dragging
        // hides.
        mRecyclerView.setShowMainButtonRunnable(new Runnable() {
            @Override
            public void run() {
                mFloatingActionMenu.showMainButton();
            }
        });

        mInflated = true;
    }

    /**
     * Finds the menu, gives it the provider and handles its callbacks: expanding shows the
     * menu-type dimmer, collapsing hides it, and buttons add items or open the picker.
     */
    private void configureFloatingMenu() {
        mFloatingActionMenu = (FloatingActionMenu) mQuickPage.findViewById(R.id.fab_container);
        mFloatingActionMenu.setDataProvider(mProvider);
        mFloatingActionMenu.setCallback(new FloatingActionMenu.ActionMenuCallback() {
            @Override
            public void onExpand() {
                // bottom panel type
                mDimmerBackground.setType(DimmerBackground.TYPE_MENU);
                mDimmerBackground.show();
            }

            @Override
            public void onCollapse() {
                mDimmerBackground.hide();
            }

            @Override
            public void onButtonPressed(FloatingActionMenu.MenuItem button) {
                final Map<String, String> buttonData = new HashMap<>();
                // A fresh id is taken from the provider for every button, including ones that do
                // not use it.
                final int id = mProvider.getNextAvailableId();
                switch (button) {
                    case APPS:
                        final QuickPageItem frequentApps = new FrequentAppsGrid(QuickPageBaseActivity.this, getStats(), getAssetCache(), mSchemeHelper, -1, id);
                        frequentApps.setCallback(QuickPageBaseActivity.this);
                        mProvider.addItem(frequentApps);
                        invalidateList();
                        mRecyclerView.smoothScrollToPosition(mWrappedAdapter.getItemCount());
                        buttonData.put("board_add", frequentApps.getClass().getCanonicalName());
                        break;
                    case CONTACTS:
                        // The permission is requested only when not granted and a request may be
                        // shown; the contacts grid is added either way.
                        if (!PermissionUtils.hasGrantedPermission(QuickPageBaseActivity.this,
                                Manifest.permission.READ_CONTACTS) && Utilities.shouldShowRequestPermission(QuickPageBaseActivity.this)) {
                            PermissionUtils.requestPermission(QuickPageBaseActivity.this,
                                    Manifest.permission.READ_CONTACTS, PERMISSIONS_REQUEST);
                            PreferenceManager.getDefaultSharedPreferences(QuickPageBaseActivity.this)
                                    .edit().putBoolean("hasShowRequestWindow", true).apply();
                        }
                        final QuickPageItem favoriteContacts = new FavoriteContactsGrid(QuickPageBaseActivity.this, -1, id);
                        favoriteContacts.setCallback(QuickPageBaseActivity.this);
                        mProvider.addItem(favoriteContacts);
                        invalidateList();
                        mRecyclerView.smoothScrollToPosition(mWrappedAdapter.getItemCount());
                        buttonData.put("board_add", favoriteContacts.getClass().getCanonicalName());
                        break;
                    case MEMO:
                        final QuickPageItem note = new NotePanel(QuickPageBaseActivity.this,
                                "", -1L, -1L, System.currentTimeMillis(), -1, id, false);
                        note.setCallback(QuickPageBaseActivity.this);
                        mProvider.addItemToPosition(note, 1);
                        invalidateList();
                        mRecyclerView.smoothScrollToPosition(0);
                        buttonData.put("board_add", note.getClass().getCanonicalName());
                        break;
                    case WIDGETS:
                        showWidgetPickerDialog();
                        break;
                    case CALENDAR: {
                        String calPkg = "com.ixlalor.calendar";
                        String calWidget = "com.android.calendar.oneplus.appwidget.OPCalendarAppWidgetProvider";
                        ComponentName calComponent = new ComponentName(calPkg, calWidget);
                        addBuildinWidget(calComponent);
                        break;
                    }
                    case NOTE: {
                        String notePkg = "com.ixlalor.note";
                        String noteWidget = "com.ixlalor.note.ui.QuickNoteWidgetProvider";
                        ComponentName calComponent = new ComponentName(notePkg, noteWidget);
                        addBuildinWidget(calComponent);
                        break;
                    }
                    case CARD: {
                        String cardPkg = "com.ixlalor.card";
                        String cardWidget = "com.ixlalor.card.widget.CardWidgetProvider";
                        ComponentName cardComponent = new ComponentName(cardPkg, cardWidget);
                        addBuildinWidget(cardComponent);
                        break;
                    }
                }
                // Only the apps, contacts and memo buttons fill buttonData; widget additions
                // report their own analytics in addBuildinWidget or the picker callback.
                if (buttonData.size() > 0) {
                    // tile_count is the inner adapter's item count after the add.
                    buttonData.put("tile_count", String.valueOf(mQuickPageAdapter.getItemCount()));
                    AnalyticHelper.get().putAnalytics("launcher.shelf", buttonData);
                }
            }
        });
    }

    public void addNote(String note, long reminderTime, long reminderId) {
        // Inserts the note just after the create-note panel: with that panel at 2, the note goes
        // to position 3 and is built with id 2, index minus one. The list then scrolls to the
        // note.
        final int index = mProvider.getCreateNotePanelIndex() + 1;
        final QuickPageItem item = new NotePanel(this, note, reminderTime, reminderId,
                System.currentTimeMillis(), -1, index - 1, false);
        item.setCallback(QuickPageBaseActivity.this);
        mProvider.addItemToPosition(item, index);
        invalidateList();
        mRecyclerView.smoothScrollToPosition(index);
        AnalyticHelper.get().putAnalytics("launcher.shelf",
                "board_add", item.getClass().getCanonicalName());
    }

    public int addBuildinWidget(ComponentName cn) {
        // Uses -1 as the widget id.
        return addBuildinWidget(cn, -1);
    }

    /**
     * Appends a panel for the component with the given widget id and starts its configure activity
     * when the provider declares one; returns the panel's widget id, or -1 when the panel is
     * invalid and nothing was added.
     */
    public int addBuildinWidget(ComponentName cn, int widgetId) {
        final int id = mProvider.getNextAvailableId();
        final LauncherAppWidgetHost widgetHost = LauncherAppState.getInstance().getAppWidgetHost();
        final WidgetPanel widget = new WidgetPanel(this, widgetHost, cn, widgetId, -1, id);
        if(widget.isValid()) {
            widget.setCallback(QuickPageBaseActivity.this);
            mProvider.addItem(widget);
            invalidateList();
            mRecyclerView.smoothScrollToPosition(mWrappedAdapter.getItemCount());
            mFloatingActionMenu.collapse();
            // Posted so the configure activity starts after the list has taken the new item; a
            // non-OK result removes it again in onActivityResult.
            mRecyclerView.post(new Runnable() {

                @Override
                public void run() {
                    if (widget.getWidgetInfo() != null && widget.getWidgetInfo().configure != null) {
                        widgetHost.startAppWidgetConfigureActivityForResult(QuickPageBaseActivity.this,
                                widget.getWidgetId(), 0, REQUEST_CREATE_QUICK_PANEL_WIDGET, null);
                    }
                }
            });

            Map<String, String> mdmData = new HashMap<>();
            mdmData.put("widget_add", cn.getPackageName());
            mdmData.put("widget_count", String.valueOf(mQuickPageAdapter.getWidgetCount()));
            AnalyticHelper.get().putAnalytics("launcher.shelf", mdmData);
            return widget.getWidgetId();
        } else {
            Logger.e(TAG, "the app widget is invalid, widget id: %d", widget.getWidgetId());
            return -1;
        }
    }

    /**
     * Asks AppWidgetManager for installed providers through reflected list-type and method
     * lookups, keeping only those with a non-empty card category. A reflection failure is logged
     * and the list held at that point is returned, the empty one unless the call succeeded.
     */
    private List<AppWidgetProviderInfo> getBuildinWidgetProviders() {
        List<AppWidgetProviderInfo> widgetProviderInfos = new ArrayList<>();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        try {
            Class<?> LIST_TYPE = Class.forName("android.appwidget.AppWidgetManager$LIST_TYPE");
            Object h2WindowWidgets = LIST_TYPE.getField("H2_WINDOW_WIDGETS").get(LIST_TYPE);
            Method getInstalledProviders =
                    appWidgetManager.getClass().getMethod("getInstalledProviders", LIST_TYPE, UserHandle.class);
            widgetProviderInfos = (List<AppWidgetProviderInfo>) getInstalledProviders.invoke(appWidgetManager, h2WindowWidgets, null);
            final Iterator<AppWidgetProviderInfo> iterator = widgetProviderInfos.iterator();
            while (iterator.hasNext()) {
                AppWidgetProviderInfo providerInfo = iterator.next();
                Logger.d(TAG, "Installed: provider="+ providerInfo.provider.flattenToString());
                // TextUtils.isEmpty also treats a null category as empty, so those providers are
                // dropped too.
                if (TextUtils.isEmpty(getH2CardCategoryForWidget(providerInfo))) {
                    iterator.remove();
                }
            }
        } catch (NoSuchMethodException e) {
            Logger.d(TAG, "Failed to get method: ", e);
        } catch (ClassNotFoundException e) {
            Logger.d(TAG, "Failed to find class: ", e);
        } catch (InvocationTargetException e) {
            Logger.d(TAG, "failed to invoke target: ", e);
        } catch (IllegalAccessException e) {
            Logger.d(TAG, "illegal access exception: ", e);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return widgetProviderInfos;
    }

    /**
     * Reads a public String field by reflection; returns an empty string when the field is missing
     * or inaccessible, and otherwise whatever the field holds, null included.
     */
    public static String getH2CardCategoryForWidget(AppWidgetProviderInfo appWidgetInfo) {
        String category = "";
        try {
            Field h2CardCategory = appWidgetInfo.getClass().getField("h2CardCategory");
            category = (String) h2CardCategory.get(appWidgetInfo);
        } catch (NoSuchFieldException e) {
            Logger.e(TAG, "Cannot find the field: AppWidgetProviderInfo:String h2CardCategory, %s", e.getMessage());
        } catch (IllegalAccessException e) {
            Logger.e(TAG, "%s", e.getMessage());
        }
        return category;
    }

    public void showDialog(final String tag) {
        // Posted on mHandler, so the fragment is shown from a later message; if onPause runs
        // first, the post is removed and the dialog never shows.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                DialogFragment frag = QuickPageDialogFragment.newInstance(tag);
                frag.show(getFragmentManager(), tag);
            }
        });
    }

    private void showWidgetPickerDialog() {
        // Same add path as addBuildinWidget, but with widget id -1 and no validity check; the
        // picker is dismissed once the panel is added.
        mWidgetPicker.show(new WidgetPicker.WidgetPickerCallback() {
            @Override
            public void onWidgetPicked(ComponentName cn) {
                final int id = mProvider.getNextAvailableId();
                final LauncherAppWidgetHost widgetHost = LauncherAppState.getInstance().getAppWidgetHost();
                final WidgetPanel widget = new WidgetPanel(QuickPageBaseActivity.this, widgetHost, cn, -1, -1, id);
                widget.setCallback(QuickPageBaseActivity.this);
                mProvider.addItem(widget);
                invalidateList();
                mRecyclerView.smoothScrollToPosition(mWrappedAdapter.getItemCount());
                mFloatingActionMenu.collapse();
                mWidgetPicker.dismiss();
                mRecyclerView.post(new Runnable() {

                    @Override
                    public void run() {
                        if (widget.getWidgetInfo() != null && widget.getWidgetInfo().configure != null) {
                            widgetHost.startAppWidgetConfigureActivityForResult(QuickPageBaseActivity.this,
                                    widget.getWidgetId(), 0, REQUEST_CREATE_QUICK_PANEL_WIDGET, null);
                        }
                    }
                });

                Map<String, String> mdmData = new HashMap<>();
                mdmData.put("widget_add", cn.getPackageName());
                mdmData.put("widget_count", String.valueOf(mQuickPageAdapter.getWidgetCount()));
                AnalyticHelper.get().putAnalytics("launcher.shelf", mdmData);
            }
        });
    }

    public boolean areDialogsShowing() {
        // The settings dialog is detected by its tag alone, so any fragment under that tag counts.
        boolean isSettingDialogShowing =
                getFragmentManager().findFragmentByTag("dialog_tag_setting") != null;
        // Either the widget picker or the setting dialog counts as a showing dialog.
        return ((mWidgetPicker != null && mWidgetPicker.isShowing())
                || isSettingDialogShowing);
    }

    protected void updateMarginsForConfigChange(boolean hasSoftwareKeys) {
        // The navigation bar background is hidden whatever the key setting; the flag then goes to
        // the menu and adapter, so inflate must have run.
        mNavigationBarBackground.setVisibility(View.GONE);
        mFloatingActionMenu.updateMargin(hasSoftwareKeys);
        mQuickPageAdapter.setHasSoftwareKeys(hasSoftwareKeys);
    }

    public void setInsets(Rect insets) {
        if(mInflated) {
            // A non-zero bottom inset is treated as software keys; before inflate nothing happens.
            updateMarginsForConfigChange(insets.bottom != 0);
        }
    }

    public void updateRemoveWidgetList(final String packageName) {
        if (mInflated) {  // We need to make sure to update the widget list only after QP is inflated.
            // Give some time to remove the widget.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After 500 ms, rebuilds the picker list if it held the package's widgets, and
                    // if the page holds one of them, revalidates the provider content before
                    // redrawing.
                    if (mWidgetPicker.checkPackageContainsInWidgetList(packageName)) {
                        mWidgetPicker.invalidateWidgetList();
                    }
                    // We need to also check if widget is in quick page or not.
                    if (mProvider.containsWidget(packageName)) {
                        invalidateContent();
                        invalidateList();
                    }
                }
            }, 500);
        }
    }

    public void addWidgetToWidgetList(final String packageName) {
        if (mInflated) {
            // Give some time to add the widget.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Only packages the picker recognizes as widget providers trigger a rebuild.
                    if (mWidgetPicker.checkPackageIsWidget(packageName)) {
                        mWidgetPicker.invalidateWidgetList();
                    }
                }
            }, 500);
        }
    }

    private void invalidateContent() {
        if (mProvider != null) {
            mProvider.validateContent();
        }
    }

    public void invalidateList() {
        // Full refresh through the wrapped adapter; does nothing before inflate or after destroy.
        if (mWrappedAdapter != null) {
            mWrappedAdapter.notifyDataSetChanged();
        }
    }

    public void invalidateListPosted() {
        // Queues invalidateList on TaskWorker's UI queue instead of running it now.
        TaskWorker.get().postUI(new Runnable() {

            @Override
            public void run() {
                invalidateList();
            }
        });
    }

    protected void invalidateScheme() {
        // Reapplies the current scheme's colours to the menu button and list background; either
        // view may be missing before inflate.
        if (mFloatingActionMenu != null) {
            mFloatingActionMenu.setMainButtonColor(getScheme().getFloatingButtonColor());
        }
        if (mRecyclerView != null) {
            mRecyclerView.setBackgroundColor(getScheme().getBackgroundColor());
        }
    }

    protected Uri getHeaderUri() {
        return Uri.fromFile(getHeaderFile());
    }

    protected File getHeaderFile() {
        // Returns the header file, creating an empty one when missing; a failed or throwing create
        // is only logged, so the returned file may not exist.
        File header = new File(getExternalFilesDir(null), HEADER_IMAGE);
        try {
            if (!header.exists() && !header.createNewFile()) {
                Logger.e(TAG, "create file failed: %s", HEADER_IMAGE);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return header;
    }

    private boolean isResizingQuickPageItem() {
        // Resizing counts only while the adapter is in long-press mode and the held holder reports
        // it is resizing.
        return mQuickPageAdapter != null && mQuickPageAdapter.isLongPressing() && mEditingHolder != null && mEditingHolder.isResizing;
    }

    /**
     * Observer on the external-widget table; its Handler binds to the thread that constructs it,
     * here onCreate, and each change queues updateExternalWidget with TaskWorker.post.
     */
    private class QuickPageContentObserver extends ContentObserver {

        QuickPageContentObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            Logger.d(TAG, "got external widget provider change: " + selfChange);
            super.onChange(selfChange);
            TaskWorker.get().post(new Runnable() {
                @Override
                public void run() {
                    updateExternalWidget();
                }
            });
        }
    }
}
