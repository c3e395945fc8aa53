/*
 * Shows the lock screen and home screen wallpapers as two side-by-side preview cards in a pager,
 * and lets one card grow while the other shrinks when it is selected. The nested Model is a
 * process-wide singleton that finds each wallpaper bitmap in WallpaperImageCache or loads it from
 * the system on the TaskWorker background thread, caches the processed result, and reports back on
 * the UI thread through LoadSystemWallpaperCallback. WallpaperPreview asks the Model for bitmaps,
 * wraps them in ApplyPreviewWallpaper, and posts them onto its WallpaperPreviewItem cards. The
 * Model also keeps hashes of both wallpapers and the live wallpaper component, and uses them to
 * tell LauncherAppState what changed.
 */
package net.ixlalor.h2launcher.customizations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.FloatRange;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;

import com.ixlalor.sdk.wrapper.android.app.OpWallpaperManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.ixlalor.h2launcher.LauncherAppState;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.customizations.wallpaper.WallpaperImageCache;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.TaskWorker;
import net.ixlalor.h2launcher.util.WallpaperUtils;
import net.ixlalor.h2launcher.wallpaper.BlurWallpaper;

public class WallpaperPreview extends ViewPager {

    private static final String TAG = WallpaperPreview.class.getSimpleName();

    public static final int LOCK_SCREEN = 0;
    public static final int HOME_SCREEN = 1;
    /**
     * Order in which the two screens are loaded. The values double as list positions in mItems and
     * as indexes into the Model's per-screen arrays.
     */
    private static final int[] sIndices = new int[] { LOCK_SCREEN, HOME_SCREEN };

    public static final String LOCK_SCREEN_WALLPAPER = "lock_screen_wallpaper";
    public static final String HOME_SCREEN_WALLPAPER = "home_screen_wallpaper";

    /**
     * Holds the lock card at position 0 and the home card at position 1, matching LOCK_SCREEN and
     * HOME_SCREEN. It is null until onFinishInflate runs.
     */
    private List<WallpaperPreviewItem> mItems;
    private Drawable mOverlayCover;
    private WallpaperPreviewHelper mHelper;
    private WallpaperPreviewAdapter mAdapter;
    /**
     * Page that is, or is becoming, the selected one. The adapter gives this page the wide width,
     * and changeSelection fades it in.
     */
    private int mCurrentPage;

    /**
     * At slideOffset 1 the whole pager scales to 1 - 0.148 = 0.852.
     */
    private static final float CARD_SLIDE_SHRINK_FRACTION_WALLPAPER_PREVIEW = 0.148f;
    /**
     * At slideOffset 1 each card also scales to 0.88 inside the already shrunk pager.
     */
    private static final float CARD_SLIDE_SHRINK_FRACTION_WALLPAPER_PREVIEW_ITEM = 0.12f;

    private View mPreviewTitles;
    private List<View> mTitles;

    /**
     * Pixel distances the title row and the titles reach at slideOffset 1. They are scaled
     * linearly for smaller offsets.
     */
    private float mPreviewTitlesTranslationX;
    private float mPreviewTitlesTranslationY;

    /**
     * Starts the animated width and alpha change whenever the user settles on a new page. Scroll
     * events are ignored.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener =
            new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            selectPage(position, true);
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    /**
     * True while a selection animation runs. selectPage ignores new requests until it clears.
     */
    private boolean mSelectingPage;

    private Model mModel;

    public WallpaperPreview(Context context) {
        this(context, null);
    }

