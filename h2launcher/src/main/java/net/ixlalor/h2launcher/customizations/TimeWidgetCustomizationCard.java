/*
 * Builds the clock-style picker card: a flow layout of tiles filled from a TimeWidgetAdapter,
 * where the lock screen page (index 0) and the home screen page (index 1) of the wallpaper preview
 * each keep their own selected tile in mSelectedTiles. Tiles are added in a posted runnable, which
 * then calls reloadCustomizationSettings to read the current styles from ClockWidget and highlight
 * the matching tiles. Tapping a tile works only on the home page, where it previews the style
 * right away. Switching pages moves the highlight and greys out the tiles on the lock page.
 * getSaveCustomizationTask turns the selections that differ from the loaded styles into a task
 * that writes them to ClockWidget.
 */
package net.ixlalor.h2launcher.customizations;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.customizations.timewidget.TimeWidgetAdapter;
import net.ixlalor.h2launcher.customizations.timewidget.TimeWidgetTileInfo;
import net.ixlalor.h2launcher.internalwidget.clock.ClockWidget;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.widget.OneplusFlowLayout;

public class TimeWidgetCustomizationCard extends BaseCustomizationCard {
    private static final String TAG = TimeWidgetCustomizationCard.class.getSimpleName();

    private OneplusFlowLayout mFlowLayout;

    private ScrollView mScrollView;

    /**
     * Styles read from ClockWidget in the last reload; getSaveCustomizationTask compares the
     * selections against these to decide whether anything changed.
     */
    private int mLockClockStyle;
    private int mHomeClockStyle;

    // index 0: lock screen page, index 1: home screen page
    private View[] mSelectedTiles = {null, null};

    /**
     * Set by onShowCustomization and cleared by onLeavingCustomization, then passed to
     * previewClockStyle during reload.
     */
    private boolean mIsShowCustomization = false;

    public TimeWidgetCustomizationCard(Context context) {
        this(context, null);
    }

    public TimeWidgetCustomizationCard(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeWidgetCustomizationCard(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // mContent is set up by the superclass constructor, so the flow layout and scroll view can
        // be looked up from it here.
        setupContentView(mContent);
        getWallpaperPreview().addOnPageChangeListener(mPreviewItemChangeListener);
    }

    @Override
    protected View getContentView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        return inflater.inflate(R.layout.customization_time_widget, this, false /* attachToRoot */);
    }

    @Override
    protected void reloadCustomizationSettings() {
        // Removes the old highlights before rescanning; clearSelectedTile only unsets the
        // indicator, so each slot is also set to null here.
        if (mSelectedTiles != null) {
            for (int i = 0; i < mSelectedTiles.length; i++) {
                clearSelectedTile(i);
                mSelectedTiles[i] = null;
            }
        }

        mLockClockStyle = ClockWidget.getInstance().getKeyguardClockStyle();
        mHomeClockStyle = ClockWidget.getInstance().getClockStyle();

        // If two tiles share a style, the later one wins. A slot stays null when no tile matches
        // the stored style.
        int count = mFlowLayout.getChildCount();
        for (int i = 0; i < count; ++i) {
            final View tile = mFlowLayout.getChildAt(i);
            final TimeWidgetTileInfo tileInfo = getTileInfo(tile);
            final int clockStyle = tileInfo.clockStyle;
            if (clockStyle == mLockClockStyle) {
                mSelectedTiles[0] = tile;
            }
            if (clockStyle == mHomeClockStyle) {
                mSelectedTiles[1] = tile;
            }
        }

        // The current page number is used directly as the index into mSelectedTiles, so only the
        // tile for the visible page is highlighted.
        int currentPage = getWallpaperPreview().getCurrentPage();
        View selectedTile = mSelectedTiles[currentPage];
        if (selectedTile != null) {
            selectTile(selectedTile);
        }

        final ClockWidget clockWidget = ClockWidget.getInstance();
        clockWidget.previewClockStyle(mHomeClockStyle, mIsShowCustomization);

        // A resource id of 0 is treated as "no image" and the cover is left unchanged. Otherwise
        // the image is set as the cover at index 0, the lock screen page.
        int keyguardPreviewImage = clockWidget.getKeyguardPreviewImage();
        if (keyguardPreviewImage == 0) {
            Logger.e(TAG, "invalid keyguard preview image resource id 0");
        } else {
            Drawable d = getContext().getDrawable(keyguardPreviewImage);
            getWallpaperPreview().setPreviewCover(d, 0);
        }

        // Returns the tile list to the top each time the settings are reloaded.
        if (mScrollView != null && mScrollView.getScrollY() != 0) {
            mScrollView.scrollTo(mScrollView.getScrollX(), 0);
        }
    }

