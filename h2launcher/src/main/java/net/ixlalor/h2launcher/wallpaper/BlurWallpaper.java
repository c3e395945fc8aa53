/*
 * Supplies a live wallpaper whose engines each do their drawing on a HandlerThread of their own.
 * Surface, visibility, offset, settings-broadcast and file-change callbacks all post work to that
 * thread. There drawFrame paints black, then the source image, then a cached colour-mask overlay.
 * The decoded image sits in a static cache shared by every engine, guarded by sLock and keyed on
 * the file's modification time, its length, the blur flag and the surface width, so a change to
 * any of these brings a new decode. Nothing is drawn until both the settings and a positive
 * surface size are known.
 */
package net.ixlalor.h2launcher.wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import java.io.File;

import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.customizations.WallpaperCard;
import net.ixlalor.h2launcher.customizations.wallpaper.BlurWallpaperSettings;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.WallpaperUtils;

/**
 * The app's live wallpaper for the home screen. It draws the image in files/wallpaper, blurred
 * when the settings ask for it, with the colour mask of the settings: in portrait the image fades
 * into the colour from 41% to 66% of the height; in landscape the image sits at the top and the
 * colour fills the rest. An image wider than the screen follows the home screen pages.
 * The settings are read again on BLUR_WALLPAPER_SETTINGS_CHANGED, the image whenever the file is
 * written.
 */
public class BlurWallpaper extends WallpaperService {
    /**
     * Serves as the log tag and as the name of each engine's HandlerThread.
     */
    private static final String TAG = BlurWallpaper.class.getSimpleName();

    /** Blur of the quarter-size image: 25 there is about 100 pixels on the screen. */
    private static final float BLUR_SCALE = 0.25f;
    private static final float BLUR_RADIUS = 25f;

    /**
     * Guards sSource and sSourceKey so that the two are always read and written as a pair.
     */
    private static final Object sLock = new Object();
    /** The decoded (and maybe blurred) image, shared by all engines; keyed by sSourceKey. */
    private static Bitmap sSource;
    /**
     * Null whenever no decode has succeeded since the last invalidation, so the next getSource
     * decodes again.
     */
    private static String sSourceKey;

    /**
     * Forgets the decoded image, so that the next drawing reads files/wallpaper again.
     */
    public static void invalidateFileCache(Context context) {
        // Both are cleared under the lock, so a concurrent getSource never pairs a key with a
        // bitmap it does not describe.
        synchronized (sLock) {
            sSource = null;
            sSourceKey = null;
        }
        Logger.d(TAG, "file cache invalidated");
    }

    @Override
    public Engine onCreateEngine() {
        // Each wallpaper surface gets its own engine; the engines share only the static image
        // cache.
        return new BlurEngine();
    }

    /**
     * Returns the cached bitmap when the key matches; otherwise it decodes, blurs if asked, and
     * stores the result. For example, a file modified at 5000 ms, 2048 bytes long, blurred, for a
     * 1080-pixel width gives the key "5000/2048/true/1080".
     */
    private static Bitmap getSource(Context context, File file, boolean blur, int width) {
        // Width is part of the key because the sample size in decode depends on it. Blur is part
        // of it because the cached bitmap is stored already blurred.
        String key = file.lastModified() + "/" + file.length() + "/" + blur + "/" + width;
        synchronized (sLock) {
            if (sSource != null && key.equals(sSourceKey)) {
                return sSource;
            }
        }
        // Decoding and blurring run outside the lock, so other engines checking the cache do not
        // wait on this slow work.
        Bitmap bitmap = decode(file, width);
        if (bitmap != null && blur) {
            bitmap = blur(context, bitmap);
        }
        synchronized (sLock) {
            sSource = bitmap;
            // A failed decode stores a null key, so the next frame tries the file again.
            sSourceKey = bitmap != null ? key : null;
        }
        return bitmap;
    }