    public WallpaperPreview(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // The helper singleton must be initialised before getInstance is called, because the page
        // margin, widths and fractions used later all come from it.
        WallpaperPreviewHelper.init(context);
        mHelper = WallpaperPreviewHelper.getInstance();
        // The Model is shared by every instance, so mask colour and cache state outlive this view.
        mModel = Model.getInstance(context);

        Resources res = getResources();
        mOverlayCover = res.getDrawable(R.drawable.wallpaper_preview_item_cover,
                getContext().getTheme());

        mPreviewTitlesTranslationX = res.getDimensionPixelSize(R.dimen.picker_texts_translation_x);
        mPreviewTitlesTranslationY = res.getDimensionPixelSize(R.dimen.picker_texts_translation_y);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Home starts selected. It has to be set before the adapter is created, because
        // getPageWidth compares against mCurrentPage.
        mCurrentPage = HOME_SCREEN;
        mItems = new ArrayList<>();
        mItems.add(new WallpaperPreviewItem(getContext(), this, getLockOverlayResId(),
                LOCK_SCREEN));
        mItems.add(new WallpaperPreviewItem(getContext(), this, R.drawable.home_overlay,
                HOME_SCREEN));
        // The adapter reads mItems for its count and pages, so it is built only after both cards
        // exist.
        mAdapter = new WallpaperPreviewAdapter();

        setPageMargin(mHelper.getWallpaperPreviewPageMarginPx());
        setOverScrollMode(OVER_SCROLL_NEVER);
        setAdapter(mAdapter);
        // setCurrentItem needs the adapter already attached, or the pager has no pages to move to.
        setCurrentItem(mCurrentPage);
        addOnPageChangeListener(mOnPageChangeListener);
        // With the pivot at top centre, the scaling in setSlideOffset shrinks the pager towards
        // its top edge and keeps it horizontally centred.
        setPivotX(mHelper.getWallpaperPreviewWidth() / 2f);
        setPivotY(0f);
    }

    private int getLockOverlayResId() {
        // A specific device tag selects its own lock overlay drawable. Every other device uses the
        // default lock overlay.
        switch (Utilities.getDeviceTag()) {
            case "17801":
                return R.drawable.lock_overlay_17801;
            default:
                return R.drawable.lock_overlay;
        }
    }

    // if titles is null, then clear all
    protected void setPreviewTitles(View titles) {
        // The titles are stored in lock, home order so mTitles can be indexed by a card's mIndex
        // in changeSelection.
        mPreviewTitles = titles;
        mTitles = new ArrayList<>();
        if (mPreviewTitles != null) {
            mTitles.add(titles.findViewById(R.id.lockscreen_title));
            mTitles.add(titles.findViewById(R.id.homescreen_title));
        }
    }

    public void setPreviewCover(Drawable cover, int which) {
        // Before inflation there are no cards, so the call does nothing. which must be LOCK_SCREEN
        // or HOME_SCREEN.
        if (mItems == null) {
            return;
        }

        WallpaperPreviewItem item = mItems.get(which);
        if (item != null) {
            item.setOverlayCover(cover);
        }
    }

    public Bitmap getPreviewCover(int which) {
        // Returns null before inflation. Otherwise it returns the card's current overlay as a
        // bitmap.
        if (mItems == null) {
            return null;
        }

        WallpaperPreviewItem item = mItems.get(which);
        if (item != null) {
            return item.getOverlayCover();
        }

        return null;
    }

    public int getCurrentPage() {
        return mCurrentPage;
    }

    protected void setPreviewItemBackground(int which, Drawable drawable) {
        // The card is looked up inside the runnable, so mItems must exist by the time it runs on
        // the view's message queue.
        Runnable setBackgroundRunnable = new Runnable() {
            @Override
            public void run() {
                WallpaperPreviewItem item = mItems.get(which);
                item.setPreviewBackground(drawable);
            }
        };
        // Posting lets callers on any thread hand over a drawable, while the card itself is
        // changed on the UI thread.
        post(setBackgroundRunnable);
    }

    protected void clearPreviewItemBackground() {
        // Removes both backgrounds. Only the home card gets its overlay reset to the default cover
        // loaded in the constructor, and the lock card keeps its overlay.
        for (WallpaperPreviewItem item : mItems) {
            item.setPreviewBackground(null);
            if (item.mIndex == HOME_SCREEN) {
                item.setOverlayCover(mOverlayCover);
            }
        }
    }

    public int getMaskColor() {
        // The mask colour lives in the shared Model, not in this view.
        return mModel.getMaskColor();
    }

    protected void setMaskColor(int color) {
        mModel.setMaskColor(color);
    }

    protected void setSlideOffset(float slideOffset) {
        // The scale falls linearly with slideOffset. For example, an offset of 0.5 gives the pager
        // 1 - 0.148 * 0.5 = 0.926 and each card 0.94.
        float scale = 1f - CARD_SLIDE_SHRINK_FRACTION_WALLPAPER_PREVIEW * slideOffset;
        setScale(this, scale);
        for (WallpaperPreviewItem item : mItems) {
            scale = 1f - CARD_SLIDE_SHRINK_FRACTION_WALLPAPER_PREVIEW_ITEM * slideOffset;
            setScale(item, scale);
        }
        if (mPreviewTitles != null) {
            mPreviewTitles.setTranslationY(mPreviewTitlesTranslationY * slideOffset);

            for (View title : mTitles) {
                // The lock title moves right and the home title moves left by the same amount, so
                // the two titles slide apart as the offset grows.
                float xDirection = title.getId() == R.id.lockscreen_title ? 1f : -1f;
                title.setTranslationX(mPreviewTitlesTranslationX * xDirection * slideOffset);
            }
        }
    }