    @Override
    protected SaveCustomizationTask getSaveCustomizationTask() {
        final View selectedLockScreenTile = mSelectedTiles[0];
        final View selectedHomeScreenTile = mSelectedTiles[1];

        final boolean lockScreenClockStyleChange;
        final boolean homeScreenClockStyleChange;

        final int selectedLockScreenClockStyle;
        final int selectedHomeScreenClockStyle;

        // An unselected slot yields style -1 with no change flagged. For example, if the lock
        // style loaded as 2 and the selected lock tile also holds 2, no lock change is recorded.
        if (selectedLockScreenTile != null) {
            final TimeWidgetTileInfo tileInfo = getTileInfo(selectedLockScreenTile);
            selectedLockScreenClockStyle = tileInfo.clockStyle;
            lockScreenClockStyleChange = (selectedLockScreenClockStyle != mLockClockStyle);
        } else {
            selectedLockScreenClockStyle = -1;
            lockScreenClockStyleChange = false;
        }

        if (selectedHomeScreenTile != null) {
            final TimeWidgetTileInfo tileInfo = getTileInfo(selectedHomeScreenTile);
            selectedHomeScreenClockStyle = tileInfo.clockStyle;
            homeScreenClockStyleChange = (selectedHomeScreenClockStyle != mHomeClockStyle);
        } else {
            selectedHomeScreenClockStyle = -1;
            homeScreenClockStyleChange = false;
        }

        Logger.d(TAG, "getSaveCustomizationTask# (lock, home): (%b, %b)", lockScreenClockStyleChange, homeScreenClockStyleChange);
        // Returns null when neither page changed. Otherwise the lock style is written directly
        // inside run, and the home style is posted to this view's message queue and applied on a
        // later pass of the UI thread.
        SaveCustomizationTask task = (lockScreenClockStyleChange || homeScreenClockStyleChange) ? new SaveCustomizationTask(TAG) {
            @Override
            public void run() {
                if (lockScreenClockStyleChange) {
                    ClockWidget.getInstance().setKeyguardClockStyle(selectedLockScreenClockStyle);
                }
                if (homeScreenClockStyleChange) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            ClockWidget.getInstance().setClockStyle(selectedHomeScreenClockStyle);
                        }
                    });
                }
            }
        } : null;
        return task;
    }

    @Override
    protected View getScrollableView() {
        return mScrollView;
    }

    @Override
    protected View getBottommostViewInScrollableView() {
        // Falls back to the superclass only when the flow layout is absent or holds no tiles yet,
        // such as before the posted population has run.
        if (mFlowLayout != null) {
            int childCount = mFlowLayout.getChildCount();
            if (childCount > 0) {
                return mFlowLayout.getChildAt(childCount - 1);
            }
        }
        return super.getBottommostViewInScrollableView();
    }

    @Override
    protected void onLeavingCustomization() {
        super.onLeavingCustomization();
        mIsShowCustomization = false;
    }

    @Override
    protected void onShowCustomization() {
        super.onShowCustomization();
        mIsShowCustomization = true;
    }

    /**
     * The thumbnail size from WallpaperCard is applied to every tile before they are added. The
     * tiles are loaded only if the flow layout exists in the inflated content.
     */
    private void setupContentView(View content) {
        final Size thumbnailSize = WallpaperCard.getDefaultThumbnailSize(getResources());
        mFlowLayout = (OneplusFlowLayout) content.findViewById(R.id.time_widgets);
        if (mFlowLayout != null) {
            mFlowLayout.setChildrenSize(thumbnailSize.getWidth(), thumbnailSize.getHeight());
            loadTimeWidgets();
        }

        mScrollView = (ScrollView) content.findViewById(R.id.time_widget_scroll_view);
    }

    private View.OnClickListener mOnTimeWidgetTileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final WallpaperPreview wallpaperPreview = getWallpaperPreview();
            final int currentPage = wallpaperPreview.getCurrentPage();

            // Acts only on the home page and only when the tapped tile differs from the current
            // selection. A tap is ignored while ClockWidget reports a style preview still in
            // progress.
            if (!v.equals(mSelectedTiles[currentPage]) && currentPage == 1) {
                final ClockWidget clockWidget = ClockWidget.getInstance();
                final boolean isPreviewing = clockWidget.previewingClockStyle();
                if (isPreviewing) {
                    Logger.i(TAG, "skip select time widget tile for ongoing clock style");
                    return;
                }
                selectTile(v);
                final TimeWidgetTileInfo tileInfo = getTileInfo(v);
                ClockWidget.getInstance().previewClockStyle(tileInfo.clockStyle, true);
            }
        }
    };

    private WallpaperPreview.OnPageChangeListenerAdapter mPreviewItemChangeListener = new WallpaperPreview.OnPageChangeListenerAdapter() {
        @Override
        public void onPageSelected(int position) {
            if (position != mCurrentPosition) {
                // There are two pages, so the page being left is always the opposite of the new
                // one. Only the home page re-highlights its stored tile.
                int lastPagePosition = (position == 1) ? 0 : 1;
                clearSelectedTile(lastPagePosition);
                if (position != 0) {
                    selectTile(mSelectedTiles[position]);
                }

                toggleLockScreenTimeWidgetTiles(position);
            }
            super.onPageSelected(position);
        }
    };

    /**
     * Always writes into the slot of the page currently shown. A null view only clears that page's
     * highlight and leaves the stored slot unchanged.
     */
    private void selectTile(View v) {
        int currentPage = getWallpaperPreview().getCurrentPage();
        clearSelectedTile(currentPage);
        if (v != null) {
            Selection selection = (Selection) v.findViewById(R.id.selection);
            if (selection != null) {
                selection.setSelected(true);
            }
            mSelectedTiles[currentPage] = v;
        }
    }

    private void clearSelectedTile(int position) {
        View selectedTile = mSelectedTiles[position];
        if (selectedTile != null) {
            Selection selection = (Selection) selectedTile.findViewById(R.id.selection);
            if (selection != null) {
                selection.setSelected(false);
            }
        }
    }

    /**
     * Tiles carry their TimeWidgetTileInfo as the view tag, which populateWidgetsFromAdapter sets.
     * Returns null for a null view or an untagged view.
     */
    private TimeWidgetTileInfo getTileInfo(View tile) {
        if (tile != null) {
            TimeWidgetTileInfo info = (TimeWidgetTileInfo) tile.getTag();
            if (info != null) {
                return info;
            }
        }
        return null;
    }

    private void loadTimeWidgets() {
        TimeWidgetAdapter adapter = new TimeWidgetAdapter(getContext());
        populateWidgetsFromAdapter(adapter);
    }

    private void populateWidgetsFromAdapter(final BaseAdapter adapter) {
        if (adapter == null) {
            Logger.d(TAG, "invalid adapter");
            return ;
        }
        // Runs after the constructor has returned. Each adapter view is added, tagged with its
        // item and given the click listener, then reloadCustomizationSettings runs so the new
        // tiles can be matched to the stored styles.
        post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < adapter.getCount(); ++i) {
                    final FrameLayout thumbnail = (FrameLayout) adapter.getView(i, null, mFlowLayout);
                    mFlowLayout.addView(thumbnail);
                    final TimeWidgetTileInfo tileInfo = (TimeWidgetTileInfo) adapter.getItem(i);
                    thumbnail.setTag(tileInfo);
                    thumbnail.setOnClickListener(mOnTimeWidgetTileClickListener);
                }

                reloadCustomizationSettings();
            }
        });
    }

    private WallpaperPreview getWallpaperPreview() {
        return mLauncher.getWallpapersView().getWallpaperPreview();
    }

    /**
     * Tiles are clickable only on page 1, the home page. On the lock page the whole card is dimmed
     * to an alpha of 0.26.
     */
    public void toggleLockScreenTimeWidgetTiles(int position) {
        final boolean enabled = (position == 1) ? true : false;
        final int count = mFlowLayout.getChildCount();

        for(int i = 0 ; i < count ; i++) {
            View view = mFlowLayout.getChildAt(i);
            view.setClickable(enabled);
        }

        mCard.setAlpha(enabled ? 1f : 0.26f);
    }
}
