/*
 * A single page of a wallpaper picker pager: a RelativeLayout whose overlay image shows a cover
 * picture over a copy of the wallpaper being previewed. The constructor ties a click on the item
 * to moving the pager to the item's index, which is kept in the view tag. setPreviewBackground
 * copies each incoming wallpaper bitmap. It tints the copy for index 0 with a lock screen mask
 * color, and for index 1 it may apply the pager's color mask when StyleManager asks for it. It
 * then crossfades from the previous copy, and mBackgroundDrawable keeps the last copy shown so the
 * next call can fade from it.
 */
package net.ixlalor.h2launcher.customizations;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.oos.StyleManager;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.WallpaperUtils;

public class WallpaperPreviewItem extends RelativeLayout {
    private static final String TAG = WallpaperPreviewItem.class.getSimpleName();

    /**
     * Crossfade length in milliseconds passed to TransitionDrawable.startTransition.
     */
    protected static final int TRANSITION_DURATION = 225;

    private Context mContext;

    private View mBackground;
    private ImageView mOverlay;
    /**
     * Last drawable shown behind the overlay; when there is no overlay it just holds the drawable
     * passed in, uncopied.
     */
    private Drawable mBackgroundDrawable;

    private WallpaperPreview mWallpaperPreview;

    protected int mIndex;

    /**
     * Leaves every field unset, so setPreviewBackground only stores its drawable and no click
     * handling is installed.
     */
    public WallpaperPreviewItem(Context context) {
        super(context);
    }