    private void setScale(View view, float scale) {
        view.setScaleX(scale);
        view.setScaleY(scale);
    }

    protected void selectPage(int position, boolean animate) {
        // A selection that arrives during the 500 ms animation is dropped entirely, including its
        // page number.
        if (mSelectingPage) {
            return;
        }

        mCurrentPage = position;
        mSelectingPage = true;

        if (animate) {
            // Drives changeSelection from 0 to 1 over 500 ms. With 0, the new page still has the
            // narrow width and half alpha. With 1, it is fully wide and opaque.
            ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
            va.setDuration(500);
            va.setInterpolator(new PathInterpolator(0.4F, 0.2F, 0.0F, 1.0F));
            va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    mAdapter.changeSelection(value);
                }
            });

            va.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Cleared only when the animation ends. An animation that never finishes would
                    // leave further selections blocked.
                    mSelectingPage = false;
                }
            });
            va.start();
        } else {
            // Jumps straight to the final layout without animating.
            mAdapter.changeSelection(1f);
            mSelectingPage = false;
        }
    }

    public void loadWallpaper(final Context context) {
        Context appContext = context.getApplicationContext();
        WallpaperManager manager = WallpaperManager.getInstance(appContext);
        WallpaperInfo info = manager.getWallpaperInfo();

        // Each screen is handled independently. A cached bitmap is applied immediately on this
        // thread, and a miss is loaded in the background.
        for (final int index : sIndices) {
            Bitmap b = mModel.loadWallpaperFromCache(context, index, info);
            if (b != null) {
                new ApplyPreviewWallpaper(index, b).run();
            } else {
                // Cache miss: load the system wallpaper in the background.
                TaskWorker.get().post(new Runnable() {
                    @Override
                    public void run() {
                        Model.LoadSystemWallpaperCallback callback =
                                new Model.LoadSystemWallpaperCallback() {
                            @Override
                            void onWallpaperLoaded(int which, Bitmap bitmap) {
                                new ApplyPreviewWallpaper(which, bitmap).run();
                            }

                            @Override
                            void onFailure(int which) {
                                Logger.w(TAG,
                                        "failed to load system wallpaper and apply preview wallpaper, index=%d",
                                        which);
                            }
                        };
                        // Runs synchronously on the worker thread. The bitmap is decoded,
                        // processed and cached before the callback is posted.
                        mModel.loadSystemWallpaper(context, index, callback);
                    }
                });
            }
        }
    }

    public void saveWallpaperToCache() {
        // The list position equals the screen constant, so the index passed to the Model matches
        // the cache key of that card.
        for (int index = 0; index < mItems.size(); index++) {
            Drawable drawable = mItems.get(index).getBackgroundDrawable();
            mModel.addWallpaperToCache(getContext(), drawable, index);
        }
    }

    /**
     * Lays out both cards with unequal widths. The selected page takes mCurrentWidth and the other
     * takes the rest after the margin, so the two widths plus the margin always add up to 1.
     */
    private class WallpaperPreviewAdapter extends PagerAdapter {
        private final float mPreviewItemWidth;
        private final float mPageMargin;
        private final float mDifference;
        private float mCurrentWidth;

        WallpaperPreviewAdapter() {
            mPreviewItemWidth = mHelper.getWallpaperPreviewPageFraction();
            mPageMargin = mHelper.getWallpaperPreviewPageMarginFraction();
            // The gap between the wide and the narrow width. For example, with a page fraction of
            // 0.7 and a margin of 0.05, the narrow width is 0.25 and mDifference is 0.45.
            mDifference = mPreviewItemWidth - (1f - mPreviewItemWidth - mPageMargin);
            // Starts with the selected page at the full wide width, which matches the end state of
            // changeSelection(1).
            mCurrentWidth = mPreviewItemWidth;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The cards are created once and reused. They are added to the container here and
            // removed in destroyItem, not rebuilt.
            View view = mItems.get(position);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            container.addView(view, params);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public float getPageWidth(int position) {
            // Using the example above, the selected page reports 0.7 and the other page reports 1
            // - 0.7 - 0.05 = 0.25.
            return (position == mCurrentPage) ? mCurrentWidth : 1f - mCurrentWidth - mPageMargin;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        void changeSelection(@FloatRange(from = 0f, to = 1f) float animate) {
            // Interpolates the selected page from narrow to wide. With a page fraction of 0.7 and
            // a margin of 0.05, an animate value of 0 gives 0.7, then 1 - 0.7 - 0.05 = 0.25. A
            // value of 1 gives 0.25, then 0.7. A value of 0.5 gives 0.475 for both pages.
            mCurrentWidth = mPreviewItemWidth - mDifference * animate;
            mCurrentWidth = (1f - mCurrentWidth - mPageMargin);
            // Setting the adapter again makes the pager query getPageWidth anew. Because it also
            // resets the pager's current item, the current page is restored on the next line.
            setAdapter(this);
            setCurrentItem(mCurrentPage);
            for (WallpaperPreviewItem item : mItems) {
                boolean isCurrent = (item.mIndex == mCurrentPage);
                // The selected card fades from 0.5 to 1 and the other card from 1 to 0.5. Each
                // title fades fully in or fully out to match its card.
                float alpha = isCurrent
                        ? (0.5f + 0.5f * animate)
                        : (1.0f - 0.5f * animate);
                item.setAlpha(alpha);
                // Raises the selected card so it draws above its neighbour where they overlap.
                item.setTranslationZ(isCurrent ? 1f : 0f);
                if (mTitles != null && !mTitles.isEmpty()) {
                    mTitles.get(item.mIndex).setAlpha(isCurrent ? animate : (1f - animate));
                }
            }
        }
    }

    /**
     * Turns a loaded bitmap into a card background. For the home screen it also pushes the bitmap
     * to WallpapersContainerView. A null bitmap is ignored.
     */
    private class ApplyPreviewWallpaper implements Runnable {
        private final int mIndex;
        private final Bitmap mBitmap;

        ApplyPreviewWallpaper(int index, Bitmap bitmap) {
            mIndex = index;
            mBitmap = bitmap;
        }

        @Override
        public void run() {
            if (mBitmap != null) {
                Drawable wallpaper = new BitmapDrawable(getResources(), mBitmap);
                // The background change is posted, so this runnable can be run from either the UI
                // thread or another thread.
                setPreviewItemBackground(mIndex, wallpaper);
                if (mIndex == HOME_SCREEN) {
                    WallpapersContainerView.updateWallpaperBackground(mBitmap, false);
                }
            }
        }
    }

    /**
     * Process-wide wallpaper state and loading. Bitmaps are cached in WallpaperImageCache under
     * per-screen keys. Load failures, hashes and the current component are kept per screen in
     * arrays indexed by LOCK_SCREEN and HOME_SCREEN.
     */
    public static class Model {

        /**
         * Volatile so that the double-checked creation in getInstance publishes a fully built
         * Model to other threads.
         */
        private static volatile Model sInstance;

        int mMaskColor = 0;

        /**
         * A screen whose system load failed counts as finished in areWallpapersLoaded, so a
         * preload can complete without a bitmap. It is reset at the start of each
         * preloadWallpapers.
         */
        private boolean[] mLoadSystemWallpaperFailed = new boolean[] { false, false };

        /**
         * Hashes start as empty strings, so a first update with wallpaperIsChanged set treats any
         * hash that differs from an empty string as a change.
         */
        private String[] mWallpaperHashes = new String[] {"", ""};
        private String mWallpaperComponent = "";

        /**
         * While false, the hash and component update methods return without doing anything.
         */
        private boolean mUserForeground = true;

        /**
         * True only while a preload task is inside loadSystemWallpaper on the worker thread.
         */
        private boolean mPreloadingWallpapers = false;

        /**
         * Shared by every preload task. Each result is checked against both screens, and the
         * finish runnable runs once both are cached or failed.
         */
        private LoadSystemWallpaperCallback mPreloadWallpaperCallback;

        /**
         * Runs at most once. It is cleared after the first time both screens are done, and must be
         * set again for a later preload.
         */
        private Runnable mOnWallpaperPreloadFinishRunnable;

        private Model(final Context context) {
            mPreloadWallpaperCallback = new LoadSystemWallpaperCallback() {
                @Override
                void onWallpaperLoaded(int index, Bitmap b) {
                    if (index == HOME_SCREEN) {
                        WallpapersContainerView.updateWallpaperBackground(b, false);
                    }

                    // Waits for the other screen as well. The first screen to finish usually finds
                    // the other still loading, so nothing runs until the second arrives.
                    if (areWallpapersLoaded(context)) {
                        if (mOnWallpaperPreloadFinishRunnable != null) {
                            mOnWallpaperPreloadFinishRunnable.run();
                            mOnWallpaperPreloadFinishRunnable = null;
                        }
                    }
                }

                @Override
                void onFailure(int index) {
                    // Recording the failure first lets areWallpapersLoaded count this screen as
                    // done.
                    mLoadSystemWallpaperFailed[index] = true;
                    if (areWallpapersLoaded(context)) {
                        if (mOnWallpaperPreloadFinishRunnable != null) {
                            mOnWallpaperPreloadFinishRunnable.run();
                            mOnWallpaperPreloadFinishRunnable = null;
                        }
                    }
                }
            };
        }

        public static Model getInstance(Context context) {
            if (sInstance == null) {
                synchronized (Model.class) {
                    // Returns null if the first call ever passes a null context, because no
                    // instance can be built without one. The application context is kept so that
                    // no activity is held.
                    if (sInstance == null && context != null) {
                        sInstance = new Model(context.getApplicationContext());
                    }
                }
            }
            return sInstance;
        }

        public int getMaskColor() {
            return mMaskColor;
        }

        public void setMaskColor(int color) {
            mMaskColor = color;
        }

        public void preloadWallpapers(final Context context) {
            Logger.d(TAG, "[SNDMS-1030] preloadWallpapers");

            Context appContext = context.getApplicationContext();
            WallpaperInfo info = WallpaperManager.getInstance(appContext).getWallpaperInfo();

            for (final int index : sIndices) {
                // Failures from an earlier preload are forgotten, so this pass waits for each
                // screen again.
                mLoadSystemWallpaperFailed[index] = false;
                Bitmap b = loadWallpaperFromCache(context, index, info);
                if (b != null) {
                    // A cached home bitmap updates the container background right away, without
                    // waiting for the other screen.
                    if (index == HOME_SCREEN) {
                        WallpapersContainerView.updateWallpaperBackground(b, false);
                    }
                } else {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            // The flag brackets the synchronous load, so isPreloadingWallpaper is
                            // true only while this task is loading.
                            mPreloadingWallpapers = true;
                            loadSystemWallpaper(context, index, mPreloadWallpaperCallback);
                            mPreloadingWallpapers = false;
                        }
                    };
                    TaskWorker.get().post(r);
                }
            }
        }

        public boolean isPreloadingWallpaper() {
            return mPreloadingWallpapers;
        }

        public void setOnWallpaperLoadedCallback(
                Runnable onWallpaperPreloadFinishRunnable) {
            mOnWallpaperPreloadFinishRunnable = onWallpaperPreloadFinishRunnable;
        }

        public boolean areWallpapersLoaded(Context context) {
            boolean loaded = true;
            Context appContext = context.getApplicationContext();
            WallpaperInfo info = WallpaperManager.getInstance(appContext).getWallpaperInfo();

            for (int index : sIndices) {
                String cacheKey = null;
                // Keys depend on the current live wallpaper, so a home bitmap cached for a
                // different component counts as not loaded.
                cacheKey = getCacheKey(index, info);
                Bitmap bitmap = WallpaperImageCache.getImage(cacheKey);
                boolean loadFailed = mLoadSystemWallpaperFailed[index];
                // A screen counts as loaded only if its bitmap is cached or its last load failed.
                // Otherwise the whole result becomes false.
                loaded &= ((bitmap != null) || loadFailed);

                Logger.d(TAG,
                        "[SNDMS-1030] areWallpapersLoaded: "
                                + "index=%d, cacheKey=%s, bitmap=%s, loadFailed=%b",
                        index, cacheKey, bitmap, loadFailed);
            }

            Logger.d(TAG, "[SNDMS-1030] areWallpapersLoaded=%b", loaded);
            return loaded;
        }

        public void invalidateWallpaper(Context context, int which) {
            Context appContext = context.getApplicationContext();
            WallpaperInfo info = WallpaperManager.getInstance(appContext).getWallpaperInfo();

            // Removes the cached image of the given screen.
            WallpaperImageCache.clearImage(getCacheKey(which, info));
            if (which == HOME_SCREEN) {
                Logger.d(TAG, "!!! invalidate wallpaper preferences !!!");
                // Invalidating home also clears the blur mask colour, the tile and colour
                // preferences, the lock screen image and the blur file cache. Invalidating the
                // lock screen clears only the lock tile preference besides its image.
                PreferencesHelper.clearBlurWallpaperMaskColor(context);
                PreferencesHelper.clearWallpaperTileAndColor(context);
                WallpaperImageCache.clearImage(getCacheKey(LOCK_SCREEN, info));
                BlurWallpaper.invalidateFileCache(context);
            } else if (which == LOCK_SCREEN) {
                PreferencesHelper.clearLockWallpaperTile(context);
            }
        }

        void addWallpaperToCache(Context context, Drawable drawable, int which) {
            if (drawable != null) {
                Context appContext = context.getApplicationContext();
                WallpaperInfo info = WallpaperManager.getInstance(appContext).getWallpaperInfo();

                String cacheKey = getCacheKey(which, info);
                // Expects a BitmapDrawable, as set by ApplyPreviewWallpaper. The mutable copy is
                // cached instead of the bitmap still shown by the card.
                Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
                bitmap = bitmap.copy(bitmap.getConfig(), true);
                WallpaperImageCache.cacheImage(cacheKey, bitmap);
            }
        }

        private String getCacheKey(int which, WallpaperInfo info) {
            // The lock key is always the same string. The home key gets the live wallpaper's
            // component appended, for example "home_screen_wallpaper_com.example/.LiveService", so
            // each live wallpaper keeps its own home entry.
            String cacheKey = which == LOCK_SCREEN
                    ? LOCK_SCREEN_WALLPAPER
                    : HOME_SCREEN_WALLPAPER;
            if (which == HOME_SCREEN && info != null) {
                ComponentName component = info.getComponent();
                cacheKey += "_" + component.flattenToShortString();
            }
            return cacheKey;
        }

        private void loadSystemWallpaper(final Context context, final int index,
                                         final LoadSystemWallpaperCallback callback) {
            final Context appContext = context.getApplicationContext();
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(appContext);
            WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
            Bitmap bitmap = null;

            // Home uses loadHomeWallpaper. The lock screen first tries the keyguard bitmap and
            // falls back to the home wallpaper when none is set.
            if (index == HOME_SCREEN) {
                bitmap = loadHomeWallpaper(context, wallpaperInfo);
            } else {
                bitmap = OpWallpaperManager.getKeyguardBitmap(wallpaperManager);
                // Next let's try to fallback to home screen wallpaper.
                if (bitmap == null) {
                    Logger.d(TAG, "fallback lock screen preview to home screen preview");
                    bitmap = loadHomeWallpaper(context, wallpaperInfo);
                }
            }

            if (bitmap != null) {
                // The bitmap is encoded as JPEG at quality 100 and passed with its resolved
                // orientation to WallpaperUtils.createBackground. The processed result, not the
                // raw system bitmap, is what gets cached.
                int orientation = WallpaperUtils.resolveWallpaperOrientation(context, bitmap, false);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                WallpaperUtils.CreateParams params = new WallpaperUtils.CreateParams(stream.toByteArray(),
                        index, true, orientation);
                Bitmap b = WallpaperUtils.createBackground(context, params);
                String cacheKey = getCacheKey(index, wallpaperInfo);
                boolean success = WallpaperImageCache.cacheImage(cacheKey, b);
                Logger.d(TAG, "[SNDMS-1030] loadSystemWallpaper: index=%d, success=%b",
                        index, success);
            } else {
                Logger.i(TAG, "failed to load system wallpaper, index:%d", index);
            }

            if (callback != null) {
                // The callback receives the bitmap read from the system, while the cache holds the
                // processed one. A null bitmap leads to onFailure.
                final Bitmap b = bitmap;
                // Results are delivered on the UI thread, which lets callbacks touch views and the
                // preload state.
                TaskWorker.get().postUI(new Runnable() {
                    @Override
                    public void run() {
                        if (b != null) {
                            callback.onWallpaperLoaded(index, b);
                        } else {
                            callback.onFailure(index);
                        }
                    }
                });
            }
        }

        Bitmap loadHomeWallpaper(Context context, @Nullable WallpaperInfo wallpaperInfo) {
            Context appContext = context.getApplicationContext();
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(appContext);
            Bitmap bitmap = null;
            // The checks run in order: the saved blur wallpaper file, then the current blur
            // wallpaper drawable, then a live wallpaper's thumbnail, then the plain system
            // drawable. Only the first matching case is tried, and any case that yields no
            // BitmapDrawable returns null.
            if (WallpaperUtils.isLatestOnePlusBlurWallpaper(context)) {
                // Already saved OnePlus blur wallpaper.
                File f = WallpaperUtils.getOnePlusBlurWallpaperFile(context);
                if (f.exists()) {
                    try {
                        // Running out of memory while decoding the file is logged and treated like
                        // a missing wallpaper, so null is returned.
                        bitmap = BitmapFactory.decodeFile(f.getPath(), null);
                    } catch (OutOfMemoryError oom) {
                        Logger.e(TAG, "failed loading oneplus blur wallpaper file");
                    }
                } else {
                    Logger.e(TAG, "wallpaper for latest blur wallpaper is empty");
                }
            } else if (WallpaperUtils.isOnePlusBlurWallpaper(context)) {
                Drawable drawable = wallpaperManager.getDrawable();
                if (drawable instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable)drawable).getBitmap();
                }
            } else if (WallpaperUtils.isNormalLiveWallpaper(context)) {
                PackageManager pm = context.getPackageManager();
                if (wallpaperInfo != null) {
                    // A live wallpaper has no static image, so its thumbnail stands in for it.
                    // With no WallpaperInfo, this case returns null.
                    Drawable d = wallpaperInfo.loadThumbnail(pm);
                    if (d != null && d instanceof BitmapDrawable) {
                        bitmap = ((BitmapDrawable)d).getBitmap();
                    }
                }
            } else {
                Drawable drawable = wallpaperManager.getDrawable();
                if (drawable instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable)drawable).getBitmap();
                }
            }
            return bitmap;
        }

        Bitmap loadWallpaperFromCache(Context context, int index, WallpaperInfo info) {
            String cacheKey = getCacheKey(index, info);
            // A home cache miss with a live wallpaper first runs invalidateWallpaper, clearing the
            // home preferences, the lock image and the blur file cache, before the empty result is
            // returned.
            if (index == HOME_SCREEN && WallpaperUtils.isNormalLiveWallpaper(context)) {
                if (WallpaperImageCache.getImage(cacheKey) == null) {
                    invalidateWallpaper(context, index);
                }
            }
            return WallpaperImageCache.getImage(cacheKey);
        }

        public void setUserForeground(boolean userForeground) {
            mUserForeground = userForeground;
        }

        public void updateWallpaperComponent(Context context) {
            if (!mUserForeground) {
                Logger.d(TAG, "updateWallpaperComponent# user is not foreground, skip.");
                return;
            }

            // The component is read on the caller's thread. Only the assignment runs on the worker
            // thread, so it is ordered with other Model tasks posted there.
            final String wallpaperComponent = getWallpaperComponent(context);
            TaskWorker.get().post(new Runnable() {
                @Override
                public void run() {
                    String oldWallpaperComponent = mWallpaperComponent;
                    mWallpaperComponent = wallpaperComponent;
                    Logger.d(TAG, "wallpaper component: '%s' -> '%s'",
                            oldWallpaperComponent, mWallpaperComponent);
                }
            });
        }

        public void updateWallpaperHashesAndComponent(Context context) {
            updateWallpaperHashesAndComponent(context, false);
        }

        public void updateWallpaperHashesAndComponent(Context context, boolean wallpaperIsChanged) {
            if (!mUserForeground) {
                Logger.d(TAG, "updateWallpaperHashesAndComponent# user is not foreground, skip.");
                return;
            }

            final Context appContext = context.getApplicationContext();
            final String wallpaperComponent = getWallpaperComponent(appContext);
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(appContext);

            // Both bitmaps are fetched on the calling thread. Only the hashing, which can be slow,
            // runs in the background.
            final Bitmap lockWallpaper = OpWallpaperManager.getKeyguardBitmap(wallpaperManager);
            Bitmap bitmap = null;
            Drawable drawable = wallpaperManager.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable)drawable).getBitmap();
            }
            final Bitmap homeWallpaper = bitmap;

            TaskWorker.get().post(new Runnable() {
                @Override
                public void run() {

                    Logger.d(TAG, "wallpaper is changed: %b", wallpaperIsChanged);

                    long start = System.currentTimeMillis();

                    String oldLockWallpaperHash = mWallpaperHashes[LOCK_SCREEN];
                    String oldHomeWallpaperHash = mWallpaperHashes[HOME_SCREEN];
                    String oldWallpaperComponent = mWallpaperComponent;

                    mWallpaperComponent = wallpaperComponent;
                    Logger.d(TAG, "wallpaper component: '%s' -> '%s'",
                            oldWallpaperComponent, mWallpaperComponent);

                    mWallpaperHashes[LOCK_SCREEN] =
                            WallpaperUtils.getWallpaperMd5Hash(lockWallpaper);
                    Logger.d(TAG, "lock wallpaper hash: '%s' -> '%s'",
                            oldLockWallpaperHash, mWallpaperHashes[LOCK_SCREEN]);

                    mWallpaperHashes[HOME_SCREEN] =
                            WallpaperUtils.getWallpaperMd5Hash(homeWallpaper);
                    Logger.d(TAG, "home wallpaper hash: '%s' -> '%s'",
                            oldHomeWallpaperHash, mWallpaperHashes[HOME_SCREEN]);

                    long end = System.currentTimeMillis();
                    Logger.d(TAG, "compute wallpaper hashes took %dms", (end - start));

                    // Without wallpaperIsChanged, the stored hashes and component are refreshed
                    // but nothing is reported, so the next change is measured from these values.
                    if (!wallpaperIsChanged) {
                        Logger.d(TAG, "only update wallpaper hashes and wallpaper component");
                        return;
                    }

                    boolean lockWallpaperChanged = oldLockWallpaperHash != null
                            && !oldLockWallpaperHash.equals(mWallpaperHashes[LOCK_SCREEN]);

                    boolean homeWallpaperChanged = oldHomeWallpaperHash != null
                            && !oldHomeWallpaperHash.equals(mWallpaperHashes[HOME_SCREEN]);

                    boolean wallpaperComponentChanged = oldWallpaperComponent != null
                            && !oldWallpaperComponent.equals(mWallpaperComponent);

                    LauncherAppState appState = LauncherAppState.getInstanceNoCreate();
                    if (appState != null) {
                        if (lockWallpaperChanged) {
                            Logger.d(TAG, "lock screen wallpaper changed");
                            appState.onKeyguardWallpaperChanged();
                        }

                        boolean homeWallpaperHasChanged = false;
                        if (homeWallpaperChanged) {
                            Logger.d(TAG, "home screen wallpaper changed");
                            appState.onWallpaperChanged();
                            homeWallpaperHasChanged = true;
                        }

                        // Unflattening an empty string gives null, which happens when no live
                        // wallpaper is set.
                        ComponentName comp = ComponentName.unflattenFromString(mWallpaperComponent);

                        // Report a component change only if the home change was not reported yet.
                        if (!homeWallpaperHasChanged && wallpaperComponentChanged) {
                            Logger.d(TAG, "wallpaper component changed");
                            if (comp == null || WallpaperUtils.isNormalLiveWallpaper(context)) {
                                appState.onWallpaperChanged();
                            }
                        }
                    } else {
                        Logger.e(TAG, "appState is empty");
                    }
                }
            });
        }

        private String getWallpaperComponent(Context context) {
            Context appContext = context.getApplicationContext();
            WallpaperManager wm = WallpaperManager.getInstance(appContext);
            WallpaperInfo info = wm.getWallpaperInfo();
            // Gives an empty string for a static wallpaper, or when the info has no component, so
            // the stored component is never null.
            return (info != null && info.getComponent() != null)
                    ? info.getComponent().flattenToShortString() : "";
        }

        /**
         * Results of loadSystemWallpaper. Exactly one method is called per load, on the UI thread,
         * with the screen index that was requested.
         */
        abstract static class LoadSystemWallpaperCallback {

            abstract void onWallpaperLoaded(int which, Bitmap bitmap);
            abstract void onFailure(int which);

        }

    }


    /**
     * Records the last selected page and ignores scroll events. Subclasses can read
     * mCurrentPosition, which stays -1 until a page is selected.
     */
    protected static class OnPageChangeListenerAdapter
            implements ViewPager.OnPageChangeListener {

        int mCurrentPosition = -1;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            mCurrentPosition = position;
        }

        @Override
        public void onPageScrollStateChanged(int state) {}

    }

}
