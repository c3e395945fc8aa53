/*
 * Computes the wallpaper preview geometry once from the screen width and picker dimensions and
 * shares it through a static instance, so init(Context) must run before getInstance() returns
 * non-null. Example: width 1080 and side margin 24 give a preview width of 1032; item margin 8 and
 * item width 600 give a full page of 616, fraction 616/1032 ≈ 0.597; a small item width of 200
 * gives a small page of 216, so the leftover margin is 1032 − 616 − 216 = 200 px, fraction ≈
 * 0.194.
 */
package net.ixlalor.h2launcher.customizations;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import net.ixlalor.h2launcher.R;

public class WallpaperPreviewHelper {

    private static WallpaperPreviewHelper sInstance;

    private final int mWallpaperPreviewWidth;
    private final float mWallpaperPreviewPageFraction;
    private final int mWallpaperPreviewPageMarginPx;
    private final float mWallpaperPreviewPageMarginFraction;

    public static WallpaperPreviewHelper getInstance() {
        return sInstance;
    }

    /**
     * Each call replaces the shared instance with values measured from the given context.
     */
    public static void init(Context context) {
        sInstance = new WallpaperPreviewHelper(context);
    }

    private WallpaperPreviewHelper(Context context) {
        DisplayMetrics outMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(outMetrics);

        Resources res = context.getResources();
        int sideMargin = res.getDimensionPixelSize(R.dimen.picker_preview_side_margin);
        int itemMargin = res.getDimensionPixelSize(R.dimen.picker_preview_item_margin);
        int itemWidth = res.getDimensionPixelSize(R.dimen.picker_preview_item_width);
        int itemWidthSmall = res.getDimensionPixelSize(R.dimen.picker_preview_item_width_small);

        mWallpaperPreviewWidth = outMetrics.widthPixels - (sideMargin * 2);
        mWallpaperPreviewPageFraction = (float)(itemMargin * 2 + itemWidth) /
                (float)mWallpaperPreviewWidth;
        // The space left after one full-size page and one small page, each including its two item
        // margins; it goes negative if the two pages are wider than the preview.
        mWallpaperPreviewPageMarginPx = mWallpaperPreviewWidth -
                (itemMargin * 2 + itemWidth) - (itemMargin * 2 + itemWidthSmall);
        mWallpaperPreviewPageMarginFraction = (float)mWallpaperPreviewPageMarginPx /
                (float)mWallpaperPreviewWidth;
    }

    public float getWallpaperPreviewPageFraction() {
        return mWallpaperPreviewPageFraction;
    }

    public float getWallpaperPreviewPageMarginFraction() {
        return mWallpaperPreviewPageMarginFraction;
    }

    public int getWallpaperPreviewPageMarginPx() {
        return mWallpaperPreviewPageMarginPx;
    }

    public int getWallpaperPreviewWidth() {
        return mWallpaperPreviewWidth;
    }
}
