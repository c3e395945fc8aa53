/*
 * Runs the wallpaper customization card, which keeps one selected tile per preview page: index 0
 * for the lock screen and index 1 for the home screen. Selections start from stored preferences
 * and change through thumbnail clicks, the orientation buttons and images returned from other
 * activities. Every click goes through onClickTile, which marks the tile, records it and previews
 * it, either at once or after pulling a mask color on a worker thread. A shared filter shows only
 * tiles that fit the current page and home orientation. On save, getSaveCustomizationTask compares
 * the selections and blur settings with the stored ones and builds a task that applies home, then
 * lock, then the preview cache; picked or cropped images load in an AsyncTask behind a progress
 * dialog before being added as tiles.
 */
package net.ixlalor.h2launcher.customizations;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.Nullable;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;

import com.ixlalor.sdk.wrapper.android.app.OpWallpaperManager;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.ixlalor.h2launcher.Launcher;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.crop.UCrop;
import net.ixlalor.h2launcher.customizations.wallpaper.BlurWallpaperSettings;
import net.ixlalor.h2launcher.customizations.wallpaper.WallpaperColor;
import net.ixlalor.h2launcher.customizations.wallpaper.WallpaperImageCache;
import net.ixlalor.h2launcher.customizations.wallpaper.WallpapersRecyclerView;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.UriWallpaperInfo;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.WallpaperTileInfo;
import net.ixlalor.h2launcher.oos.StyleManager;
import net.ixlalor.h2launcher.util.AnalyticHelper;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.PermissionUtils;
import net.ixlalor.h2launcher.util.TaskWorker;
import net.ixlalor.h2launcher.util.WallpaperUtils;

public class WallpaperCard extends BaseCustomizationCard {
    private final static String TAG = WallpaperCard.class.getSimpleName();

    /**
     * Broadcast sent after stored blur settings are written, but only when those settings carry
     * notify set to true.
     */
    public static final String ACTION_BLUR_WALLPAPER_SETTINGS_CHANGED =
            "net.ixlalor.h2launcher.action.BLUR_WALLPAPER_SETTINGS_CHANGED";

    /**
     * Column count by which getDefaultThumbnailSize divides the usable card width.
     */
    public static final int FLOW_LAYOUT_NUM_COLUMNS = 3;
    public static final int DEFAULT_COMPRESS_QUALITY = 100;

    private WallpapersRecyclerView mRecyclerView;
    private ProgressDialog mLoadingProgressDialog;
    private WallpaperPreview mWallpaperPreview;
    private LoadUriWallpaperTask mLoadUriWallpaperTask;
    private WallpaperColorsListener mWallpaperColorsListener;
    private View mOrientationBox;
    private OptionButton mOrientationPort;
    private OptionButton mOrientationLand;

    /**
     * Current selection per page: index 0 is the lock screen, index 1 the home screen, and null
     * means nothing is picked for that page.
     */
    private WallpaperTileInfo[] mSelectedTiles = new WallpaperTileInfo[] { null, null };
    /**
     * Tiles read from preferences on reload; the save step compares mSelectedTiles against these
     * with equals to decide what changed.
     */
    private WallpaperTileInfo[] mPreferenceTiles = new WallpaperTileInfo[] { null, null };
    /**
     * Resolved once in the constructor and handed out through getColorOverlay.
     */
    private int mColorOverlay;
    /**
     * Home screen orientation, 0 for portrait and 1 for landscape, matching the two option
     * buttons; every tile's onBeforeSave also receives it.
     */
    private int mHomeScreenOrientation;

