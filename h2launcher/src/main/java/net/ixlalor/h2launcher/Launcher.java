/*
 * The home activity: it builds the model, asset cache and views, then runs everything through one
 * State field that decides what back, home, taps and long presses do. onCreate finds the views,
 * adds the quick page as the workspace's custom-content screen when enabled, registers observers,
 * callbacks and a receiver, and starts the model loader. The model then calls startBinding,
 * bindScreens, bindItems and finishBindingItems in that order, and mFolderIcons lets items inside
 * folders find their FolderIcon. Overview, the overlays and search are entered from the workspace
 * and left through onBackPressed or closeOverlays back to WORKSPACE. onDestroy undoes what
 * onCreate registered.
 */
package net.ixlalor.h2launcher;

import android.Manifest;
import android.animation.AnimatorSet;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.ixlalor.h2launcher.compat.LauncherAppsCompat;
import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.config.CustomInfoHelper;
import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.customizations.BaseCardContainer;
import net.ixlalor.h2launcher.customizations.CustomizationsContainerView;
import net.ixlalor.h2launcher.customizations.WallpaperPreview;
import net.ixlalor.h2launcher.customizations.WallpapersContainerView;
import net.ixlalor.h2launcher.dynamicicon.DynamicIconManager;
import net.ixlalor.h2launcher.dynamicicon.IDynamicShortcut;
import net.ixlalor.h2launcher.globalsearch.GlobalSearchController;
import net.ixlalor.h2launcher.globalsearch.GlobalSearchView;
import net.ixlalor.h2launcher.iconrearrangement.IconRearrangementContainerView;
import net.ixlalor.h2launcher.iconrearrangement.IconRearrangementHelper;
import net.ixlalor.h2launcher.internalwidget.clock.ClockWidget;
import net.ixlalor.h2launcher.oos.StyleManager;
import net.ixlalor.h2launcher.oos.StyleResourceInfo;
import net.ixlalor.h2launcher.quickpage.QuickPageBaseActivity;
import net.ixlalor.h2launcher.util.ComponentKey;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.PermissionUtils;
import net.ixlalor.h2launcher.util.TaskWorker;
import net.ixlalor.h2launcher.wallpaper.H2BlurWallpaperEventHandler;

/**
 * The home activity: workspace with the quick page as its custom-content screen, hotseat,
 * folders, overview mode and the overlays the first commit's areas attach to it.
 */