    /** Decodes the file, halving it while it stays at least twice the screen width. */
    private static Bitmap decode(File file, int width) {
        // With no file there is no image, and drawFrame then paints only black and the mask.
        if (!file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills in outWidth without allocating any pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sampleSize = 1;
        // The decoded width stays at least twice the screen width. Example: an image 4320 wide on
        // a 1080 screen: 4320/2=2160 ≥ 2160 gives sampleSize 2; 4320/4=1080 < 2160 stops the loop,
        // so the decode is 2160 wide. An outWidth of 0 or -1 from a failed bounds pass leaves
        // sampleSize at 1.
        while (options.outWidth / (sampleSize * 2) >= width * 2) {
            sampleSize *= 2;
        }
        // Fresh options turn inJustDecodeBounds off for the real decode.
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        try {
            return BitmapFactory.decodeFile(file.getPath(), options);
        } catch (OutOfMemoryError e) {
            Logger.e(TAG, "cannot decode wallpaper: %s", e.getMessage());
            return null;
        }
    }

    /** Blurs a quarter-size copy with BitmapBlur and scales it back; the original if that fails. */
    private static Bitmap blur(Context context, Bitmap bitmap) {
        try {
            // BitmapBlur keeps its stages of the first source it sees until they are cleared.
            BitmapBlur.clearCacheBitmap();
            // The blur works on a quarter of each side, 1/16 of the pixels: a 1080x1920 image
            // becomes 270x480, is blurred, and is then scaled back to 1080x1920 with filtering.
            Bitmap small = BitmapBlur.reSizeBitmap(context, bitmap, BLUR_SCALE);
            Bitmap blurred = BitmapBlur.stageBlur(context, small, BLUR_RADIUS);
            Bitmap result = Bitmap.createScaledBitmap(blurred, bitmap.getWidth(),
                    bitmap.getHeight(), true);
            // Cleared again so that BitmapBlur keeps no stages of this image after the call.
            BitmapBlur.clearCacheBitmap();
            return result;
        } catch (RuntimeException | LinkageError e) {
            // RenderScript is missing on some builds (and in unit tests).
            Logger.e(TAG, "blur failed, drawing the image unblurred: %s", e.toString());
            // The unblurred bitmap is then cached under a key whose blur flag is true. It is not
            // blurred again until that key changes or the cache is invalidated.
            return bitmap;
        }
    }

    /**
     * mSettings, mMaskOverlay, mXOffset, mWidth and mHeight are written and read inside runnables
     * on mHandler's thread, so drawFrame sees them without locking.
     */
    private class BlurEngine extends Engine {
        private HandlerThread mThread;
        private Handler mHandler;
        private FileObserver mFileObserver;
        /**
         * Lets onDestroy unregister the receiver at most once.
         */
        private boolean mReceiverRegistered;

        private BlurWallpaperSettings mSettings;
        /**
         * A surface-sized bitmap built from the settings. It is set back to null whenever the size
         * or the settings change, so drawFrame rebuilds it.
         */
        private Bitmap mMaskOverlay;
        /**
         * 0.5 keeps the image centred until the first offset callback arrives; 0 aligns the
         * image's left edge and 1 its right edge.
         */
        private float mXOffset = 0.5f;
        private int mWidth;
        private int mHeight;
        private boolean mVisible;
        private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        private final BroadcastReceiver mSettingsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Hands the work from the receiver's thread to the engine thread, reloading the
                // settings before redrawing so the frame uses them.
                mHandler.post(() -> {
                    loadSettings();
                    drawFrame();
                });
            }
        };

        private final Runnable mDrawRunnable = this::drawFrame;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // A dedicated thread keeps decoding and blurring off the thread that delivers the
            // engine callbacks.
            mThread = new HandlerThread(TAG);
            mThread.start();
            mHandler = new Handler(mThread.getLooper());
            // Queued first, so any draw posted later to the same looper runs after the settings
            // exist.
            mHandler.post(this::loadSettings);