    private View.OnClickListener mThumbnailOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View tile) {
            // The thumbnail view's tag must hold its WallpaperTileInfo, and the click applies to
            // whichever page the preview currently shows.
            WallpaperTileInfo info = (WallpaperTileInfo) tile.getTag();
            onClickTile(tile, info, mWallpaperPreview.getCurrentPage());
            // It will use the same wallpaper as home screen if we have that wallpaper in our device
            autoSelectLockWallpaperIfCleared(info);
        }
    };
    private View.OnClickListener mOnOrientationButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any view other than orientation_land selects portrait (0).
            mHomeScreenOrientation = v.getId() == R.id.orientation_land ? 1 : 0;
            updateOrientationBox();
            // The filter is re-run before the lookup below because the set of visible home tiles
            // depends on mHomeScreenOrientation.
            mRecyclerView.applyFilter(mFilter);

            // The buttons are clickable only on page 1 with a home tile selected (see
            // updateOrientationBox), so this is normally the home selection.
            WallpaperTileInfo current = mSelectedTiles[mWallpaperPreview.getCurrentPage()];
            if (current == null) {
                Logger.d(TAG, "last selected tile is null");
                return;
            }
            String path = current.getName();
            int orientation = mHomeScreenOrientation;
            // Looks up the same-named tile in the new orientation. Example: a portrait tile named
            // x is selected and landscape is pressed, so orientation becomes 1 and the lookup is
            // for (x, 1); if that tile exists it becomes the selection.
            WallpaperTileInfo info = mRecyclerView.findWallpaperTileInfo(path, orientation);
            if (info != null) {
                // A null view makes selectTile log and return, yet the old marker is still cleared
                // and the new info is still stored and previewed.
                onClickTile(null, info, mWallpaperPreview.getCurrentPage());
            }
        }
    };
    private WallpapersRecyclerView.WallpaperTileInfoFilter mFilter = new WallpapersRecyclerView.WallpaperTileInfoFilter() {
        @Override
        public boolean filter(WallpaperTileInfo tileInfo) {
            boolean result;
            // On the home page, gallery, one-day-one-photo, live and third-party tiles are always
            // shown, and any other tile only when its orientation matches; a landscape resource
            // tile appears only while mHomeScreenOrientation is 1.
            if (getWallpaperPreview().getCurrentPage() == 1) {
                result = WallpaperTileInfo.Type.GALLERY.equals(tileInfo.getType())
                        || WallpaperTileInfo.Type.ONEDAYONEPHOTO.equals(tileInfo.getType())
                        || tileInfo.isLive()
                        || tileInfo.isThirdParty()
                        || tileInfo.getOrientation() == mHomeScreenOrientation;
            } else {
                // The lock page hides every live, third-party and landscape tile.
                result = !tileInfo.isLive() && !tileInfo.isThirdParty() && !tileInfo.isLandscape();
            }
            return result;
        }
    };

    public WallpaperCard(Context context) {
        this(context, null);
    }

    public WallpaperCard(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WallpaperCard(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mColorOverlay = getResources().getColor(
                R.color.wallpaper_picker_translucent_gray, null);
        // Content views are wired before reloadCustomizationSettings, because the reload clears
        // markers through mRecyclerView and refreshes the orientation buttons.
        setupContentView(mContent);
        reloadCustomizationSettings();

        WallpaperPreview.OnPageChangeListenerAdapter previewItemChangeListener =
                new WallpaperPreview.OnPageChangeListenerAdapter() {
            // Used only to read the current live wallpaper info when no cached preview exists for
            // the selected tile.
            private WallpaperManager mWallpaperManager =
                    WallpaperManager.getInstance(getContext().getApplicationContext());

            @Override
            public void onPageSelected(int position) {
                // Only a real change of page re-filters the list, scrolls it to the top and swaps
                // the background.
                if (mCurrentPosition != position) {
                    if (!StyleManager.getInstance().isWallpaperScrollable()) {
                        updateOrientationBox();
                    }
                    mRecyclerView.applyFilter(mFilter);
                    mRecyclerView.scrollToPosition(0);
                    updateWallpaperBackground(position);
                }

                super.onPageSelected(position);
            }

            // Prefers the cached preview of the tile selected for that page, keyed by the tile's
            // per-page preview key. Failing that it asks the preview model for its cached image of
            // the current wallpaper. If both are missing it only logs.
            private void updateWallpaperBackground(int position) {
                WallpaperTileInfo tileInfo = mSelectedTiles[position];
                Bitmap preview = null;
                if (tileInfo != null) {
                    preview = getImageFromCache(tileInfo.getPreviewCacheKey(position));
                }
                if (preview == null) {
                    WallpaperPreview.Model model = WallpaperPreview.Model.getInstance(getContext());
                    WallpaperInfo info = mWallpaperManager.getWallpaperInfo();
                    preview = model.loadWallpaperFromCache(getContext(), position, info);
                }
                if (preview != null) {
                    WallpapersContainerView.updateWallpaperBackground(preview, true);
                } else {
                    Logger.w(TAG, "cannot get wallpaper preview: position=%d", position);
                }
            }
        };

        getWallpaperPreview().addOnPageChangeListener(previewItemChangeListener);
    }

    public static Size getDefaultThumbnailSize(Resources res) {
        DisplayMetrics metrics = res.getDisplayMetrics();
        int spacing = res.getDimensionPixelSize(R.dimen.picker_flow_layout_spacing);
        int cardPadding = res.getDimensionPixelSize(R.dimen.customization_card_padding_sides);
        int cardContentPadding = res.getDimensionPixelSize(
                R.dimen.customization_card_content_padding_sides_small);
        // Removes the card padding and the content padding on both sides, plus the two gaps
        // between three columns. Example: width 1080, card padding 16, content padding 8 and
        // spacing 12 give 1080-32-16-24 = 1008, so each square tile is 1008/3 = 336 pixels.
        int contentWidth = metrics.widthPixels - cardPadding * 2 - cardContentPadding * 2 - spacing * 2;
        int size = contentWidth / FLOW_LAYOUT_NUM_COLUMNS;
        return new Size(size, size);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The card's tag holds its index in the card pager, so the slide offset is applied only
        // while this card is the pager's current item.
        if ((Integer) getTag() == getCardContainer().mPager.getCurrentItem()) {
            slideTo(getSlideOffset());
        }
    }

    public View.OnClickListener getOnThumbnailClickListener() {
        return mThumbnailOnClickListener;
    }

    public int getColorOverlay() {
        return mColorOverlay;
    }

    public int getHomeScreenOrientation() {
        return mHomeScreenOrientation;
    }

    @Override
    protected View getContentView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflates with this card as the parent for layout params but does not attach the view.
        return inflater.inflate(R.layout.customization_wallpaper, this, false);
    }
    
    private void setupContentView(View content) {
        mRecyclerView = (WallpapersRecyclerView) content.findViewById(R.id.master_wallpaper_list);
        // Each view is null-checked so a layout without it still works; the orientation controls
        // are shown and wired only when the wallpaper is not scrollable.
        if (mRecyclerView != null) {
            mRecyclerView.setWallpaperCard(this);
        }

        if (!StyleManager.getInstance().isWallpaperScrollable()) {
            mOrientationBox = content.findViewById(R.id.orientation_box);
            mOrientationPort = (OptionButton) content.findViewById(R.id.orientation_port);
            mOrientationLand = (OptionButton) content.findViewById(R.id.orientation_land);

            if (mOrientationBox != null) {
                mOrientationBox.setVisibility(View.VISIBLE);
            }
            if (mOrientationPort != null) {
                mOrientationPort.setOnClickListener(mOnOrientationButtonClickListener);
            }
            if (mOrientationLand != null) {
                mOrientationLand.setOnClickListener(mOnOrientationButtonClickListener);
            }
        }
    }

    @Override
    protected void reloadCustomizationSettings() {
        // Default orientation is portrait when the wallpaper is scrollable and landscape
        // otherwise; a stored home tile overrides it below.
        mHomeScreenOrientation = StyleManager.getInstance().isWallpaperScrollable() ? 0 : 1;

        for (int i = 0; i < mSelectedTiles.length; i++) {
            // Markers are cleared while the old tile is still stored, because clearSelectedTile
            // finds the view through mSelectedTiles[i].
            clearSelectedTile(i);
            mSelectedTiles[i] = null;
        }

        Context context = getContext();
        for (int i = 0; i < mSelectedTiles.length; i++) {
            // Both arrays end up holding the same stored tiles, so save reports no change until
            // the user picks something else.
            mPreferenceTiles[i] = i == 0 ?
                    PreferencesHelper.getLockWallpaperTile(context) :
                    PreferencesHelper.getWallpaperTile(context);
            if (mPreferenceTiles[i] != null) {
                mSelectedTiles[i] = mPreferenceTiles[i];
                if (i == 1) {
                    mHomeScreenOrientation = mPreferenceTiles[i].getOrientation();
                }
            }
        }
        if (!StyleManager.getInstance().isWallpaperScrollable()) {
            updateOrientationBox();
        }
    }

    private void updateOrientationBox() {
        if (mOrientationBox != null) {
            int currentPage = getWallpaperPreview().getCurrentPage();
            // The box is enabled only on the home page with a home tile selected; otherwise it is
            // dimmed to 0.26 alpha and ignores taps, but the selected button still tracks the
            // orientation.
            boolean enabled = currentPage == 1 && mSelectedTiles[1] != null;
            mOrientationLand.setClickable(enabled);
            mOrientationPort.setClickable(enabled);
            mOrientationBox.setAlpha(enabled ? 1.0f : 0.26f);

            updateOrientationButtons();
        }
    }

    private void updateOrientationButtons() {
        // Relies on both buttons existing whenever the orientation box does, since it is reached
        // only after the box null check.
        mOrientationPort.setSelected(mHomeScreenOrientation == 0);
        mOrientationLand.setSelected(mHomeScreenOrientation == 1);
    }

    @Override
    protected SaveCustomizationTask getSaveCustomizationTask() {
        // Cancelling first means an image load still running cannot add tiles once the save
        // starts, because onPostExecute checks isCancelled.
        cancelLoadUriWallpaperTask();

        WallpaperTileInfo lockScreenTileInfo = mSelectedTiles[0];
        WallpaperTileInfo homeScreenTileInfo = mSelectedTiles[1];
        boolean isLockScreenWallpaperChanged = false, isHomeScreenWallpaperChanged = false;
        // A page counts as changed only when it has a selection that differs from the stored tile;
        // a null selection never counts.
        if (lockScreenTileInfo != null
                && !lockScreenTileInfo.equals(mPreferenceTiles[0])) {
            isLockScreenWallpaperChanged = true;
        }
        if (homeScreenTileInfo != null
                && !homeScreenTileInfo.equals(mPreferenceTiles[1])) {
            isHomeScreenWallpaperChanged = true;
        }
        Logger.d(TAG, "isLockScreenWallpaperChanged=%b, isHomeScreenWallpaperChanged=%b",
                isLockScreenWallpaperChanged, isHomeScreenWallpaperChanged);

        BlurWallpaperSettings last = PreferencesHelper.getBlurWallpaperSettings(getContext());
        BlurWallpaperSettings settings = null;
        boolean isBlurWallpaperSettingsChanged = false;

        // In scrollable mode the stored settings object is reused with its scroll mode reset and
        // no broadcast, and it is rewritten only when the home wallpaper changes.
        if (StyleManager.getInstance().isWallpaperScrollable()) {
            // Blur settings are saved together with a new home screen wallpaper
            isBlurWallpaperSettingsChanged = isHomeScreenWallpaperChanged;
            if (isBlurWallpaperSettingsChanged) {
                settings = last;
                settings.scrollMode = BlurWallpaperSettings.emptySettings().scrollMode;
                settings.notify = false;
            }
        } else {
            // Otherwise the settings come from the color card and count as changed whenever they
            // differ from the stored ones; a missing card means no task at all.
            WallpapersContainerView container = mLauncher.getWallpapersView();
            WallpaperPager wallpaperPager = container.getPager();
            WallpaperColorCustomizationCard colorCard = wallpaperPager.getWallpaperColorCard();
            if (colorCard == null) {
                Logger.e(TAG, "cannot get wallpaper color card");
                return null;
            }
            settings = colorCard.getBlurWallpaperSettings();
            isBlurWallpaperSettingsChanged = !last.theSameAs(settings);
            if (isBlurWallpaperSettingsChanged) {
                settings.scrollMode = BlurWallpaperSettings.emptySettings().scrollMode;
                // The broadcast is requested only when no new home wallpaper is being applied with
                // these settings.
                settings.notify = !isHomeScreenWallpaperChanged;
            }
        }
        Logger.d(TAG, "isBlurWallpaperSettingsChanged=%b", isBlurWallpaperSettingsChanged);

        SaveCustomizationTask task = null;
        if (isHomeScreenWallpaperChanged || isBlurWallpaperSettingsChanged
                || isLockScreenWallpaperChanged) {
            final BlurWallpaperSettings finalSettings = settings;
            final boolean isLockScreenChanged = isLockScreenWallpaperChanged;
            final boolean isHomeScreenChanged = isHomeScreenWallpaperChanged;
            // The task's screen is 1 when the home wallpaper or blur changed and 0 when only the
            // lock wallpaper did. Example: a new lock tile alone gives 0.
            int screen = isHomeScreenWallpaperChanged || isBlurWallpaperSettingsChanged ? 1 : 0;
            task = new SaveWallpaperCustomizationTask(TAG, screen) {
                @Override
                public void run() {
                    // Blur settings are stored before any wallpaper is applied.
                    if (finalSettings != null) {
                        PreferencesHelper.setBlurWallpaperSettings(getContext(), finalSettings);
                        if (finalSettings.notify) {
                            notifyBlurWallpaperSettingChanged();
                        }
                    }

                    Context context = getContext();
                    // The home tile is also re-applied, even if unchanged, while gesture buttons
                    // are enabled. Home goes first: setting the live wallpaper component also
                    // replaces the lock wallpaper (Android 14+), so the lock image comes after.
                    if (homeScreenTileInfo != null
                            && (isHomeScreenChanged || Utilities.isGestureButtonEnabled(context))) {
                        homeScreenTileInfo.onBeforeSave(mHomeScreenOrientation);
                        homeScreenTileInfo.onSave(context, 1);
                    }
                    if (isLockScreenChanged) {
                        lockScreenTileInfo.onBeforeSave(mHomeScreenOrientation);
                        lockScreenTileInfo.onSave(context, 0);
                    }
                    // Outside scrollable mode a Uri-based home tile also saves its
                    // opposite-orientation variant of the same image.
                    if (!StyleManager.getInstance().isWallpaperScrollable() &&
                            homeScreenTileInfo instanceof UriWallpaperInfo) {
                        saveSecondaryWallpaperTile(homeScreenTileInfo, 1);
                    }
                    // Caches the preview after both wallpapers have been applied.
                    WallpaperCard.this.saveWallpaperToCache();

                    if (StyleManager.isSimplifiedLayout()) {
                        logAnalytics(finalSettings, homeScreenTileInfo);
                    }
                }
            };
        }
        return task;
    }

    /**
     * Interrupts a running image load and closes its dialog if it is still visible.
     */
    private void cancelLoadUriWallpaperTask() {
        if (Utilities.isTaskUnfinished(mLoadUriWallpaperTask)) {
            mLoadUriWallpaperTask.cancel(true);
        }
        if (mLoadingProgressDialog != null && mLoadingProgressDialog.isShowing()) {
            mLoadingProgressDialog.dismiss();
        }
    }

    private void notifyBlurWallpaperSettingChanged() {
        getContext().sendBroadcast(new Intent(ACTION_BLUR_WALLPAPER_SETTINGS_CHANGED));
    }

    /**
     * Builds one analytics map. wallpaper_mode is "0" for landscape and "1" for portrait.
     * wallpaper_type is "0" for resource and "1" for file tiles and is left out for other types.
     * The map also records the blur flag, plus wallpaper_color as "0" for color index 0 and "1"
     * otherwise.
     */
    private void logAnalytics(BlurWallpaperSettings settings, WallpaperTileInfo homeScreenTileInfo) {
        Map<String, String> data = new HashMap<>();

        // wallpaper_mode
        String wallpaperMode = mHomeScreenOrientation == 1 ? "0" : "1";
        data.put("wallpaper_mode", wallpaperMode);

        // wallpaper_type
        if (homeScreenTileInfo != null) {
            String wallpaperType = null;
            WallpaperTileInfo.Type type = homeScreenTileInfo.getType();
            switch (type) {
                case RESOURCE:
                    wallpaperType = "0";
                    break;

                case FILE:
                    wallpaperType = "1";
                    break;

                default:
                    Logger.d(TAG, "unknown wallpaper type: %s", type);
                    break;
            }
            if (!TextUtils.isEmpty(wallpaperType)) {
                data.put("wallpaper_type", wallpaperType);
            }
        }

        // wallpaper_blur
        if (settings != null) {
            data.put("wallpaper_blur", settings.blurEnabled ? "TRUE" : "FALSE");
        }

        // wallpaper_color
        WallpaperColor wallpaperColor = PreferencesHelper.getWallpaperColor(getContext());
        if (wallpaperColor != null) {
            data.put("wallpaper_color", wallpaperColor.index == 0 ? "0" : "1");
        }

        AnalyticHelper.get().putAnalytics("launcher.options.h2", data);
    }

    @Override
    protected void trimMemory(int level) {
        Logger.i(TAG, "[Trim Memory] wallpaperCard, level:%d", level);
        // Only the moderate level frees anything: partial data first, then the whole image cache;
        // every other level only logs.
        if (level == Application.TRIM_MEMORY_MODERATE) {
            // on demand trim partial data.
            trimPartialData();

            if (mWallpaperPreview != null) {
                mWallpaperPreview.clearPreviewItemBackground();
            }

            WallpaperImageCache.clear();
        }
    }

    /**
     * Drops the list's tile data and the cached preview data, and clears the preview page
     * backgrounds.
     */
    protected void trimPartialData() {
        Logger.i(TAG, "[Trim Memory] trimPartialData");
        if (mRecyclerView != null) {
            mRecyclerView.trimWallpaperTileData();
        }
        WallpaperImageCache.trimPreviewData();

        if (mWallpaperPreview != null) {
            mWallpaperPreview.clearPreviewItemBackground();
        }
    }

    private void saveSecondaryWallpaperTile(WallpaperTileInfo info, int screen) {
        if (info == null) {
            Logger.w(TAG, "invalid secondary wallpaper info");
            return;
        }

        String name = info.getName();
        // Flips the orientation so the lookup finds the other variant: 0 becomes 1 and 1 becomes
        // 0.
        int orientation = info.getOrientation() == 0 ? 1 : 0;

        WallpaperTileInfo secondary = mRecyclerView.findWallpaperTileInfo(name, orientation);
        // Only Uri-based variants are saved; they receive the current home orientation like the
        // primary tile.
        if (secondary != null && secondary instanceof UriWallpaperInfo) {
            secondary.onBeforeSave(mHomeScreenOrientation);
            secondary.onSave(getContext(), screen);
        }
    }

    private void saveWallpaperToCache() {
        mWallpaperPreview.saveWallpaperToCache();
    }

    private boolean shouldApplyColorMaskInPreview(int currentPage, WallpaperTileInfo info) {
        // A mask applies only when the style draws one, the page is the home page and the tile can
        // be selected.
        return StyleManager.getInstance().drawWallpaperColorMask()
                && currentPage == 1
                && info.isSelectable();
    }

    public void setWallpaperColorsListener(WallpaperColorsListener listener) {
        mWallpaperColorsListener = listener;
    }

    public void performLoadThumbnails() {
        Context context = getContext();
        // The permission is requested when missing, but thumbnails start loading at once either
        // way; after a grant, onReadExternalStoragePermissionGranted refreshes the adapter.
        if (!PermissionUtils.hasGrantedPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            PermissionUtils.requestPermission((Launcher) context,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    200);
        }
        mRecyclerView.loadWallpaperThumbnails();
    }

    public void onReadExternalStoragePermissionGranted() {
        if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
            mRecyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Keeps the given preview for later clicks and saves, clears its page backgrounds and starts
     * loading the current wallpaper into it.
     */
    public void loadWallpaper(WallpaperPreview wallpaperPreview) {
        Logger.d(TAG, "loadWallpaper");
        mWallpaperPreview = wallpaperPreview;
        if (mWallpaperPreview != null) {
            mWallpaperPreview.clearPreviewItemBackground();
            mWallpaperPreview.loadWallpaper(getContext());
        }
    }

    /**
     * Read from the launcher on every call, whereas mWallpaperPreview is whatever loadWallpaper or
     * setWallpaperPreview last set; the filter and page listener use this, while clicks and save
     * use the field.
     */
    public WallpaperPreview getWallpaperPreview() {
        return this.mLauncher.getWallpapersView().getWallpaperPreview();
    }

    public void setWallpaperPreview(WallpaperPreview wallpaperPreview) {
        mWallpaperPreview = wallpaperPreview;
    }

    public void setWallpaper(int position, String cacheKey, Bitmap wallpaper) {
        // Caches only when the key is free, so the first bitmap stored under a key stays; the page
        // and the container background are then updated with the given bitmap.
        if (WallpaperImageCache.getImage(cacheKey) == null) {
            WallpaperImageCache.cacheImage(cacheKey, wallpaper);
        }
        Drawable drawable = new BitmapDrawable(getResources(), wallpaper);
        mWallpaperPreview.setPreviewItemBackground(position, drawable);
        WallpapersContainerView.updateWallpaperBackground(wallpaper, true);
    }

    public Bitmap getImageFromCache(String cacheKey) {
        return WallpaperImageCache.getImage(cacheKey);
    }

    private void onClickTile(View tile, WallpaperTileInfo info, int screen) {
        if (info == null) {
            Logger.w(TAG, "empty wallpaper tile info");
            return;
        }

        // Clicking the tile already selected for this page does nothing.
        if (info.equals(mSelectedTiles[screen])) {
            Logger.d(TAG, "same wallpaper tile selected for screen: %d", screen);
            return;
        }

        // Only selectable tiles replace the selection and move the marker; others still receive
        // their onClick below.
        if (info.isSelectable()) {
            clearSelectedTile(screen);
            selectTile(tile);
            mSelectedTiles[screen] = info;
        }

        // The mask path first extracts colors on a worker thread and then runs the tile's onClick
        // on the UI thread; otherwise onClick runs right away.
        if (shouldApplyColorMaskInPreview(screen, info)) {
            TaskWorker.get().post(new ApplyPreviewWithColorMask(info, screen));
        } else {
            info.onClick(WallpaperCard.this, screen, true);
        }

        // Refreshed because the home selection may have changed what the orientation box allows.
        updateOrientationBox();
    }

    private void autoSelectLockWallpaperIfCleared(WallpaperTileInfo homeInfo) {
        // Runs after every thumbnail click on either page, but acts only while the lock page has
        // no selection.
        if (homeInfo == null || mSelectedTiles[0] != null) {
            return;
        }
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(
                getContext().getApplicationContext());
        Bitmap lockWallpaper = OpWallpaperManager.getKeyguardBitmap(wallpaperManager);
        // Only when the device's lock bitmap is empty is the same-named portrait tile picked for
        // the lock page.
        if (lockWallpaper == null) {
            Logger.d(TAG, "lock screen wallpaper is empty");
            String path = homeInfo.getName();
            WallpaperTileInfo lockInfo = mRecyclerView.findWallpaperTileInfo(path, 0);
            if (lockInfo != null) {
                onClickTile(null, lockInfo, 0);
            } else {
                Logger.w(TAG, "unable to find lock screen tile for current tile: %s", homeInfo);
            }
        }
    }

    private void selectTile(View tile) {
        // A null view is tolerated so selections can be made without a visible tile.
        if (tile == null) {
            Logger.w(TAG, "invalid wallpaper tile");
            return;
        }
        Selection selection = (Selection) tile.findViewById(R.id.selection);
        if (selection != null) {
            selection.setSelected(true);
        }
    }

    public WallpaperTileInfo getSelectedTile() {
        return getSelectedTile(mWallpaperPreview.getCurrentPage());
    }

    protected WallpaperTileInfo getSelectedTile(int index) {
        // An index outside 0..1 returns null rather than throwing.
        return (index >= 0 && index < mSelectedTiles.length) ? mSelectedTiles[index] : null;
    }

    protected void clearSelectedTile(int screen) {
        WallpaperTileInfo info = mSelectedTiles[screen];
        // The marker is cleared only if the tile's view is currently in the list.
        View selectedTile = mRecyclerView.findWallpaperTileView(info);
        if (selectedTile != null) {
            Selection selection = (Selection) selectedTile.findViewById(R.id.selection);
            if (selection != null) {
                selection.setSelected(false);
            }
        }
    }

    @Override
    protected View getScrollableView() {
        return mRecyclerView;
    }

    @Override
    protected View getBottommostViewInScrollableView() {
        // Returns the last child laid out in the list, and falls back to the base class when the
        // list is missing or empty.
        if (mRecyclerView != null) {
            int childCount = mRecyclerView.getChildCount();
            if (childCount > 0) {
                return mRecyclerView.getChildAt(childCount - 1);
            }
        }
        return super.getBottommostViewInScrollableView();
    }

    @Override
    protected void onLeftCustomization() {
        super.onLeftCustomization();
        Logger.d(TAG, "onLeftCustomization");
        // Removes crop files when the user leaves customization.
        WallpaperUtils.purgeCropFiles(getContext());
    }

    private void addTemporaryWallpaperTile(List<UriWallpaperInfo> uriWallpaperInfos) {
        // Kept in a field so cancelLoadUriWallpaperTask can stop it later.
        mLoadUriWallpaperTask = new LoadUriWallpaperTask(uriWallpaperInfos);
        mLoadUriWallpaperTask.executeOnExecutor(TaskWorker.getNormalPriorityExecutor());
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        this.mLauncher.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results without data, or not RESULT_OK, are ignored.
        if (data == null) {
            Logger.d(TAG, "invalid data");
            return;
        }

        if (resultCode != Activity.RESULT_OK) {
            Logger.d(TAG, "invalid result code: %d", resultCode);
            return;
        }

        // Integer.MIN_VALUE is the mask value passed when a result carries no mask color.
        int maskColor = Integer.MIN_VALUE;
        int orientation = 0;
        final List<UriWallpaperInfo> uriWallpaperInfos = new ArrayList<>();
        // For request codes 10 and 25 the returned URI is both original and output, in portrait
        // with no mask color.
        if (requestCode == 10 || requestCode == 25) {
            if (data.getData() != null) {
                Uri uri = data.getData();
                uriWallpaperInfos.add(new UriWallpaperInfo(uri, uri, maskColor, orientation));
            }
        } else if (requestCode == 15 || requestCode == 16) {
            // Crop results take their orientation from the aspect ratio. Example: a ratio of 1.78
            // gives 1 (landscape), while 0.56 and exactly 1.0 give 0.
            Uri uriOriginal = UCrop.getInput(data);
            Uri uriOutput = UCrop.getOutput(data);
            maskColor = UCrop.getOutputMaskColor(data);
            float ratio = UCrop.getOutputCropAspectRatio(data);
            orientation = ratio > 1f ? 1 : 0;
            uriWallpaperInfos.add(new UriWallpaperInfo(uriOriginal, uriOutput, maskColor, orientation));

            // A second crop output adds another tile that shares the same original URI.
            Uri uriOutputSecondary = UCrop.getOutputSecondary(data);
            if (uriOutputSecondary != null) {
                maskColor = UCrop.getOutputMaskColorSecondary(data);
                ratio = UCrop.getOutputCropAspectRatioSecondary(data);
                orientation = ratio > 1f ? 1 : 0;
                uriWallpaperInfos.add(new UriWallpaperInfo(uriOriginal, uriOutputSecondary,
                        maskColor, orientation));
            }
        }

        if (uriWallpaperInfos.isEmpty()) {
            Logger.d(TAG, "no wallpaper to load for request code: %d", requestCode);
            return;
        }

        // Posted to the worker and then back to the UI thread, so the AsyncTask is created and
        // started on the UI thread.
        Runnable addWallpaperTileRunnable = new Runnable() {
            @Override
            public void run() {
                TaskWorker.get().postUI(new Runnable() {
                    @Override
                    public void run() {
                        addTemporaryWallpaperTile(uriWallpaperInfos);
                    }
                });
            }
        };
        TaskWorker.get().post(addWallpaperTileRunnable);
    }

    protected boolean isMemoryTrimmed() {
        return mRecyclerView != null && mRecyclerView.isMemoryTrimmed();
    }

    /**
     * Called on the UI thread by the color mask path, with the swatches that were extracted before
     * the tile's onClick runs.
     */
    public interface WallpaperColorsListener {
        void onWallpaperColorsChanged(WallpaperTileInfo info, List<Palette.Swatch> swatches);
    }

    /**
     * Records which screen a save affects; getSaveCustomizationTask sets it.
     */
    abstract class SaveWallpaperCustomizationTask extends SaveCustomizationTask {
        private final int mScreen;

        public SaveWallpaperCustomizationTask(String tag, int screen) {
            super(tag);
            this.mScreen = screen;
        }

        public int getScreen() {
            return this.mScreen;
        }
    }

    /**
     * Loads images, thumbnails and swatches for picked or cropped images off the UI thread, then
     * inserts them as tiles. It holds only a weak reference to the context, and it stamps every
     * info in one batch with the same time-based serial.
     */
    private class LoadUriWallpaperTask extends AsyncTask<Void, Void, Boolean> {
        private List<UriWallpaperInfo> mUriWallpaperInfos;
        private WeakReference<Context> mContextRef;
        private int mScreen;
        private String mSerialNumber;

        private LoadUriWallpaperTask(List<UriWallpaperInfo> uriWallpaperInfos) {
            if (uriWallpaperInfos == null || uriWallpaperInfos.isEmpty()) {
                // A task without images is rejected at construction.
                throw new InvalidParameterException("Invalid uri wallpaper infos");
            }

            this.mUriWallpaperInfos = uriWallpaperInfos;
            this.mContextRef = new WeakReference<>(getContext());
            this.mSerialNumber = String.valueOf(System.currentTimeMillis());
        }

        @Override
        protected void onPreExecute() {
            // The page is captured when the task starts, and images are loaded for that page.
            mScreen = getWallpaperPreview().getCurrentPage();

            // Any earlier dialog is closed before a new one opens; cancelling the dialog cancels
            // this task.
            if (WallpaperCard.this.mLoadingProgressDialog != null
                    && WallpaperCard.this.mLoadingProgressDialog.isShowing()) {
                WallpaperCard.this.mLoadingProgressDialog.dismiss();
            }

            WallpaperCard.this.mLoadingProgressDialog =
                    new ProgressDialog(WallpaperCard.this.mLauncher);
            WallpaperCard.this.mLoadingProgressDialog.setMessage(
                    WallpaperCard.this.mLauncher.getString(R.string.loading_photo));
            WallpaperCard.this.mLoadingProgressDialog.setIndeterminate(false);
            WallpaperCard.this.mLoadingProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    LoadUriWallpaperTask.this.cancel(true);
                }
            });
            WallpaperCard.this.mLoadingProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            boolean allUriInfoLoaded = true;
            Context context = mContextRef.get();
            if (context != null) {
                for (UriWallpaperInfo info : mUriWallpaperInfos) {
                    info.updateMetaData(mSerialNumber);
                    info.loadImage(context, mScreen);
                    info.loadSwatches(context);

                    // The result stays true only if every loaded info produced a thumbnail.
                    allUriInfoLoaded = allUriInfoLoaded && info.getThumbnail() != null;
                }
            }
            return allUriInfoLoaded;
        }

        @Override
        protected void onPostExecute(Boolean allUriInfoLoaded) {
            // Tiles are added only for a finished load in which all thumbnails loaded; they go
            // right after the pick tiles, and the first one clicks itself once bound.
            if (!isCancelled() && allUriInfoLoaded) {
                mUriWallpaperInfos.get(0).setShouldPerformClickOnBound(true);
                mRecyclerView.addWallpaperTiles(mRecyclerView.getPickWallpaperTilesCount(),
                        mUriWallpaperInfos);
            }
            // The dialog is closed and released whether or not tiles were added.
            if (mLoadingProgressDialog != null) {
                mLoadingProgressDialog.dismiss();
                mLoadingProgressDialog = null;
            }
        }
    }

    /**
     * Runs on a worker thread to extract swatches for a tile before previewing it with a mask
     * color.
     */
    private class ApplyPreviewWithColorMask implements Runnable {
        private final WallpaperTileInfo mWallpaperTileInfo;
        private final int mScreen;

        private ApplyPreviewWithColorMask(WallpaperTileInfo wallpaperTileInfo, int screen) {
            this.mWallpaperTileInfo = wallpaperTileInfo;
            this.mScreen = screen;
        }

        @Override
        public void run() {
            Logger.d(TAG, "[ApplyPreviewWithColorMask1] info=%s, screen=%d",
                    mWallpaperTileInfo, mScreen);
            final WallpaperTileInfo info = mWallpaperTileInfo;
            List<Palette.Swatch> swatches = info.loadSwatches(getContext());
            // Uses the first swatch's RGB as the mask, or transparent when no swatches come back.
            int maskColor = swatches != null && !swatches.isEmpty() ?
                    swatches.get(0).getRgb() : Color.TRANSPARENT;
            mWallpaperPreview.setMaskColor(maskColor);
            // The listener and the tile's onClick run on the UI thread after the mask color is
            // set.
            TaskWorker.get().postUI(new Runnable() {
                @Override
                public void run() {
                    Logger.d(TAG, "[ApplyPreviewWithColorMask2] info=%s, screen=%d",
                            mWallpaperTileInfo, mScreen);
                    if (mWallpaperColorsListener != null) {
                        mWallpaperColorsListener.onWallpaperColorsChanged(info, swatches);
                    }
                    info.onClick(WallpaperCard.this, mScreen, true);
                }
            });
        }
    }
}