public class Launcher extends QuickPageBaseActivity implements View.OnClickListener,
        View.OnLongClickListener, LauncherModel.Callbacks {

    private static final String TAG = "Launcher";

    /** What the home screen currently shows. */
    public enum State {
        /**
         * Only one value is held at a time, in mState. ICON_REARRANGEMENT stays set while a folder
         * is open inside that mode, because showFoldersView moves to FOLDERS only outside it.
         */
        WORKSPACE, OVERVIEW, FOLDERS, SEARCH, CUSTOMIZATIONS, WALLPAPERS, ICON_REARRANGEMENT
    }

    /**
     * The view type {@link #getAppsView()} hands out. The layout style in use has no apps drawer,
     * so there is no implementation and getAppsView() returns null.
     */
    public interface AppsView {
        void setSearchBarController(Object controller);
        Object newDefaultAppSearchController();
        void setSearchBarBounds(Rect bounds);
        void scrollToTop();
        boolean isFirstInitialized();
        void setFirstInitialized(boolean firstInitialized);
        void updateAllAppsEntries(AssetCache assetCache, String component, boolean updateLabels);
        void setPredictedApps(List<ComponentKey> apps);
        void addApps(ArrayList<AppInfo> apps);
        void setApps(ArrayList<AppInfo> apps);
        void updateApps(ArrayList<AppInfo> apps);
        void removeApps(ArrayList<AppInfo> apps);
        void updateAllAppsFromCustomizations();
        android.support.v7.widget.RecyclerView getAppsRecyclerView();
        AppsAdapter getAdapter();
    }

    /** The adapter of {@link AppsView}. */
    public interface AppsAdapter {
        void notifyDataSetChanged();
        void setUpdateIconsInBackground(boolean updateIconsInBackground);
        void setIconSizeScale(float scale);
    }

    /**
     * The same key the quick page receiver uses; onCreate and onNewIntent read it as a boolean
     * extra of the launch intent to open the quick page directly.
     */
    private static final String EXTRA_OPEN_QUICK_PAGE = QuickPageBroadcastReceiver.OPEN_QUICK_PAGE;
    /**
     * Keys in the launcher's shared preferences. Each hint shows only while its flag is false and
     * sets the flag as it shows, so it appears once until the preferences are cleared.
     */
    private static final String PREF_FOLDER_TUTORIAL_SHOWN = "folder_tutorial_shown";
    private static final String PREF_CUSTOMIZATIONS_CLING_SHOWN = "customizations_cling_shown";
    /** CustomIconSelectorActivity, for the app and icon pack below. */
    private static final int REQUEST_PICK_CUSTOM_ICON = 30;
    /**
     * The app and icon pack of a pending custom icon pick. startCustomIconSelector sets both;
     * onActivityResult reads them and clears the component, whatever the result.
     */
    private ComponentName mCustomIconComponent;
    private String mCustomIconPack;
    /**
     * Milliseconds for the overview, overlay, hotseat and page indicator fades and the workspace
     * scale.
     */
    private static final int OVERLAY_ANIM_DURATION = 300;
    /**
     * Codes for onWallpaperEvent; any code other than create or start is handled as a user switch.
     */
    private static final int WALLPAPER_EVENT_CREATE = 0;
    private static final int WALLPAPER_EVENT_START = 1;
    private static final int WALLPAPER_EVENT_USER_SWITCHED = 2;

    /**
     * Starts at WORKSPACE; overview, folders, search and the overlays each set it, and
     * showWorkspace or closeFolder put it back.
     */
    private State mState = State.WORKSPACE;

    private LauncherModel mModel;
    private AssetCache mAssetCache;
    private Stats mStats;
    private WeatherProvider mWeatherProvider;
    private DeviceProfile mDeviceProfile;

    private LauncherRootView mRootView;
    private DragLayer mDragLayer;
    private Workspace mWorkspace;
    private Hotseat mHotseat;
    private PageIndicator mPageIndicator;
    private View mOverviewPanel;
    private FoldersContainerView mFoldersView;
    private View mFolderTutorial;
    private FoldersTransitionController mFoldersController;
    private HotseatController mHotseatController;
    private AllAppsViewController mAllAppsViewController;

    private CustomizationsContainerView mCustomizationsView;
    private WallpapersContainerView mWallpapersView;
    private IconRearrangementContainerView mIconRearrangementView;
    private IconRearrangementHelper mIconRearrangementHelper;
    private GlobalSearchView mGlobalSearchView;
    private GlobalSearchController mGlobalSearchController;

    /**
     * The folder shown in the folders view, or null. At most one is open, since openFolder closes
     * any other before setting this.
     */
    private Folder mOpenFolder;

    /**
     * Set together with SEARCH in setInSearchMode and cleared in setOutSearchMode.
     */
    private boolean mInSearchMode;
    /**
     * Starts true so the first search reads the contacts. It is set again when the contacts
     * change, when READ_CONTACTS is granted and when apps are added; others clear it through
     * setNeedUpdateContactDb.
     */
    private boolean mNeedUpdateContactDb = true;
    /**
     * Set when the package of the applied icon pack is removed; cancelApplyingIconPack clears it.
     */
    private boolean mIconPackNeedChangeToDefault;
    /**
     * True only while updateWallpaperPreview draws, so other code can tell through
     * isWallpaperPreviewUpdating that the home screen is being drawn into the preview.
     */
    private boolean mWallpaperPreviewUpdating;
    /**
     * Set by the first bindAllApplications; nothing here sets it back.
     */
    private boolean mAllAppsLoaded;
    /**
     * Starts true and is false only between onResume and onPause; onNewIntent uses it to tell a
     * home press on the home screen from a return from another app.
     */
    private boolean mPaused = true;
    /**
     * True from startBinding until finishBindingItems. It starts true, so onClick ignores taps
     * until the first bind has finished.
     */
    private boolean mWorkspaceLoading = true;
    /** A (re)bind keeps the quick page showing if it was. */
    private boolean mRestoreQuickPageOnBind;
    /**
     * Keeps the contacts observer registered at most once and lets onDestroy unregister it only if
     * it was registered.
     */
    private boolean mContactsObserverRegistered;

    /**
     * Work to run at the next onResume; the list is emptied each time it runs.
     */
    private final ArrayList<Runnable> mOnResumeCallbacks = new ArrayList<>();
    /** Folder icons by the folder's id, so items inside a folder can find it. */
    private final HashMap<Long, FolderIcon> mFolderIcons = new HashMap<>();

    /**
     * Walks the wrapper chain, so a context that wraps the activity (a themed wrapper a view was
     * inflated with, for example) still yields the Launcher. Any other context falls back to the
     * launcher the app state holds, or null when no app state exists yet.
     */
    public static Launcher getLauncher(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Launcher) {
                return (Launcher) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        LauncherAppState app = LauncherAppState.getInstanceNoCreate();
        return app != null ? app.getLauncher() : null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The app state gets the application context before getInstance is asked for it below.
        LauncherAppState.setApplicationContext(getApplicationContext());
        LauncherAppState app = LauncherAppState.getInstance();
        // The profile is taken once, for the orientation the activity is created in; later code
        // reads this field and never picks the other orientation's profile.
        mDeviceProfile = app.getInvariantDeviceProfile().getDeviceProfile(this);
        mAssetCache = app.getAssetCache();
        mStats = new Stats(this);
        mWeatherProvider = new WeatherProvider(this);
        // The dynamic icons and the clock need the launcher before the model makes their items.
        DynamicIconManager.getInstance().init(this);
        ClockWidget.init(this);
        // setLauncher hands back the model; this activity receives its bind calls as
        // LauncherModel.Callbacks.
        mModel = app.setLauncher(this);

        setContentView(getLauncherLayout());
        // Drawn under the status and navigation bars; the root view passes their insets on.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        // The views are looked up first; the device profile then lays them out for this launcher,
        // which needs them found.
        setupViews();
        mDeviceProfile.layout(this);

        // The quick page is made only when its preference is on, and is placed in the workspace
        // before the loader runs, so startBinding finds custom content to keep.
        if (PreferencesHelper.isQuickPageEnabled(this)) {
            createQuickPage();
            mWorkspace.createCustomContentContainer(getQuickPageView());
            invalidateScheme();
        }
        // Made after the views exist, since its overlay is inflated into mRootView through
        // inflateGlobalSearchView.
        mGlobalSearchController = new GlobalSearchController(this, mAssetCache);
        // Lets search show a redrawn dynamic icon; onDestroy unregisters it.
        DynamicIconManager.getInstance().registerUpdateIconCacheCallback(mIconCacheCallback);
        // Registers only if READ_CONTACTS is already granted; otherwise onRequestPermissionsResult
        // registers it once the grant arrives.
        registerContactsObserver();
        // Registers this activity for app changes; onDestroy removes it again.
        LauncherAppsCompat.getInstance(this).addOnAppsChangedCallback(this);
        onWallpaperEvent(WALLPAPER_EVENT_CREATE);
        // ACTION_USER_FOREGROUND reaches mUserSwitchReceiver when this user comes back to the
        // foreground; onDestroy unregisters it.
        registerReceiver(mUserSwitchReceiver, new IntentFilter(Intent.ACTION_USER_FOREGROUND));

        // The loader starts only after the views and quick page exist, so its bind calls find the
        // workspace and hotseat ready.
        mModel.startLoader();
        // A launch that asks for the quick page opens it; showQuickPage does nothing when the
        // quick page is disabled.
        if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_OPEN_QUICK_PAGE, false)) {
            showQuickPage();
        }
    }

    /** The layout the style configuration names, the H2 one if it names none. */
    private int getLauncherLayout() {
        try {
            // getResourceId throws when the style configuration has no launcher_layout, which
            // selects the H2 layout below.
            return StyleManager.getInstance().getResourceId("launcher_layout");
        } catch (StyleResourceInfo.ResourceIdNotFoundException e) {
            return R.layout.launcher_h2;
        }
    }

    /** A dynamic icon redrawn: search shows its new icon. */
    private final DynamicIconManager.UpdateIconCacheCallback mIconCacheCallback =
            new DynamicIconManager.UpdateIconCacheCallback() {
                @Override
                public void updateIconCacheFinish(ComponentName componentName,
                        UserHandleCompat user) {
                    // Forwards to search, which shows the new icon for that component and user.
                    mGlobalSearchController.updateIconCacheFinish(componentName, user);
                }
            };

    /** Search reloads the contacts when they changed. */
    private final ContentObserver mContactsObserver = new ContentObserver(new Handler()) {
        // The Handler is created with the activity on the main thread, so onChange runs there and
        // needs no locking for the flag.
        @Override
        public void onChange(boolean selfChange) {
            // Only marks the contacts as stale; the reload happens where the flag is read through
            // isNeedUpdateContactDb.
            mNeedUpdateContactDb = true;
        }
    };

    /** Watches the contacts once they may be read. */
    private void registerContactsObserver() {
        // The notifyForDescendants argument true also reports changes under sub-URIs of the
        // contacts table.
        if (!mContactsObserverRegistered && PermissionUtils.hasGrantedPermission(this,
                Manifest.permission.READ_CONTACTS)) {
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                    true, mContactsObserver);
            mContactsObserverRegistered = true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The loop is bounded by the shorter of the two arrays, so a mismatched result cannot
        // index past either one.
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            // Only a granted READ_CONTACTS counts. For example, permissions [CAMERA,
            // READ_CONTACTS] with results [DENIED, GRANTED] skip i=0, and at i=1 mark the contacts
            // stale and register the observer.
            if (Manifest.permission.READ_CONTACTS.equals(permissions[i])
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                mNeedUpdateContactDb = true;
                registerContactsObserver();
            }
        }
    }

    private void setupViews() {
        mRootView = (LauncherRootView) findViewById(R.id.launcher);
        mDragLayer = (DragLayer) findViewById(R.id.drag_layer);
        mWorkspace = (Workspace) findViewById(R.id.workspace);
        mHotseat = (Hotseat) findViewById(R.id.hotseat);
        mPageIndicator = (PageIndicator) findViewById(R.id.page_indicator);
        mOverviewPanel = findViewById(R.id.overview_panel);
        mFoldersView = (FoldersContainerView) findViewById(R.id.folders_container);
        mFolderTutorial = findViewById(R.id.folder_tutorial);

        InvariantDeviceProfile idp = LauncherAppState.getInstance().getInvariantDeviceProfile();
        // Columns first, then rows, both from the invariant profile (the style's grid or its 4x5
        // default).
        mWorkspace.setGridSize(idp.numColumns, idp.numRows);
        mWorkspace.setPageIndicator(mPageIndicator);
        // A long press on the workspace goes to onLongClick, which opens overview.
        mWorkspace.setOnLongClickListener(this);
        // Haptics are off on the view; onLongClick plays its own with FLAG_IGNORE_VIEW_SETTING, so
        // only that one is felt.
        mWorkspace.setHapticFeedbackEnabled(false);

        mHotseatController = new HotseatController(this);
        mHotseatController.setOnLongClickListener(this);
        StyleManager styleManager = StyleManager.getInstance();
        // The style manager is null-checked; a style without a hotseat hides it, and
        // updateWallpaperPreview then leaves it out of the preview.
        if (styleManager != null && !styleManager.showHotSeat()) {
            mHotseat.setVisibility(View.GONE);
        }
        mAllAppsViewController = new AllAppsViewController(this);

        mFoldersController = new FoldersTransitionController(this);
        // The controller is given the folders view and workspace, then gets the drag layer's
        // touches so it can handle the gesture between them.
        mFoldersController.setupViews(mFoldersView, mWorkspace);
        mDragLayer.addTouchController(mFoldersController);

        // Each overlay comes from its own layout and is appended to the root view after its own
        // children, so it draws above the home screen.
        mCustomizationsView = (CustomizationsContainerView) inflateOverlay(
                R.layout.customizations_container);
        mWallpapersView = (WallpapersContainerView) inflateOverlay(R.layout.wallpapers_container);
        mIconRearrangementView = (IconRearrangementContainerView) inflateOverlay(
                R.layout.icon_rearrangement_container);
        // The helper exists only when the rearrangement overlay inflated; code elsewhere checks it
        // for null.
        if (mIconRearrangementView != null) {
            mIconRearrangementHelper = new IconRearrangementHelper(this, mIconRearrangementView);
        }

        // Wired after the overlays exist; setupOverlayButton does nothing for an overlay that is
        // still null.
        setupCustomizationsButton();
        setupWallpapersButton();
        View settingsButton = findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startActivitySafely adds NEW_TASK and the button's screen bounds, and shows a
                // toast if the activity cannot be started.
                startActivitySafely(v, new Intent(Launcher.this, LauncherSettingsActivity.class),
                        null);
            }
        });
        View rearrangementButton = findViewById(R.id.icon_rearrangement_button);
        // The button shows only when the rearrangement overlay exists and the style allows the
        // mode; otherwise it is gone.
        if (mIconRearrangementView != null && styleManager != null
                && styleManager.showIconRearrangement()) {
            rearrangementButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    enterIconRearrangement();
                }
            });
        } else {
            rearrangementButton.setVisibility(View.GONE);
        }
    }

    /**
     * The overlays of other areas (customizations, wallpapers, icon rearrangement) come from
     * their own layouts, added above the home screen, hidden until opened.
     */
    private View inflateOverlay(int resId) {
        // Inflated against mRootView so its layout parameters match the root's type, without
        // attaching; addView below then appends it.
        View v = LayoutInflater.from(this).inflate(resId, mRootView, false);
        // Gone, not just invisible: its pages are made when it first opens.
        v.setVisibility(View.GONE);
        mRootView.addView(v);
        return v;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, after the create event from onCreate.
        onWallpaperEvent(WALLPAPER_EVENT_START);
    }

    /** Hands the launcher's create, start and user switch to the blur wallpaper setup. */
    private void onWallpaperEvent(int event) {
        // One shared handler receives all three events; the code alone picks which of its methods
        // runs.
        H2BlurWallpaperEventHandler handler = H2BlurWallpaperEventHandler.getInstance();
        if (event == WALLPAPER_EVENT_CREATE) {
            handler.onLauncherCreate(this);
        } else if (event == WALLPAPER_EVENT_START) {
            handler.onLauncherStart(this);
        } else {
            handler.onUserSwitched(this);
        }
    }

    /** This user came to the foreground again: its wallpaper setup is checked. */
    private final BroadcastReceiver mUserSwitchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any ACTION_USER_FOREGROUND broadcast is handed on as a user switch.
            onWallpaperEvent(WALLPAPER_EVENT_USER_SWITCHED);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        // The quick page is told it shows again; true is passed here, false when it is reached by
        // a page change.
        if (mWorkspace.isOnCustomContent()) {
            onQuickPageShow(true);
        }
        // The list is copied and cleared before running, so a callback that queues another one
        // adds it for the next resume instead of changing the list being iterated.
        ArrayList<Runnable> callbacks = new ArrayList<>(mOnResumeCallbacks);
        mOnResumeCallbacks.clear();
        for (Runnable r : callbacks) {
            r.run();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPaused = true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent then returns this latest intent and not the one the activity was created with.
        setIntent(intent);
        // Only a MAIN intent, the home press, closes modes and moves pages.
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            // Home: leave whatever mode is open.
            closeOverlays();
            if (intent.getBooleanExtra(EXTRA_OPEN_QUICK_PAGE, false)) {
                showQuickPage();
            } else if (!mPaused || mWorkspace.isOnCustomContent()) {
                mWorkspace.snapToPage(mWorkspace.getDefaultPage());
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_CUSTOM_ICON) {
            // A pick is applied only for RESULT_OK with data and a pending component; any other
            // result just clears the pending pick below.
            if (resultCode == RESULT_OK && data != null && mCustomIconComponent != null) {
                // The drawable the user picked becomes the app's custom icon.
                UserHandleCompat user = UserHandleCompat.myUserHandle();
                // Stored for the current user under the flattened component name, with the icon
                // pack and the resource name the selector returned.
                CustomInfoHelper.setCustomIconForComponent(this, user,
                        mCustomIconComponent.flattenToString(), mCustomIconPack,
                        data.getStringExtra(CustomIconSelectorActivity.RESOURCE_NAME_EXTRA));
                // The cache drops the old icon for the component, then the model reloads icons so
                // the views show the new one.
                mAssetCache.changeCustomIcon(user, mCustomIconComponent);
                mModel.reloadIcons();
            }
            // Cleared whether or not a pick was made, so a later result with this code applies
            // nothing.
            mCustomIconComponent = null;
            // The pick's result must not reach the wallpapers view below.
            return;
        }
        // Other results go to the wallpapers view only while it is open; otherwise they are
        // dropped.
        if (mWallpapersView != null && mState == State.WALLPAPERS) {
            mWallpapersView.init(requestCode, resultCode, data);
        }
    }

    /**
     * Lets the user pick the app's icon among the drawables of an icon pack; the choice comes
     * back in onActivityResult.
     */
    public void startCustomIconSelector(ComponentName component, String iconPackPackage) {
        // Kept for onActivityResult, which needs both the component and the pack.
        mCustomIconComponent = component;
        mCustomIconPack = iconPackPackage;
        // The selector gets the app's package and the pack's package as extras; the component
        // itself stays here.
        Intent intent = new Intent(this, CustomIconSelectorActivity.class)
                .putExtra("app_package", component.getPackageName())
                .putExtra("icon_pack_package", iconPackPackage);
        Utilities.startActivityForResultSafely(this, intent, REQUEST_PICK_CUSTOM_ICON);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Each part is null-checked and drops what it holds according to the trim level.
        if (mGlobalSearchController != null) {
            mGlobalSearchController.onSystemLowMemory(level);
        }
        if (mCustomizationsView != null) {
            mCustomizationsView.onSystemLowMemory(level);
        }
        if (mWallpapersView != null) {
            mWallpapersView.onSystemLowMemory(level);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registrations made in onCreate, in turn.
        LauncherAppsCompat.getInstance(this).removeOnAppsChangedCallback(this);
        unregisterReceiver(mUserSwitchReceiver);
        DynamicIconManager.getInstance().unregisterUpdateIconCacheCallback(mIconCacheCallback);
        if (mContactsObserverRegistered) {
            getContentResolver().unregisterContentObserver(mContactsObserver);
        }
        mWeatherProvider.unregisterContentObserver(getContentResolver());
        LauncherAppState app = LauncherAppState.getInstanceNoCreate();
        // The app state is cleared only while it still points at this activity, so a different
        // launcher registered since is left in place.
        if (app != null && app.getLauncher() == this) {
            app.setLauncher(null);
        }
        if (mGlobalSearchController != null) {
            // Search closes its database with the activity that created the controller.
            mGlobalSearchController.closeGlobalSearchDatabase();
        }
        // The dynamic icon manager and the clock were set up with this activity in onCreate and
        // are released with it.
        DynamicIconManager.getInstance().onDestroy();
        if (ClockWidget.getInstance() != null) {
            ClockWidget.getInstance().release();
        }
    }

    @Override
    public void onBackPressed() {
        switch (mState) {
            case SEARCH:
                // Search hides itself, with animation; the state goes back through
                // setOutSearchMode.
                mGlobalSearchController.hideGlobalSearch();
                return;
            case FOLDERS:
                closeFolder();
                return;
            case CUSTOMIZATIONS:
                // The cards are saved before hiding; showOverviewPanel then sets OVERVIEW, so a
                // second back leaves overview.
                mCustomizationsView.saveCustomizations();
                mCustomizationsView.animateToState(BaseCardContainer.State.INVISIBLE,
                        OVERLAY_ANIM_DURATION);
                showOverviewPanel(true);
                return;
            case WALLPAPERS:
                mWallpapersView.saveWallpaperCustomizations();
                // The other cards' save ends by deleting the crop files, which the wallpaper save
                // may still read: it waits for that save.
                if (!mWallpapersView.waitUntilWallpaperSaved(mWallpapersView::saveCustomizations)) {
                    // When waitUntilWallpaperSaved returns false, saveCustomizations runs here
                    // directly instead of through it.
                    mWallpapersView.saveCustomizations();
                }
                mWallpapersView.animateToState(BaseCardContainer.State.INVISIBLE,
                        OVERLAY_ANIM_DURATION);
                showOverviewPanel(true);
                return;
            case ICON_REARRANGEMENT:
                // A folder opened in the mode closes first; the mode stays.
                if (mOpenFolder != null) {
                    // closeFolder sets WORKSPACE only from FOLDERS, so ICON_REARRANGEMENT remains
                    // and the next back leaves the mode.
                    closeFolder();
                } else {
                    exitIconRearrangement();
                }
                return;
            case OVERVIEW:
                // Overview is left with animation, to WORKSPACE.
                showWorkspace(true);
                return;
            case WORKSPACE:
            default:
                // On the quick page each back undoes one step: first its drawer closes, then its
                // item editing ends, and only then the workspace snaps to the default page.
                if (mWorkspace.isOnCustomContent()) {
                    if (isDrawerOpen()) {
                        closeDrawer();
                    } else if (isEditingQuickPageItem()) {
                        leaveQuickPageEditMode();
                    } else {
                        mWorkspace.snapToPage(mWorkspace.getDefaultPage());
                    }
                }
                // The home screen itself is not left by back.
        }
    }

    /** Closes every overlay and mode without animation, as home is pressed. */
    private void closeOverlays() {
        // Unlike back, no step is left open: this runs for home and before the quick page shows.
        switch (mState) {
            case SEARCH:
                mGlobalSearchController.hideGlobalSearchWithoutAnimation();
                break;
            case FOLDERS:
                closeFolder();
                break;
            case ICON_REARRANGEMENT:
                exitIconRearrangement();
                break;
            case CUSTOMIZATIONS:
            case WALLPAPERS:
            case OVERVIEW:
                // These three reuse back: customizations and wallpapers save and return to
                // OVERVIEW, which the check below then leaves without animation. Example: from
                // CUSTOMIZATIONS, back saves and sets OVERVIEW, then showWorkspace(false) sets
                // WORKSPACE; from OVERVIEW, back already sets WORKSPACE and the check skips.
                onBackPressed();
                if (mState != State.WORKSPACE) {
                    showWorkspace(false);
                }
                break;
            default:
                break;
        }
    }

    // ---- Services it hands out -----------------------------------------------------------------

    @Override
    public Stats getStats() {
        return mStats;
    }

    @Override
    public AssetCache getAssetCache() {
        return mAssetCache;
    }

    @Override
    public LauncherModel getModel() {
        return mModel;
    }

    public WeatherProvider getWeatherProvider() {
        return mWeatherProvider;
    }

    public DeviceProfile getDeviceProfile() {
        // The profile chosen in onCreate, for the orientation at creation.
        return mDeviceProfile;
    }

    // ---- Views ---------------------------------------------------------------------------------

    public Workspace getWorkspace() {
        return mWorkspace;
    }

    public Hotseat getHotseat() {
        return mHotseat;
    }

    /** The layout style in use has no apps drawer. */
    public AppsView getAppsView() {
        return null;
    }

    public AllAppsViewController getAllAppsViewController() {
        return mAllAppsViewController;
    }

    public LauncherCallbacks getLauncherCallbacks() {
        return null;
    }

    public DragLayer getDragLayer() {
        return mDragLayer;
    }

    public PageIndicator getPageIndicator() {
        return mPageIndicator;
    }

    public WallpapersContainerView getWallpapersView() {
        return mWallpapersView;
    }

    public CustomizationsContainerView getCustomizationsView() {
        return mCustomizationsView;
    }

    public State getState() {
        return mState;
    }

    // ---- Quick page ----------------------------------------------------------------------------

    /** Shows the quick page: the workspace's custom-content screen. */
    public void showQuickPage() {
        // Without a custom-content screen (the quick page disabled) nothing happens.
        if (!mWorkspace.hasCustomContent()) {
            return;
        }
        // Modes and overlays are closed first, so the quick page shows on the plain home screen.
        closeOverlays();
        // Page 0 is the custom-content screen when one exists; bindScreens uses 0 for it as well.
        mWorkspace.snapToPage(0);
    }

    /** Called by the workspace when it settles on a page. */
    void onWorkspacePageChanged(boolean onCustomContent) {
        // The workspace reports each settled page; the quick page is told whether it now shows.
        if (onCustomContent) {
            onQuickPageShow(false);
        } else {
            onQuickPageHide();
        }
    }

    // ---- Items ---------------------------------------------------------------------------------

    /** Makes the view of an app item for the given parent (workspace page, hotseat or folder). */
    public View createShortcut(CellLayout parent, ShortcutInfo info) {
        // The item counts as inside a folder if its parent is the open folder's content, sits
        // under a FolderScrollView, or its container is a folder id (0 or more). Java groups the
        // first two tests by &&, then ||.
        boolean inFolder = mOpenFolder != null && parent == mOpenFolder.getContent()
                || parent.getParent() instanceof FolderScrollView
                || info.container >= 0;
        BubbleTextView view;
        // Dynamic shortcuts build their own view with the folder or normal icon style; the rest
        // inflate the folder or workspace icon layout.
        if (info instanceof IDynamicShortcut) {
            view = ((IDynamicShortcut) info).createShortcutView(this, parent, false,
                    inFolder ? R.style.Icon_Folder : R.style.Icon);
        } else {
            view = (BubbleTextView) LayoutInflater.from(this).inflate(
                    inFolder ? R.layout.folder_application : R.layout.app_icon, parent, false);
        }
        view.applyFromShortcutInfo(info, false, false);
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        // Long presses play their haptics from onLongClick, not from the view.
        view.setHapticFeedbackEnabled(false);
        return view;
    }

    public Drawable createIconDrawable(Bitmap icon) {
        FastBitmapDrawable d = new FastBitmapDrawable(icon);
        // Filtering smooths the bitmap when it is drawn at a size other than its own.
        d.setFilterBitmap(true);
        resizeIconDrawable(d);
        return d;
    }

    /** Gives an icon drawable the size of the workspace icons, at the size the user chose. */
    public void resizeIconDrawable(Drawable icon) {
        // The workspace icon size times the user's icon scale, truncated. Example: iconSizePx 147
        // and a scale of 1.1 give 161.7, so bounds of 161 by 161.
        int size = (int) (mDeviceProfile.iconSizePx * Utilities.getIconScaleValue(this));
        icon.setBounds(0, 0, size, size);
    }

    /** The view id of an item: the item's own id, so a restored view finds its item. */
    public int getViewIdForItem(ShortcutInfo info) {
        // The item's database id narrowed to int, so a view restored by id maps back to the same
        // item.
        return (int) info.id;
    }

    public boolean isHotseatLayout(CellLayout layout) {
        return mHotseatController.isHotseatLayout(layout);
    }

    /** Adds a new, empty folder at the cell and stores it. */
    public FolderIcon addFolder(CellLayout layout, long container, long screenId, int cellX,
            int cellY) {
        FolderInfo folderInfo = new FolderInfo();
        folderInfo.title = getText(R.string.folder_name);
        folderInfo.container = container;
        folderInfo.screenId = screenId;
        folderInfo.cellX = cellX;
        folderInfo.cellY = cellY;
        folderInfo.user = UserHandleCompat.myUserHandle();
        // Stored at once: the new folder's id is the container of what goes in it.
        LauncherModel.addItemToDatabase(this, folderInfo);
        FolderIcon icon = FolderIcon.fromXml(R.layout.folder_icon, this, layout, folderInfo);
        // Registered under the id the database just gave it, so bindItem can put items into it and
        // removeFolder can find it.
        mFolderIcons.put(folderInfo.id, icon);
        // A new folder takes one cell by one.
        mWorkspace.addInScreen(icon, container, screenId, cellX, cellY, 1, 1);
        return icon;
    }

    private void deleteItemFromDatabase(final ItemInfo info) {
        // The background task keeps the application context, not the activity.
        final Context context = getApplicationContext();
        // The delete is posted to TaskWorker instead of running on the calling thread.
        TaskWorker.get().post(new Runnable() {
            @Override
            public void run() {
                LauncherModel.deleteItemFromDatabase(context, info);
            }
        });
    }

    /** Puts an item of the model on the screen. */
    private void bindItem(ItemInfo item) {
        // Items of the rearrangement panel are not put on the home screen here.
        if (item.container == LauncherSettings.Favorites.CONTAINER_ICON_REARRANGEMENT) {
            return;
        }
        // A container of 0 or more is a folder id: the item goes into the folder's info rather
        // than a cell. The contains check keeps a repeated bind from adding it twice; if its
        // folder is not bound, the item is skipped.
        if (item.container >= 0) {
            // An item inside a folder.
            FolderIcon folderIcon = mFolderIcons.get(item.container);
            if (folderIcon != null && item instanceof ShortcutInfo
                    && !folderIcon.getFolderInfo().contains((ShortcutInfo) item)) {
                folderIcon.getFolderInfo().add((ShortcutInfo) item);
            }
            return;
        }
        // The hotseat layout, or the workspace screen with that id; null when no such screen was
        // inserted.
        CellLayout layout = getCellLayout(item.container, item.screenId);
        if (layout == null) {
            Logger.w(TAG, "no screen for item %s", item);
            return;
        }
        View view;
        // Apps, shortcuts and deep shortcuts all get an icon view from createShortcut.
        switch (item.itemType) {
            case LauncherSettings.Favorites.ITEM_TYPE_APPLICATION:
            case LauncherSettings.Favorites.ITEM_TYPE_SHORTCUT:
            case LauncherSettings.Favorites.ITEM_TYPE_DEEP_SHORTCUT:
                view = createShortcut(layout, (ShortcutInfo) item);
                break;
            case LauncherSettings.Favorites.ITEM_TYPE_FOLDER:
                FolderInfo folderInfo = (FolderInfo) item;
                FolderIcon folderIcon = FolderIcon.fromXml(R.layout.folder_icon, this, layout,
                        folderInfo);
                // Registered so the items bound after it (bindItems binds folders first) find
                // their folder.
                mFolderIcons.put(folderInfo.id, folderIcon);
                view = folderIcon;
                break;
            case LauncherSettings.Favorites.ITEM_TYPE_APPWIDGET:
            case LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_APPWIDGET:
                view = createWidgetView((LauncherAppWidgetInfo) item);
                break;
            default:
                Logger.w(TAG, "unknown item type %d", item.itemType);
                return;
        }
        // createWidgetView returns null when the widget cannot be shown yet; the item then has no
        // view.
        if (view == null) {
            return;
        }
        // The tag ties the view to its item; onClick, bindAppsUpdated and the remove calls read
        // it.
        view.setTag(item);
        if (item.container == LauncherSettings.Favorites.CONTAINER_HOTSEAT) {
            // For hotseat items screenId is the position, so the hotseat is first made ready for
            // that rank.
            mHotseat.ensureRank((int) item.screenId);
        }
        // The span comes from the item, so a widget covers its full cell area.
        mWorkspace.addInScreen(view, item.container, item.screenId, item.cellX, item.cellY,
                item.spanX, item.spanY);
    }

    private CellLayout getCellLayout(long container, long screenId) {
        // Hotseat items ignore screenId when choosing the layout; everything else is looked up by
        // screen id.
        if (container == LauncherSettings.Favorites.CONTAINER_HOTSEAT) {
            return mHotseat.getLayout();
        }
        return mWorkspace.getScreenWithId(screenId);
    }

    /** The clock is the app's own widget; other widgets come from the widget host. */
    private View createWidgetView(LauncherAppWidgetInfo info) {
        // The custom item type or the custom widget id both mean the app's own clock. Only a
        // provider class equal to ClockWidget's gets a view: the clock's initial layout in a plain
        // FrameLayout, whose long press opens overview like the workspace.
        if (info.itemType == LauncherSettings.Favorites.ITEM_TYPE_CUSTOM_APPWIDGET
                || info.appWidgetId == LauncherAppWidgetInfo.CUSTOM_WIDGET_ID) {
            ClockWidget clock = ClockWidget.getInstance();
            if (clock == null || info.providerName == null
                    || !ClockWidget.class.getName().equals(info.providerName.getClassName())) {
                return null;
            }
            FrameLayout host = new FrameLayout(this);
            LayoutInflater.from(this).inflate(clock.getProviderInfo().initialLayout, host, true);
            host.setOnLongClickListener(this);
            return host;
        }
        // A widget whose provider is not ready yet gets no view.
        if (info.hasRestoreFlag(LauncherAppWidgetInfo.FLAG_PROVIDER_NOT_READY)) {
            return null;
        }
        // Null when the widget id is no longer bound to a provider.
        AppWidgetProviderInfo providerInfo =
                AppWidgetManager.getInstance(this).getAppWidgetInfo(info.appWidgetId);
        if (providerInfo == null) {
            return null;
        }
        AppWidgetHostView hostView = LauncherAppState.getInstance().getAppWidgetHost()
                .createView(this, info.appWidgetId, providerInfo);
        // The item keeps its host view.
        info.hostView = hostView;
        return hostView;
    }

    // ---- LauncherModel.Callbacks ---------------------------------------------------------------

    @Override
    public void startBinding() {
        // Taps are ignored from here until finishBindingItems.
        mWorkspaceLoading = true;
        // An open folder is closed before its view and entry are dropped.
        if (mOpenFolder != null) {
            closeFolder();
        }
        // Cleared because every folder is bound again and registers itself afresh.
        mFolderIcons.clear();
        // Remembered before the screens are removed, so bindScreens can return to the quick page.
        mRestoreQuickPageOnBind = mWorkspace.isOnCustomContent();
        // The quick page view is taken before removeAllWorkspaceScreens drops the custom-content
        // screen, then put back below.
        View customContent = mWorkspace.hasCustomContent() ? getQuickPageView() : null;
        mWorkspace.removeAllWorkspaceScreens();
        mHotseat.resetLayout();
        if (customContent != null) {
            mWorkspace.createCustomContentContainer(customContent);
        }
    }

    @Override
    public void bindScreens(ArrayList<Long> orderedScreenIds) {
        // Screens are inserted in the model's order.
        for (Long id : orderedScreenIds) {
            mWorkspace.insertNewWorkspaceScreen(id);
        }
        // With no stored screens one screen with id 0 is still made, so the workspace always has a
        // page for items.
        if (orderedScreenIds.isEmpty()) {
            mWorkspace.insertNewWorkspaceScreen(0);
        }
        // Back to the quick page if it showed before the bind and still exists; otherwise the
        // default page.
        mWorkspace.setCurrentPage(mRestoreQuickPageOnBind && mWorkspace.hasCustomContent()
                ? 0 : mWorkspace.getDefaultPage());
    }

    @Override
    public void bindItems(ArrayList<ItemInfo> items) {
        // Folders first, so the items inside them find their folder.
        for (ItemInfo item : items) {
            // Example: items [app in folder 7, folder 7] bind folder 7 in this pass, then add the
            // app to its info in the second pass.
            if (item instanceof FolderInfo) {
                bindItem(item);
            }
        }
        for (ItemInfo item : items) {
            if (!(item instanceof FolderInfo)) {
                bindItem(item);
            }
        }
    }

    @Override
    public void finishBindingItems() {
        // Taps work again from here.
        mWorkspaceLoading = false;
        // Each folder lays out its contents once all of its items have been added.
        for (FolderIcon icon : mFolderIcons.values()) {
            icon.getFolder().rearrangeChildren();
        }
        mWorkspace.requestLayout();
        Logger.d(TAG, "bound %d pages", mWorkspace.getChildCount());
    }

    @Override
    public void bindAllApplications(ArrayList<AppInfo> apps) {
        // The flag is read through isAllAppsLoaded; the controller holds the list.
        mAllAppsLoaded = true;
        mAllAppsViewController.setApps(apps);
    }

    @Override
    public void bindAppsAdded(ArrayList<AppInfo> apps, ArrayList<ItemInfo> newWorkspaceItems) {
        if (newWorkspaceItems != null) {
            for (ItemInfo item : newWorkspaceItems) {
                // A new desktop item whose screen does not exist gets that screen first; otherwise
                // bindItem would find no layout and only log.
                if (item.container == LauncherSettings.Favorites.CONTAINER_DESKTOP
                        && mWorkspace.getScreenWithId(item.screenId) == null) {
                    mWorkspace.insertNewWorkspaceScreen(item.screenId);
                }
            }
            // Goes through bindItems so new folders bind before their contents.
            bindItems(newWorkspaceItems);
        }
        if (apps != null) {
            mAllAppsViewController.addApps(apps);
            // Search is told once per package. Example: three AppInfos from two packages give two
            // onPackageAdded calls.
            HashSet<String> packages = new HashSet<>();
            for (AppInfo app : apps) {
                if (packages.add(app.getPkgName())) {
                    mGlobalSearchController.onPackageAdded(app.getPkgName(), app.user, mAssetCache);
                }
            }
        }
        // New apps can change what search shows, so its data is read again.
        mNeedUpdateContactDb = true;
    }

    @Override
    public void bindAppsUpdated(ArrayList<AppInfo> apps) {
        // A set of the updated components, so each view is matched by a hash lookup.
        HashSet<ComponentName> components = new HashSet<>();
        for (AppInfo app : apps) {
            components.add(app.componentName);
        }
        // The workspace's item views, plus the children of every bound folder, including folders
        // that are closed.
        ArrayList<View> views = mWorkspace.getAllItemViews();
        for (FolderIcon icon : mFolderIcons.values()) {
            CellLayout content = icon.getFolder().getContent();
            ShortcutAndWidgetContainer c = content.getShortcutsAndWidgets();
            for (int i = 0; i < c.getChildCount(); i++) {
                views.add(c.getChildAt(i));
            }
        }
        for (View v : views) {
            // A shortcut whose target is one of the updated components takes its icon and label
            // from the info again; folder icons are just redrawn.
            if (v instanceof BubbleTextView && v.getTag() instanceof ShortcutInfo) {
                ShortcutInfo info = (ShortcutInfo) v.getTag();
                if (components.contains(info.getTargetComponent())) {
                    ((BubbleTextView) v).applyFromShortcutInfo(info, false, false);
                }
            } else if (v instanceof FolderIcon) {
                v.invalidate();
            }
        }
        // The apps list and search get the same updates.
        mAllAppsViewController.updateApps(apps);
        for (AppInfo app : apps) {
            mGlobalSearchController.updateAppInfo(app.componentName, app.user);
        }
        // The quick page's cards show app icons and labels too.
        onComponentChanged();
    }

    @Override
    public void bindAppsRemoved(ArrayList<String> packageNames, UserHandleCompat user) {
        // A set of the package names, for the lookups in matches.
        HashSet<String> packages = new HashSet<>(packageNames);
        for (View v : mWorkspace.getAllItemViews()) {
            Object tag = v.getTag();
            // An icon's parent is the cell layout's children container, whose parent is the
            // CellLayout it is removed from.
            if (tag instanceof ShortcutInfo && matches((ShortcutInfo) tag, packages, user)) {
                ((CellLayout) v.getParent().getParent()).removeView(v);
            } else if (tag instanceof FolderInfo) {
                FolderInfo folderInfo = (FolderInfo) tag;
                // Iterates over a copy, since remove changes the folder's contents.
                for (ShortcutInfo info : new ArrayList<>(folderInfo.contents)) {
                    if (matches(info, packages, user)) {
                        folderInfo.remove(info);
                    }
                }
                // A folder left empty is removed from the screen and its row deleted.
                if (folderInfo.contents.isEmpty()) {
                    removeFolder((FolderIcon) v);
                }
            }
        }
        // The rearrangement panel drops the same items; its screens are refreshed only while the
        // mode is open.
        if (mIconRearrangementHelper != null) {
            mIconRearrangementHelper.removeItemsByPackageName(packageNames, user);
            if (isIconRearrangementMode()) {
                mIconRearrangementHelper.processPackagedUpdateScreenChanged();
            }
        }
        // Search rebuilds its app list once for each removed package.
        for (String packageName : packageNames) {
            mGlobalSearchController.updateAllAppsList(packageName, mAssetCache);
        }
    }

    @Override
    public void bindComponentsRemoved(HashSet<ComponentName> components, UserHandleCompat user) {
        // Here the user must equal the item's user exactly; unlike matches, there is no case where
        // a null user matches all.
        for (View v : mWorkspace.getAllItemViews()) {
            Object tag = v.getTag();
            if (tag instanceof ShortcutInfo
                    && components.contains(((ShortcutInfo) tag).getTargetComponent())
                    && user.equals(((ShortcutInfo) tag).user)) {
                ((CellLayout) v.getParent().getParent()).removeView(v);
            }
        }
        for (ComponentName component : components) {
            mGlobalSearchController.updateAllAppsList(component.getPackageName(), mAssetCache);
        }
    }

    private static boolean matches(ShortcutInfo info, HashSet<String> packages,
            UserHandleCompat user) {
        // A null user on either side matches any user. Example: user null and a package in the set
        // means the item's target package alone decides.
        ComponentName cn = info.getTargetComponent();
        return cn != null && packages.contains(cn.getPackageName())
                && (user == null || info.user == null || user.equals(info.user));
    }

    private void removeFolder(FolderIcon icon) {
        // Closed first, so mOpenFolder does not keep pointing at a removed folder.
        if (icon.getFolder() == mOpenFolder) {
            closeFolder();
        }
        ViewParent parent = icon.getParent();
        // The icon is removed from the CellLayout two levels up, only if it is still attached
        // there.
        if (parent != null && parent.getParent() instanceof CellLayout) {
            ((CellLayout) parent.getParent()).removeView(icon);
        }
        mFolderIcons.remove(icon.getFolderInfo().id);
        // Marked destroyed so closeFolder does not try to remove it again.
        icon.getFolder().setDestroyed();
        deleteItemFromDatabase(icon.getFolderInfo());
    }

    @Override
    public void onPackageRemoved(String packageName, UserHandleCompat user) {
        super.onPackageRemoved(packageName, user);
        // The applied icon pack went: the icons fall back, and the icon card (told after this)
        // stores the default pack.
        if (packageName.equals(mAssetCache.getCurrentAssetPackName())) {
            // The flag is set before the reload, so code told of the removal afterwards can read
            // it through isIconPackNeedChangeToDefault.
            setIconPackNeedChangeToDefault(true);
            mModel.reloadIcons();
        }
    }

    @Override
    public void onPackagesSuspended(String[] packageNames, UserHandleCompat user) {
    }

    @Override
    public void onPackagesUnsuspended(String[] packageNames, UserHandleCompat user) {
    }

    // ---- Taps ----------------------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        // Taps on detached views and taps during a bind are ignored.
        if (v.getWindowToken() == null || mWorkspaceLoading) {
            return;
        }
        Object tag = v.getTag();
        if (tag instanceof ShortcutInfo) {
            // In rearrangement mode a tapped icon goes to the panel instead of launching.
            if (isIconRearrangementMode() && mIconRearrangementHelper != null) {
                mIconRearrangementHelper.addShortcut(v);
                return;
            }
            // Overview, search and the overlays do not launch apps.
            if (mState != State.WORKSPACE && mState != State.FOLDERS) {
                return;
            }
            ShortcutInfo info = (ShortcutInfo) tag;
            Intent intent = info.getIntent();
            if (intent == null) {
                return;
            }
            // Only launches that started are recorded in the stats.
            if (startActivitySafely(v, intent, info)) {
                mStats.recordLaunch(v, intent, info, info, info.user);
            }
        } else if (tag instanceof FolderInfo && v instanceof FolderIcon) {
            // Folders open from the plain workspace or inside rearrangement mode, not from
            // overview or overlays.
            if (mState == State.WORKSPACE || isIconRearrangementMode()) {
                openFolder((FolderIcon) v);
            }
        } else if (mState == State.OVERVIEW && v instanceof CellLayout) {
            showWorkspace(true);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (mState == State.OVERVIEW) {
            return false;
        }
        // Overview opens only from the plain workspace, not on the quick page and not while pages
        // are moving.
        if (mState != State.WORKSPACE || mWorkspace.isPageMoving()
                || mWorkspace.isOnCustomContent()) {
            return false;
        }
        // FLAG_IGNORE_VIEW_SETTING plays the feedback although setupViews turned haptics off on
        // the workspace.
        mWorkspace.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS,
                HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        showOverviewMode(true);
        // True consumes the long press.
        return true;
    }

    public boolean startActivitySafely(View v, Intent intent, Object tag) {
        // NEW_TASK is needed to start an activity from the home task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The source bounds are the view's rectangle on screen. Example: a 150x180 view at (100,
        // 400) gives Rect(100, 400, 250, 580).
        if (v != null) {
            int[] pos = new int[2];
            v.getLocationOnScreen(pos);
            intent.setSourceBounds(new Rect(pos[0], pos[1],
                    pos[0] + v.getWidth(), pos[1] + v.getHeight()));
        }
        try {
            // The user comes from an ItemInfo tag; any other tag, or none, means the current user.
            UserHandleCompat user = tag instanceof ItemInfo ? ((ItemInfo) tag).user : null;
            if (user == null || user.equals(UserHandleCompat.myUserHandle())) {
                startActivity(intent);
            } else {
                // Another profile's app is started through LauncherApps with the component and
                // source bounds; the rest of the intent is not passed.
                LauncherApps launcherApps = (LauncherApps) getSystemService(LAUNCHER_APPS_SERVICE);
                launcherApps.startMainActivity(intent.getComponent(), user.getUser(),
                        intent.getSourceBounds(), null);
            }
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
            Logger.e(TAG, "unable to launch %s", intent, e);
            return false;
        }
    }

    public void addOnResumeCallback(Runnable callback) {
        // Runs at the next onResume, even if the activity is already resumed now.
        mOnResumeCallbacks.add(callback);
    }

    // ---- Folders -------------------------------------------------------------------------------

    Folder getOpenFolder() {
        return mOpenFolder;
    }

    public void openFolder(FolderIcon folderIcon) {
        Folder folder = folderIcon.getFolder();
        // A tap on the folder already open does nothing.
        if (mOpenFolder == folder) {
            return;
        }
        if (mOpenFolder != null) {
            // Only one folder is open at a time.
            closeFolder();
        }
        mOpenFolder = folder;
        folder.getInfo().opened = true;
        // The contents are laid out again before the folder joins the folders view.
        folder.rearrangeChildren();
        mFoldersView.addFolder(folder);
        // The margins depend on whether rearrangement mode is open.
        mFoldersView.adjustMarginForIconRearrangeMode(this);
        if (isIconRearrangementMode()) {
            mIconRearrangementHelper.onFolderOpen();
        }
        // The state change and the transition happen in showFoldersView.
        showFoldersView(true);
    }

    public FoldersTransitionController getFoldersController() {
        return mFoldersController;
    }

    public boolean isFoldersViewVisible() {
        return mFoldersView != null && mFoldersView.getVisibility() == View.VISIBLE;
    }

    public void showFoldersView(boolean animated) {
        if (mOpenFolder == null) {
            return;
        }
        // Rearrangement mode keeps its state, so back closes the folder first and then leaves the
        // mode.
        if (!isIconRearrangementMode()) {
            mState = State.FOLDERS;
        }
        AnimatorSet anim = LauncherAnimUtils.createAnimatorSet();
        // A duration of 0 jumps straight to the folders view.
        mFoldersController.animateToFolders(anim, animated
                ? getResources().getInteger(R.integer.config_foldersTransitionTime) : 0);
        anim.start();
    }

    public void closeFolder() {
        if (mOpenFolder == null) {
            return;
        }
        Folder folder = mOpenFolder;
        // Cleared before the rest, so removeFolder below sees no open folder and does not call
        // closeFolder again.
        mOpenFolder = null;
        if (folder.isEditingName()) {
            // An unfinished name edit is committed before the folder closes.
            folder.doneEditingFolderName(true);
        }
        folder.getInfo().opened = false;
        // Only FOLDERS returns to WORKSPACE; rearrangement mode stays.
        if (mState == State.FOLDERS) {
            mState = State.WORKSPACE;
        }
        // A transition already running is not started again.
        if (!mFoldersController.isAnimating()) {
            AnimatorSet anim = LauncherAnimUtils.createAnimatorSet();
            mFoldersController.animateToWorkspace(anim,
                    getResources().getInteger(R.integer.config_foldersTransitionTime));
            anim.start();
        }
        if (isIconRearrangementMode()) {
            mIconRearrangementHelper.onFolderClosed();
        }
        // A folder closed empty is removed and deleted, unless removeFolder already destroyed it.
        if (folder.getItemCount() == 0 && !folder.isDestroyed()) {
            removeFolder(folder.getFolderIcon());
        }
    }

    /** A hint under the first opened folder that a swipe down closes it. */
    public void showFolderTutorial() {
        SharedPreferences prefs = getSharedPreferences(
                LauncherAppState.getSharedPreferencesKey(), MODE_PRIVATE);
        // Shown only if the tutorial view exists and has not been shown before; apply writes the
        // flag in the background.
        if (mFolderTutorial != null && !prefs.getBoolean(PREF_FOLDER_TUTORIAL_SHOWN, false)) {
            mFolderTutorial.setVisibility(View.VISIBLE);
            prefs.edit().putBoolean(PREF_FOLDER_TUTORIAL_SHOWN, true).apply();
        }
    }

    public void dismissFolderTutorial() {
        if (mFolderTutorial != null) {
            mFolderTutorial.setVisibility(View.GONE);
        }
    }

    // ---- Icon rearrangement --------------------------------------------------------------------

    public boolean isIconRearrangementMode() {
        return mState == State.ICON_REARRANGEMENT;
    }

    public IconRearrangementHelper getIconRearrangementHelper() {
        return mIconRearrangementHelper;
    }

    private void enterIconRearrangement() {
        // Nothing happens when the rearrangement overlay was not inflated.
        if (mIconRearrangementView == null) {
            return;
        }
        mState = State.ICON_REARRANGEMENT;
        // The overview panel is hidden while the mode's overlay shows.
        mOverviewPanel.setVisibility(View.INVISIBLE);
        mIconRearrangementView.setVisibility(View.VISIBLE);
        mIconRearrangementView.animateToState(BaseCardContainer.State.VISIBLE,
                OVERLAY_ANIM_DURATION);
    }

    private void exitIconRearrangement() {
        // An open folder closes before the mode goes.
        if (mOpenFolder != null) {
            closeFolder();
        }
        mIconRearrangementView.animateToState(BaseCardContainer.State.INVISIBLE,
                OVERLAY_ANIM_DURATION);
        // showWorkspace sets WORKSPACE and scales the workspace back.
        showWorkspace(true);
    }

    // ---- Overview, customizations, wallpapers --------------------------------------------------

    /** Shrinks the workspace and shows the buttons for wallpapers, customizations, settings. */
    public void showOverviewMode(boolean animated) {
        // Already in overview: nothing happens.
        if (mState == State.OVERVIEW) {
            return;
        }
        // The quick page is left at once (duration 0), so overview shrinks a normal page.
        if (mWorkspace.isOnCustomContent()) {
            mWorkspace.snapToPage(mWorkspace.getDefaultPage(), 0);
        }
        mState = State.OVERVIEW;
        // The shrink is a percentage; for example 70 gives a scale of 0.7. The hotseat and page
        // indicator fade to 0.
        float scale = getResources().getInteger(R.integer.config_workspaceOverviewShrinkPercentage)
                / 100f;
        animateWorkspace(scale, mWorkspace.getOverviewModeTranslationY(), 0f, animated);
        showOverviewPanel(animated);
        // Each page gets this listener, so tapping a page in overview returns to the workspace.
        for (int i = 0; i < mWorkspace.getChildCount(); i++) {
            mWorkspace.getChildAt(i).setOnClickListener(this);
        }
    }

    private void showOverviewPanel(boolean animated) {
        // Set here as well because leaving customizations or wallpapers comes back through this
        // method.
        mState = State.OVERVIEW;
        mOverviewPanel.setVisibility(View.VISIBLE);
        // Animated, it starts transparent and fades in; otherwise it shows at once.
        mOverviewPanel.setAlpha(animated ? 0f : 1f);
        if (animated) {
            mOverviewPanel.animate().alpha(1f).setDuration(OVERLAY_ANIM_DURATION).start();
        }
    }

    /** Back to the plain home screen from overview or an overlay opened from it. */
    private void showWorkspace(boolean animated) {
        mState = State.WORKSPACE;
        animateWorkspace(1f, 0f, 1f, animated);
        // A running fade is cancelled before the panel is hidden.
        mOverviewPanel.animate().cancel();
        mOverviewPanel.setVisibility(View.INVISIBLE);
        for (int i = 0; i < mWorkspace.getChildCount(); i++) {
            // The listeners from showOverviewMode are removed; setOnClickListener made the pages
            // clickable, so that is reset too.
            mWorkspace.getChildAt(i).setOnClickListener(null);
            mWorkspace.getChildAt(i).setClickable(false);
        }
    }

    private void animateWorkspace(float scale, float translationY, float hotseatAlpha,
            boolean animated) {
        // The workspace scale and offset and the hotseat and indicator alpha move together, either
        // over the shared duration or at once.
        if (animated) {
            mWorkspace.animate().scaleX(scale).scaleY(scale).translationY(translationY)
                    .setDuration(OVERLAY_ANIM_DURATION).start();
            mHotseat.animate().alpha(hotseatAlpha).setDuration(OVERLAY_ANIM_DURATION).start();
            mPageIndicator.animate().alpha(hotseatAlpha).setDuration(OVERLAY_ANIM_DURATION).start();
        } else {
            mWorkspace.setScaleX(scale);
            mWorkspace.setScaleY(scale);
            mWorkspace.setTranslationY(translationY);
            mHotseat.setAlpha(hotseatAlpha);
            mPageIndicator.setAlpha(hotseatAlpha);
        }
    }

    /** Wires the overview button that opens the customizations overlay. */
    public void setupCustomizationsButton() {
        // No work is needed when the customizations overlay opens.
        setupOverlayButton(R.id.customizations_button, mCustomizationsView,
                State.CUSTOMIZATIONS, null);
    }

    /** Wires the overview button that opens the wallpapers overlay. */
    public void setupWallpapersButton() {
        setupOverlayButton(R.id.wallpapers_button, mWallpapersView, State.WALLPAPERS,
                new Runnable() {
                    @Override
                    public void run() {
                        // The pager makes its cards when it is laid out; the previews load after
                        // that.
                        mWallpapersView.getViewTreeObserver().addOnGlobalLayoutListener(
                                new ViewTreeObserver.OnGlobalLayoutListener() {
                                    @Override
                                    public void onGlobalLayout() {
                                        // The listener removes itself, so init runs once per
                                        // opening.
                                        mWallpapersView.getViewTreeObserver()
                                                .removeOnGlobalLayoutListener(this);
                                        // -1 and RESULT_CANCELED reach init as if no activity
                                        // result came.
                                        mWallpapersView.init(-1, RESULT_CANCELED, null);
                                    }
                                });
                        // Opened again, it may be laid out already: a layout pass is asked for.
                        mWallpapersView.requestLayout();
                    }
                });
    }

    /**
     * Shows the overview button and makes it open the overlay, from overview only; onOpen, when
     * given, runs once the overlay is shown.
     */
    private void setupOverlayButton(int buttonId, final BaseCardContainer overlay,
            final State state, final Runnable onOpen) {
        View button = findViewById(buttonId);
        if (button == null || overlay == null) {
            // Called while the overlay is still being inflated; wired again after.
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The overlay opens only from overview.
                if (mState != State.OVERVIEW) {
                    return;
                }
                mState = state;
                // The overview panel is hidden while the overlay shows; back brings it back
                // through showOverviewPanel.
                mOverviewPanel.setVisibility(View.INVISIBLE);
                overlay.setVisibility(View.VISIBLE);
                overlay.animateToState(BaseCardContainer.State.VISIBLE, OVERLAY_ANIM_DURATION);
                if (onOpen != null) {
                    onOpen.run();
                }
            }
        });
    }

    /** The customizations were saved: the icons on the home screen follow them. */
    public void onCustomizationsDone() {
        // Updates the hotseat too.
        mWorkspace.updateAllShortcutIconSize(Utilities.getIconScaleValue(this), null);
    }

    /** Tells once that the customizations overlay has more cards to the side. */
    public void showCustomizationsClingIfNecessary() {
        SharedPreferences prefs = getSharedPreferences(
                LauncherAppState.getSharedPreferencesKey(), MODE_PRIVATE);
        // Shown once; apply writes the flag in the background.
        if (!prefs.getBoolean(PREF_CUSTOMIZATIONS_CLING_SHOWN, false)) {
            Toast.makeText(this, R.string.customizations_cling, Toast.LENGTH_LONG).show();
            prefs.edit().putBoolean(PREF_CUSTOMIZATIONS_CLING_SHOWN, true).apply();
        }
    }

    /** Redraws the wallpapers overlay's previews of the home and lock screens. */
    public void updateWallpaperPreview() {
        // Skipped when there is no preview or the drag layer is not measured yet; createBitmap
        // rejects a width or height of zero.
        if (mWallpapersView == null || mWallpapersView.getWallpaperPreview() == null
                || mDragLayer.getWidth() == 0 || mDragLayer.getHeight() == 0) {
            return;
        }
        // The finally block clears the flag even if drawing throws.
        mWallpaperPreviewUpdating = true;
        try {
            // The home screen as it shows without overview's shrink: the current page and the
            // hotseat, drawn at a quarter of their size.
            float scale = 0.25f;
            // A quarter of the drag layer's size. Example: 1080x2160 gives a 270x540 bitmap, and
            // the canvas scale lets the views draw at their full coordinates.
            Bitmap b = Bitmap.createBitmap((int) (mDragLayer.getWidth() * scale),
                    (int) (mDragLayer.getHeight() * scale), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(b);
            canvas.scale(scale, scale);
            View page = mWorkspace.getChildAt(mWorkspace.getCurrentPage());
            if (page != null) {
                canvas.save();
                // The page's position inside the workspace minus the scroll puts the current page
                // where it shows. Example: page 2 at left 2160 with scrollX 2160 lands at the
                // workspace's own left.
                canvas.translate(mWorkspace.getLeft() + page.getLeft() - mWorkspace.getScrollX(),
                        mWorkspace.getTop() + page.getTop());
                page.draw(canvas);
                canvas.restore();
            }
            // A hidden hotseat is left out of the preview.
            if (mHotseat.getVisibility() == View.VISIBLE) {
                canvas.save();
                canvas.translate(mHotseat.getLeft(), mHotseat.getTop());
                mHotseat.draw(canvas);
                canvas.restore();
            }
            // The drawing becomes the cover of the home screen preview.
            mWallpapersView.getWallpaperPreview().setPreviewCover(
                    new BitmapDrawable(getResources(), b), WallpaperPreview.HOME_SCREEN);
        } finally {
            mWallpaperPreviewUpdating = false;
        }
    }

    public boolean isWallpaperPreviewUpdating() {
        return mWallpaperPreviewUpdating;
    }

    public boolean isIconPackNeedChangeToDefault() {
        return mIconPackNeedChangeToDefault;
    }

    public void setIconPackNeedChangeToDefault(boolean needChange) {
        mIconPackNeedChangeToDefault = needChange;
    }

    /** An icon pack being applied is dropped: the stored pack is applied again. */
    public void cancelApplyingIconPack() {
        // The flag is cleared and the stored pack applied again.
        mIconPackNeedChangeToDefault = false;
        mAssetCache.changeAssetPack();
    }

    // ---- Global search -------------------------------------------------------------------------

    /** Opens global search (a swipe down on the home screen). */
    public void showGlobalSearch() {
        // Search opens only from the plain workspace, not on the quick page or in any mode.
        if (mState == State.WORKSPACE && !mWorkspace.isOnCustomContent()) {
            mGlobalSearchController.showGlobalSearch();
        }
    }

    /** The search overlay, made once and added over the home screen. */
    public GlobalSearchView inflateGlobalSearchView() {
        // Made once, on first use, and appended over the home screen; later calls return the same
        // view.
        if (mGlobalSearchView == null) {
            mGlobalSearchView = (GlobalSearchView) LayoutInflater.from(this).inflate(
                    R.layout.global_search_view, mRootView, false);
            mRootView.addView(mGlobalSearchView);
        }
        return mGlobalSearchView;
    }

    public boolean isAllAppsLoaded() {
        return mAllAppsLoaded;
    }

    public boolean isInSearchMode() {
        return mInSearchMode;
    }

    public void setInSearchMode() {
        // SEARCH replaces whatever state was set.
        mInSearchMode = true;
        mState = State.SEARCH;
    }

    public void setOutSearchMode() {
        mInSearchMode = false;
        // Only SEARCH returns to WORKSPACE, so a state set meanwhile is kept.
        if (mState == State.SEARCH) {
            mState = State.WORKSPACE;
        }
    }

    /** Fades the home screen under the search overlay. */
    public void setLauncherViewAlpha(float alpha) {
        // The workspace, hotseat and page indicator fade together.
        mWorkspace.setAlpha(alpha);
        mHotseat.setAlpha(alpha);
        mPageIndicator.setAlpha(alpha);
    }

    public boolean isNeedUpdateContactDb() {
        return mNeedUpdateContactDb;
    }

    public void setNeedUpdateContactDb(boolean needUpdate) {
        mNeedUpdateContactDb = needUpdate;
    }

    // ---- Other ---------------------------------------------------------------------------------

    public boolean isInWorkspaceMode() {
        return mState == State.WORKSPACE;
    }

    /** The dynamic icons (calendar, weather) on the pages, the hotseat and the open folder. */
    public void doWorkspaceOrFolderIconAnimation() {
        // The workspace's item views, plus the icons inside the open folder.
        ArrayList<View> views = mWorkspace.getAllItemViews();
        if (mOpenFolder != null) {
            ShortcutAndWidgetContainer c = mOpenFolder.getContent().getShortcutsAndWidgets();
            for (int i = 0; i < c.getChildCount(); i++) {
                views.add(c.getChildAt(i));
            }
        }
        mWorkspace.updateDynamicIcons(views);
        // Folder icons are redrawn so their previews show the updated dynamic icons.
        for (FolderIcon icon : mFolderIcons.values()) {
            icon.invalidate();
        }
    }
}