            IntentFilter filter = new IntentFilter(WallpaperCard.ACTION_BLUR_WALLPAPER_SETTINGS_CHANGED);
            // RECEIVER_NOT_EXPORTED exists from API 33; with it, the receiver takes only
            // broadcasts sent from this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(mSettingsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(mSettingsReceiver, filter);
            }
            mReceiverRegistered = true;

            final File file = WallpaperUtils.getOnePlusBlurWallpaperFile(BlurWallpaper.this);
            // Watches the directory, not the file, so events still come when the file is created,
            // renamed into place or deleted. path is the name relative to the directory, hence the
            // comparison with getName.
            mFileObserver = new FileObserver(file.getParent(),
                    FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO | FileObserver.DELETE) {
                @Override
                public void onEvent(int event, String path) {
                    if (file.getName().equals(path)) {
                        // Invalidation comes before the post, so the queued draw decodes the new
                        // file contents.
                        invalidateFileCache(BlurWallpaper.this);
                        mHandler.post(mDrawRunnable);
                    }
                }
            };
            mFileObserver.startWatching();
        }

        @Override
        public void onDestroy() {
            // Event sources stop first, then queued work is dropped, then the thread exits. A draw
            // that is already running still finishes.
            super.onDestroy();
            if (mReceiverRegistered) {
                unregisterReceiver(mSettingsReceiver);
                mReceiverRegistered = false;
            }
            mFileObserver.stopWatching();
            mHandler.removeCallbacksAndMessages(null);
            mThread.quitSafely();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Only becoming visible triggers a draw; hiding draws nothing.
            mVisible = visible;
            if (visible) {
                mHandler.post(mDrawRunnable);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // Width and height are captured and applied on the engine thread. The overlay is
            // dropped because it was sized for the old surface.
            mHandler.post(() -> {
                mWidth = width;
                mHeight = height;
                mMaskOverlay = null;
                drawFrame();
            });
        }

        @Override
        public void onSurfaceRedrawNeeded(SurfaceHolder holder) {
            super.onSurfaceRedrawNeeded(holder);
            mHandler.post(mDrawRunnable);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep,
                float yOffsetStep, int xPixelOffset, int yPixelOffset) {
            mHandler.post(() -> {
                // Unchanged offsets cause no redraw. A new offset redraws only in follow-pages
                // mode, since otherwise the image stays centred.
                if (mXOffset != xOffset) {
                    mXOffset = xOffset;
                    if (mSettings != null
                            && mSettings.scrollMode == BlurWallpaperSettings.SCROLL_MODE_FOLLOW_PAGES) {
                        drawFrame();
                    }
                }
            });
        }

        private void loadSettings() {
            // The mask is reset because its colour or orientation may have changed.
            mSettings = PreferencesHelper.getBlurWallpaperSettings(BlurWallpaper.this);
            mMaskOverlay = null;
            Logger.d(TAG, "settings: %s", mSettings);
        }

        /** Runs on the engine's thread. */
        private void drawFrame() {
            // Size and settings both arrive through posted work in no fixed order; until both
            // exist the call returns without drawing.
            if (mWidth <= 0 || mHeight <= 0 || mSettings == null) {
                return;
            }
            Context context = BlurWallpaper.this;
            File file = WallpaperUtils.getOnePlusBlurWallpaperFile(context);
            Bitmap source = getSource(context, file, mSettings.blurEnabled, mWidth);
            // A transparent mask colour means no overlay; once built, the overlay is reused until
            // a size or settings change sets it to null.
            if (mMaskOverlay == null && mSettings.maskColor != Color.TRANSPARENT) {
                Bitmap empty = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
                mMaskOverlay = WallpaperUtils.paintWallpaperColorMask(context, empty,
                        mSettings.maskColor, mSettings.orientation);
            }

            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            try {
                // lockCanvas may return null while the surface is not ready; the frame is then
                // skipped.
                canvas = holder.lockCanvas();
                if (canvas == null) {
                    return;
                }
                // Black fills whatever the image leaves uncovered, for example the area below the
                // image in landscape when there is no mask.
                canvas.drawColor(Color.BLACK);
                if (source != null) {
                    canvas.drawBitmap(source, null, imageRect(source), mPaint);
                }
                if (mMaskOverlay != null) {
                    canvas.drawBitmap(mMaskOverlay, 0, 0, null);
                }
            } finally {
                // The canvas is posted only if it was locked, and it is posted even if drawing
                // threw.
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }

        /**
         * Portrait: the image fills the height. Landscape: it fills the width above the mask. A
         * wider image is moved with the pages, or centred.
         */
        private RectF imageRect(Bitmap source) {
            float scale;
            // Example for a 1080x1920 surface and a 2160x1440 image in the other orientation:
            // scale = 1920/1440 = 1.333. The max with 1080/2160 = 0.5 keeps 1.333, so w = 2880 and
            // h = 1920. Centred, left = -(2880-1080)*0.5 = -900; at offset 1 in follow-pages mode,
            // left = -1800.
            if (mSettings.orientation == 1) {
                // The branch that uses the landscape aspect ratio. With width 1080, ratio 1.5 and
                // a height scale of 1, the image is 720 high.
                float imageHeight = mWidth / WallpaperUtils.getLandscapeWallpaperAspectRatio()
                        * screenHeightScale();
                scale = imageHeight / source.getHeight();
            } else {
                scale = (float) mHeight / source.getHeight();
            }
            // Taking the larger scale makes the image always span the full width, cropping rather
            // than leaving side bars.
            scale = Math.max(scale, (float) mWidth / source.getWidth());
            float w = source.getWidth() * scale;
            float h = source.getHeight() * scale;
            float offset = mSettings.scrollMode == BlurWallpaperSettings.SCROLL_MODE_FOLLOW_PAGES
                    ? mXOffset : 0.5f;
            // Since w ≥ mWidth after the max above, left is at most 0: offset 0 shows the image's
            // left edge and offset 1 its right edge.
            float left = -(w - mWidth) * offset;
            // Landscape pins the image to the top; otherwise any excess height is cropped equally
            // above and below.
            float top = mSettings.orientation == 1 ? 0 : (mHeight - h) / 2;
            return new RectF(left, top, left + w, top + h);
        }

        /** As in WallpaperUtils.paintWallpaperColorMask: usable over real display height. */
        private float screenHeightScale() {
            Point real = Utilities.getScreenDimensions(BlurWallpaper.this, true);
            Point display = Utilities.getScreenDimensions(BlurWallpaper.this, false);
            // Example: a real height of 2400 and a display height of 2280 give 0.95; equal heights
            // give 1.
            return display.y != real.y ? (float) display.y / real.y : 1f;
        }
    }
}