    public WallpaperPreviewItem(Context context, ViewPager pager,
                                int overlayCover, int index) {
        super(context);
        mContext = context;
        inflate(context, R.layout.wallpaper_preview_item, this);

        // The pager must be a WallpaperPreview or this cast throws; it supplies the mask color and
        // receives page changes.
        mWallpaperPreview = (WallpaperPreview) pager;
        mIndex = index;
        mOverlay = (ImageView) findViewById(R.id.overlay);
        if (mOverlay != null) {
            mOverlay.setVisibility(VISIBLE);
            mOverlay.setImageResource(overlayCover);
            mOverlay.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        mBackground = findViewById(R.id.background);
        if (mBackground != null && mBackgroundDrawable != null) {
            mBackground.setBackground(mBackgroundDrawable);
        }
        // The tag holds the index so the click listener can read it back from the clicked view.
        setTag(index);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = (Integer) v.getTag();
                mWallpaperPreview.setCurrentItem(index);
            }
        });
        // Index 0 scales around its left edge, every other index around its right edge; for
        // example, with a 300 px item width the pivot is x = 300. The top edge stays fixed because
        // pivotY is 0.
        setPivotX(mIndex == 0 ? 0 : getResources()
                .getDimensionPixelSize(R.dimen.picker_preview_item_width)
        );
        setPivotY(0);
    }

    public void setOverlayCover(Drawable drawable) {
        if (mOverlay != null) {
            mOverlay.setImageResource(0);
            mOverlay.setImageDrawable(drawable);
        }
    }

    /**
     * Returns the bitmap held by the overlay's drawable only when it is a BitmapDrawable;
     * otherwise it logs a warning and returns null.
     */
    public Bitmap getOverlayCover() {
        if (mOverlay != null) {
            Drawable drawable = mOverlay.getDrawable();
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            } else {
                Logger.w(TAG, "invalid preview item overlay, %s", drawable);
            }
        }
        return null;
    }

    protected void setPreviewBackground(Drawable drawable) {
        Logger.d(TAG, "setPreviewBackground index: %d, " +
                "wallpaper: %s", mIndex, drawable);
        // Without an overlay the drawable is stored as is, with no copy, tint or mask.
        if (mOverlay == null) {
            mBackgroundDrawable = drawable;
            return;
        }
        // Compose mask color for lockscreen.
        Integer lockMaskColor = null;
        // Only the lock screen item with a non-null wallpaper gets a mask color; other indexes
        // keep lockMaskColor null and skip tinting.
        if (drawable != null && mIndex == 0) {
            // The lock screen item (index 0) gets its mask as a color filter on the copy that
            // is shown.
            lockMaskColor = getResources().getColor(
                    R.color.wallpaper_picker_lock_screen_mask,
                    mContext.getTheme());
        }
        // Crossfading needs both a previous and a new drawable; otherwise the else branch sets the
        // new one directly.
        if (mBackgroundDrawable != null && drawable != null) {
            dumpBitmapInfo(drawable);
            dumpBitmapInfo(mBackgroundDrawable);
            Drawable clonedBackground = cloneDrawable(mBackgroundDrawable);
            Drawable clonedWallpaper = cloneDrawable(drawable);
            if (lockMaskColor != null && clonedWallpaper != null) {
                // The SRC_OVER filter paints the mask color over every pixel of the copy, so a
                // partly transparent color darkens or tints it rather than hiding it.
                clonedWallpaper.setColorFilter(lockMaskColor, PorterDuff.Mode.SRC_OVER);
            }
            if (lockMaskColor != null && clonedBackground != null) {
                clonedBackground.setColorFilter(lockMaskColor, PorterDuff.Mode.SRC_OVER);
            }

            // Compose mask color for homescreen's preview.
            if (mIndex == 1) {
                if (StyleManager.getInstance().drawWallpaperColorMask()) {
                    clonedWallpaper = composePreviewBackground(clonedWallpaper);
                }
            }

            Drawable[] drawables;
            TransitionDrawable transition;
            // If the previous drawable could not be copied (not a bitmap, or recycled), the new
            // copy is shown without a fade.
            if (clonedBackground == null) {
                mOverlay.setBackground(clonedWallpaper);
                mBackgroundDrawable = clonedWallpaper;
            } else {
                drawables = new Drawable[2];
                drawables[0] = clonedBackground;
                drawables[1] = clonedWallpaper;
                transition = new TransitionDrawable(drawables);
                mOverlay.setBackground(transition);
                // Stores the new copy rather than the transition, so the next call fades from this
                // wallpaper.
                mBackgroundDrawable = clonedWallpaper;
                transition.startTransition(TRANSITION_DURATION);
            }
        } else {
            // Reached when there was no previous drawable or the new one is null; cloneDrawable
            // returns null for null, so the overlay background is cleared.
            dumpBitmapInfo(mBackgroundDrawable);
            Drawable backdrop = cloneDrawable(drawable);
            if (lockMaskColor != null && backdrop != null) {
                backdrop.setColorFilter(lockMaskColor, PorterDuff.Mode.SRC_OVER);
            }

            // Compose mask color for homescreen's preview.
            if (mIndex == 1) {
                if (StyleManager.getInstance().drawWallpaperColorMask()) {
                    backdrop = composePreviewBackground(backdrop);
                }
            }

            mOverlay.setBackground(backdrop);
            mBackgroundDrawable = backdrop;
        }
    }

    private Drawable composePreviewBackground(Drawable background) {
        Drawable result;
        if (background == null) {
            Logger.e(TAG, "invalid wallpaper");
            result = null;
        } else if (mWallpaperPreview.getMaskColor() == Color.TRANSPARENT) {
            Logger.d(TAG, "return original wallpaper for transparent mask color");
            result = background;
        } else {
            Context app = getContext();
            // Callers pass results of cloneDrawable, which are either BitmapDrawable or null, and
            // null was handled above.
            Bitmap wallpaper = ((BitmapDrawable) background).getBitmap();
            int maskColor = mWallpaperPreview.getMaskColor();
            int currentOrientation = WallpaperUtils.resolveWallpaperOrientation(
                    getContext(), wallpaper, true);

            Bitmap composed;
            // In portrait the wallpaper is drawn at the origin into a bitmap sized like a preview
            // item, cropping the rest. For example, a width of 300 and an aspect ratio of 0.5 give
            // a height of 600.
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                int wallpaperWidth = getResources().getDimensionPixelSize(
                        R.dimen.picker_preview_item_width);
                float aspectRatio = Utilities.getScreenAspectRatio(app, true);
                int wallpaperHeight = (int) (wallpaperWidth / aspectRatio);
                Bitmap decorWallpaper = Bitmap.createBitmap(wallpaperWidth, wallpaperHeight,
                        Bitmap.Config.ARGB_8888);

                Canvas canvas = new Canvas(decorWallpaper);
                canvas.drawBitmap(wallpaper, 0, 0, null);

                composed = WallpaperUtils.paintWallpaperColorMask(
                        app, decorWallpaper, maskColor, currentOrientation);

                // Only recycle bitmaps which is created by us.
                if (composed != decorWallpaper) {
                    decorWallpaper.recycle();
                }
            } else {
                composed = WallpaperUtils.paintWallpaperColorMask(
                        app, wallpaper, maskColor, currentOrientation);
            }
            result = new BitmapDrawable(getResources(), composed);
        }
        return result;
    }

    /**
     * Makes an immutable copy of the bitmap, using ARGB_8888 when its config is unknown, so
     * filters and later recycling never touch the caller's drawable. It returns null for null,
     * non-bitmap or recycled input.
     */
    private Drawable cloneDrawable(Drawable drawable) {
        Drawable backdrop = null;
        if (drawable instanceof BitmapDrawable) {
            Bitmap src = ((BitmapDrawable) drawable).getBitmap();
            if (src != null && !src.isRecycled()) {
                Bitmap.Config config = src.getConfig();
                if (config == null) {
                    config = Bitmap.Config.ARGB_8888;
                }
                backdrop = new BitmapDrawable(mContext.getResources(),
                        src.copy(config, false));
            }
        }
        return backdrop;
    }

    /**
     * Logs only; it assumes a BitmapDrawable always holds a bitmap.
     */
    private void dumpBitmapInfo(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            boolean isRecycled = bitmap.isRecycled();
            Logger.d(TAG, "bitmap:" + bitmap + " isRecycled:" + isRecycled);
        } else {
            Logger.d(TAG, "drawable:" + drawable);
        }
    }

    /**
     * Returns the last copy shown, or the raw stored drawable when there is no overlay.
     */
    public Drawable getBackgroundDrawable() {
        return mBackgroundDrawable;
    }
}
