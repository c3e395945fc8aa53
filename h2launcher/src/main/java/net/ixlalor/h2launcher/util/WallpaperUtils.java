/*
 * Prepares, stores and classifies launcher wallpapers. An image comes in as a uri, a byte array or
 * a resource id inside CreateParams. createBackground decodes it with the sample size from
 * getBitmapOption, then rotates it, resizes it with resizeBitmap, center-crops it with cropBitmap
 * and scales it to its final size, recycling each intermediate bitmap it replaces.
 * saveWallpaperByInputStream compresses a result to JPEG and either hands it to the keyguard or,
 * for any other screen value, selects the blur component by reflection and writes the bytes to the
 * private WALLPAPER_NAME file. Other helpers derive the default wallpaper size, color swatches,
 * orientation and an MD5 fingerprint, and test which live wallpaper component is active.
 */
package net.ixlalor.h2launcher.util;

import android.annotation.TargetApi;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.support.v7.graphics.Palette;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Size;
import android.view.WindowManager;
import android.widget.Toast;

import com.ixlalor.sdk.wrapper.android.app.OpWallpaperManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.ixlalor.h2launcher.LauncherAppState;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.compat.UserHandleCompat;
import net.ixlalor.h2launcher.compat.UserManagerCompat;
import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.crop.view.CropImageView;
import net.ixlalor.h2launcher.customizations.WallpaperPreview;
import net.ixlalor.h2launcher.customizations.wallpaper.BitmapCropTask;
import net.ixlalor.h2launcher.customizations.wallpaper.BitmapUtils;
import net.ixlalor.h2launcher.customizations.wallpaper.BlurWallpaperSettings;
import net.ixlalor.h2launcher.customizations.wallpaper.SavedWallpaperManager;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.WallpaperTileInfo;
import net.ixlalor.h2launcher.oos.StyleManager;

public final class WallpaperUtils {

    /**
     * Preference keys for a saved wallpaper size; suggestWallpaperDimension reads each with -1 as
     * the "not saved" marker.
     */
    private static final String WALLPAPER_WIDTH_KEY = "wallpaper.width";
    private static final String WALLPAPER_HEIGHT_KEY = "wallpaper.height";
    /**
     * Upper bound in pixels for either side of a decoded or resized bitmap, used by both
     * calculateSampleSize and resizeBitmap to keep allocations bounded.
     */
    private static final int MAX_WALLPAPER_BITMAP_SIZE = 6144;

    /**
     * Name of the home wallpaper file
     */
    public static final String WALLPAPER_NAME = "wallpaper";

    public static final String TAG = WallpaperUtils.class.getSimpleName();

    /**
     * OnePlus logic wallpaper component.
     */
    public static final ComponentName ONEPLUS_BLUR_WALLPAPER =
            ComponentName.unflattenFromString("net.ixlalor.h2launcher/.wallpaper.BlurWallpaper");

    /**
     * Legacy OnePlus logic wallpaper component.
     */
    public static final ComponentName LEGACY_ONEPLUS_BLUR_WALLPAPER =
            ComponentName.unflattenFromString("com.ixlalor.wallpaper/.BlurWallpaper");

    /**
     * A third blur component; isOnePlusBlurWallpaper2 checks for it and isNormalLiveWallpaper
     * excludes it, but isOnePlusBlurWallpaper does not match it.
     */
    public static final ComponentName ONEPLUS_BLUR_WALLPAPER2 =
            ComponentName.unflattenFromString("net.ixlalor.launcher/.wallpaper.BlurWallpaper");

    /**
     * On smaller screens the default wallpaper is at least this many portrait-widths wide, so it
     * can scroll across home pages.
     */
    private static final float WALLPAPER_SCREENS_SPAN = 2f;

    /**
     * Cached default wallpaper size.
     */
    private static Point sDefaultWallpaperSize;

    /**
     * Suggests the saved (or default) wallpaper dimensions to the wallpaper manager.
     */
    public static void suggestWallpaperDimension(Resources res,
                                                 final SharedPreferences sharedPrefs, WindowManager windowManager,
                                                 final WallpaperManager wallpaperManager, boolean fallBackToDefaults) {
        // The default is computed before the preferences are read because it is cached and needed
        // whenever a saved size is missing.
        Point defaultWallpaperSize = getDefaultWallpaperSize(res, windowManager);
        int savedWidth = sharedPrefs.getInt(WALLPAPER_WIDTH_KEY, -1);
        int savedHeight = sharedPrefs.getInt(WALLPAPER_HEIGHT_KEY, -1);

        // If no wallpaper width/height was saved, use the defaults
        if (savedWidth == -1 || savedHeight == -1) {
            if (fallBackToDefaults) {
                savedWidth = defaultWallpaperSize.x;
                savedHeight = defaultWallpaperSize.y;
            } else {
                return;
            }
        }

        // Calls suggestDesiredDimensions only when the value differs from the manager's current
        // desired minimum, so repeated calls with an unchanged size make no request.
        if (savedWidth != wallpaperManager.getDesiredMinimumWidth()
                || savedHeight != wallpaperManager.getDesiredMinimumHeight()) {
            wallpaperManager.suggestDesiredDimensions(savedWidth, savedHeight);
        }
    }

    /**
     * Ratio of the wallpaper travel to the screen width, linear in the aspect ratio.
     */
    private static float wallpaperTravelToScreenWidthRatio(int width, int height) {
        // Example: a 2560x1600 tablet gives 1.6, which yields 1.5, so getDefaultWallpaperSize
        // makes the wallpaper 3840 pixels wide.
        float aspectRatio = width / (float) height;

        // At aspectRatio = 16 / 10, we have wallpaperTravelToScreenWidth = 1.5f
        // At aspectRatio = 10 / 16, we have wallpaperTravelToScreenWidth = 1.2f
        return 0.30769226f * aspectRatio + 1.0076923f;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static Point getDefaultWallpaperSize(Resources res, WindowManager windowManager) {
        // Computed once per process and then reused. The result depends only on the larger and
        // smaller display dimensions, so it does not change with rotation.
        if (sDefaultWallpaperSize == null) {
            Point minDims = new Point();
            Point maxDims = new Point();
            // getCurrentSizeRange gives the app area's smallest and largest sizes; these values
            // are only a fallback for platforms without getRealSize.
            windowManager.getDefaultDisplay().getCurrentSizeRange(minDims, maxDims);

            int maxDim = Math.max(maxDims.x, maxDims.y);
            int minDim = Math.max(minDims.x, minDims.y);

            if (Utilities.ATLEAST_JB_MR1) {
                // Evaluating the actual dimensions instead of only the max dimension
                // for devices with different heights and widths for portrait and landscape
                Point realSize = new Point();
                // getRealSize includes system decoration areas, so the wallpaper covers the full
                // physical display.
                windowManager.getDefaultDisplay().getRealSize(realSize);

                maxDim = Math.max(realSize.x, realSize.y);
                minDim = Math.min(realSize.x, realSize.y);
            }

            int defaultWidth;
            int defaultHeight;

            // Large screens (smallest width 720dp or more) scale the width by the aspect-dependent
            // travel ratio. Other screens take twice the short side, but never less than the long
            // side. Example: 1080x2340 gives max(2160, 2340) = 2340 wide by 2340 tall.
            if (res.getConfiguration().smallestScreenWidthDp >= 720) {
                defaultWidth = (int) (maxDim * wallpaperTravelToScreenWidthRatio(maxDim, minDim));
                defaultHeight = maxDim;
            } else {
                defaultWidth = Math.max((int) (minDim * WALLPAPER_SCREENS_SPAN), maxDim);
                defaultHeight = maxDim;
            }
            sDefaultWallpaperSize = new Point(defaultWidth, defaultHeight);
        }
        return sDefaultWallpaperSize;
    }

    /**
     * Returns the original bitmap untouched when maskColor is fully transparent; otherwise it
     * returns a new mutable ARGB_8888 copy with the mask painted over it. Orientation 0 gets a
     * vertical fade and any other value gets a solid band at the bottom.
     */
    public static Bitmap paintWallpaperColorMask(Context context, Bitmap originalBitmap,
        int maskColor, int orientation) {
        if (maskColor != Color.TRANSPARENT) {
            float screenHeightScale = 1.0f;
            Point realDisplaySize = Utilities.getScreenDimensions(context, true);
            Point displaySize = Utilities.getScreenDimensions(context, false);
            // When the visible display is shorter than the real one, the mask positions shrink by
            // that ratio. Example: 2200 visible of 2340 real gives a scale of about 0.94.
            if (displaySize.y != realDisplaySize.y) {
                screenHeightScale = (float) displaySize.y / (float) realDisplaySize.y;
            }

            // Drawing needs a mutable bitmap, so the caller's bitmap is copied rather than
            // modified.
            Bitmap bitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
            final int w = bitmap.getWidth();
            final int h = bitmap.getHeight();

            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            if (orientation == 0) { // Portrait
                // With CLAMP, everything above 41% of the height stays clear, everything below 66%
                // is solid maskColor, and alpha ramps in between. Example: for h = 2340 and scale
                // 1 the ramp runs from y 959 to y 1544.
                LinearGradient shader = new LinearGradient(0, h * 0.41f * screenHeightScale, 0, h * 0.66f * screenHeightScale,
                        getTransparentColor(maskColor), maskColor, Shader.TileMode.CLAMP);
                paint.setShader(shader);
                canvas.drawPaint(paint);
            } else { // Landscape
                float landscapeWallpaperAspectRatio = getLandscapeWallpaperAspectRatio();
                // The band starts where a landscape-ratio image of this width would end. Example:
                // w = 1440 with the default ratio 1.3793104 gives top = 1044, and everything from
                // there down is filled.
                int top = (int) ((w / landscapeWallpaperAspectRatio) * screenHeightScale);
                Rect rect = new Rect(0, top, w, h);
                paint.setColor(maskColor);
                canvas.drawRect(rect, paint);
            }
            return bitmap;
        }
        return originalBitmap;
    }

    /**
     * The image source is picked in priority order: uri first, then imageBytes, then the resource
     * id. Returns null when the source bounds are unknown or zero, or when the crop fails.
     */
    public static Bitmap createThumbnail(Size size, Context context, Uri uri, byte[] imageBytes,
            Resources resource, int resId, int rotation, boolean leftAligned) {
        int width = size.getWidth();
        int height = size.getHeight();
        BitmapCropTask cropTask = null;
        if (uri != null) {
            cropTask = new BitmapCropTask(
                    context, uri, null, rotation, width, height, false, false, true, null);
        } else if (imageBytes != null) {
            cropTask = new BitmapCropTask(
                    imageBytes, null, rotation, width, height, false, false, true, null);
        } else {
            cropTask = new BitmapCropTask(context, resource, resId,
                    null, rotation, width, height, false, false, true, null);
        }
        Bitmap croppedBitmap = null;
        Point bounds = cropTask.getImageBounds();

        if (bounds != null && bounds.x != 0 && bounds.y != 0) {
            Matrix m = new Matrix();
            // The bounds are rotated so that the crop rectangle is computed in the rotated image's
            // space. For 90 degrees, (4000, 3000) maps to (-3000, 4000), and abs gives 3000x4000.
            m.setRotate(rotation);
            float[] extreme = new float[] { bounds.x, bounds.y };
            m.mapPoints(extreme);
            extreme[0] = Math.abs(extreme[0]);
            extreme[1] = Math.abs(extreme[1]);
            RectF cropRect = getMaxCropRect(
                    (int) extreme[0], (int) extreme[1], width, height, leftAligned);
            cropTask.setCropBounds(cropRect);
            if (cropTask.cropBitmap()) {
                croppedBitmap = cropTask.getCroppedBitmap();
            }
        }
        return croppedBitmap;
    }

    /**
     * Finds the largest rectangle with the output aspect ratio inside the input, centered on the
     * long axis. Example: input 4000x3000 and output 1000x1000 cut the sides to left 500 and right
     * 3500. With leftAligned the same 3000-wide span is moved to start at 0. leftAligned has no
     * effect when cutting top and bottom.
     */
    private static RectF getMaxCropRect(
            int inWidth, int inHeight, int outWidth, int outHeight, boolean leftAligned) {
        RectF cropRect = new RectF();
        if ((float) inWidth / inHeight > (float) outWidth / outHeight) {
            // Cut left and right
            cropRect.top = 0;
            cropRect.bottom = inHeight;
            cropRect.left = (inWidth - (float) outWidth / outHeight * inHeight) / 2;
            cropRect.right = inWidth - cropRect.left;
            if (leftAligned) {
                cropRect.right = cropRect.right - cropRect.left;
                cropRect.left = 0;
            }
        } else {
            // Cut top and bottom
            cropRect.left = 0;
            cropRect.right = inWidth;
            cropRect.top = (inHeight - (float) outHeight / outWidth * inWidth) / 2;
            cropRect.bottom = inHeight - cropRect.top;
        }
        return cropRect;
    }

    /**
     * Decodes the image described by {@code params} into a bitmap sized for the screen.
     *
     * 1. Get the rotation from exif and read the image bytes when a uri is given
     * 2. Get the real screen ratio and needed size
     * 3. Get a sample size balanced with the screen, max to 6144
     * 4. Resize to the max needed size, then crop with screen ratio
     * 5. Scale to the preview size, or back to the needed size
     *
     * There are two ways to decode the image, one by resId and one by imageBytes.
     */
    public static Bitmap createBackground(Context context, CreateParams params) {
        // params is mutated below: for a uri source, rotation and imageBytes are overwritten, so
        // one instance should not be shared between calls that expect its original values.
        if (params == null) {
            throw new InvalidParameterException("params can't be null");
        }
        if (params.uri != null) {
            params.rotation = BitmapUtils.getRotationFromExif(context, params.uri);
            // The stream is read fully into memory so that the bounds pass and the decode pass can
            // both use the same bytes. A read failure is only printed, and decoding goes on with
            // whatever imageBytes then holds.
            try (InputStream is = context.getContentResolver().openInputStream(params.uri)) {
                params.imageBytes = readStream(is);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Point realSize = Utilities.getScreenDimensions(context, true);
        float screenRatio;
        // Orientation 1 selects the landscape crop ratio; every other value is treated as
        // portrait.
        if (params.orientation == 1) {
            screenRatio = CropImageView.LANDSCAPE_IMAGE_ASPECT_RATIO;
        } else {
            screenRatio = CropImageView.PORTRAIT_IMAGE_ASPECT_RATIO;
        }
        int neededWidth = realSize.x;
        int neededHeight;
        // Screen 0 needs the full real display height. Other screens derive the height from the
        // width and the ratio, so for example 1080 wide at 1.3793104 gives 783.
        if (params.screen == 0) {
            neededHeight = realSize.y;
        } else {
            neededHeight = (int) (neededWidth / screenRatio);
        }
        // Only the header is read here, so the options carry an inSampleSize chosen for the needed
        // size before the real decode below.
        BitmapFactory.Options options = getBitmapOption(
                context, params, neededWidth, neededHeight);
        Logger.d(TAG, "required: W=%d, H=%d", neededWidth, neededHeight);

        Bitmap wallpaper = null;
        byte[] imageBytes = params.imageBytes;
        Resources resources = context.getResources();
        try {
            Bitmap source;
            // Byte data takes priority; the resource id is used only when no bytes are present.
            if (imageBytes != null) {
                source = BitmapFactory.decodeByteArray(imageBytes,
                        0, imageBytes.length, options);
            } else {
                source = BitmapFactory.decodeResource(resources, params.resId, options);
            }
            if (source == null) {
                Logger.d(TAG, "source bitmap is null");
                return null;
            }
            Logger.d(TAG, "source: W=%d, H=%d, sampleSize=%d",
                    source.getWidth(), source.getHeight(), options.inSampleSize);
            Bitmap rotatedBitmap = BitmapUtils.rotateBitmap(source, params.rotation);
            // rotateBitmap and the scaling calls may return their input unchanged. Each bitmap is
            // recycled only when a different one came back, so the bitmap still in use is never
            // freed.
            if (rotatedBitmap != source) {
                source.recycle();
            }
            // Resize to the wallpaper size
            Pair<Float, Bitmap> ret = resizeBitmap(rotatedBitmap, neededWidth, neededHeight);
            float currentScale = ret.first;
            wallpaper = ret.second;
            if (wallpaper != rotatedBitmap) {
                rotatedBitmap.recycle();
            }
            Logger.d(TAG, "currentScale=%f", currentScale);
            // The target is shrunk by the same factor resizeBitmap applied for the 6144 cap, so
            // the crop stays proportional. Example: a scale of 0.2626 turns 1080x2340 into
            // 284x614.
            int neededWidthNew = Math.round(neededWidth * currentScale);
            int neededHeightNew = Math.round(neededHeight * currentScale);

            // Crop to the scaled needed size
            Bitmap croppedBitmap = cropBitmap(wallpaper, params, neededWidthNew, neededHeightNew);
            if (croppedBitmap != wallpaper) {
                wallpaper.recycle();
            }
            wallpaper = croppedBitmap;

            // Preview mode ignores the screen size. It scales to the picker item width and derives
            // the height from the orientation's ratio, using unfiltered scaling.
            if (params.reduceSize) {
                // When reducing size, we should define the size of the picture.
                // Or it would be taken up too much memory.
                int newWidth = resources.getDimensionPixelSize(R.dimen.picker_preview_item_width);
                int newHeight = (int) (newWidth / screenRatio);
                Bitmap neededBitmap = Bitmap.createScaledBitmap(
                        wallpaper, newWidth, newHeight, false);
                if (neededBitmap != wallpaper) {
                    wallpaper.recycle();
                }
                wallpaper = neededBitmap;
            } else if (currentScale != 1.0f) {
                // When not reducing size, we should restore the picture
                int newWidth = Math.round(wallpaper.getWidth() / currentScale);
                int requiredWidth;
                // reduceSize is always false in this branch, so only screen decides: screen 1 may
                // keep a double-width image.
                if (params.reduceSize || params.screen != 1) {
                    requiredWidth = neededWidth;
                } else {
                    requiredWidth = neededWidth*2;
                }
                // Find the nearest size
                if (Math.abs(newWidth - neededWidth) <=
                        Math.abs(newWidth - requiredWidth)) {
                    // Closer to in-screen size
                    newWidth = neededWidth;
                } else {
                    // Closer to actual size
                    newWidth = requiredWidth;
                }
                Bitmap neededBitmap = Bitmap.createScaledBitmap(
                        wallpaper, newWidth, neededHeight, true);
                if (neededBitmap != wallpaper) {
                    wallpaper.recycle();
                }
                wallpaper = neededBitmap;
            }

        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            Logger.e(TAG, "Failed to create wallpaper, error: %s", e.getMessage());
            TaskWorker.get().postUI(new Runnable() {
                @Override
                public void run() {
                    String msg = context.getString(R.string.cannot_load_photo);
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
            wallpaper = null;
        }
        return wallpaper;
    }

    /**
     * Reads until end of stream in 1024-byte chunks and returns all the bytes. The input stream is
     * left open for the caller to close.
     */
    public static byte[] readStream(InputStream inStream) throws IOException {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;

        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }

        outStream.close();
        return outStream.toByteArray();
    }

    public static BitmapFactory.Options getBitmapOption(
            Context context, CreateParams params, int neededWidth, int neededHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the decode only fills outWidth and outHeight. The flag must
        // be cleared afterwards, because the returned options are used for the real decode.
        options.inJustDecodeBounds = true;
        byte[] imageBytes = params.imageBytes;
        Resources resources = context.getResources();
        if (params.imageBytes != null) {
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
        } else {
            BitmapFactory.decodeResource(resources, params.resId, options);
        }
        options.inSampleSize = calculateSampleSize(options, neededWidth, neededHeight);
        options.inJustDecodeBounds = false;
        return options;
    }

    /**
     * Doubles the sample size while both halved sides still exceed the requirement, or while
     * either halved side exceeds 6144. Example: a 12000x9000 source for 1080x1920 checks 1 (4500 >
     * 1920), then 2 (2250 > 1920), and stops at 4, decoding about 3000x2250.
     */
    private static int calculateSampleSize(
            BitmapFactory.Options options, int requiredWidth, int requiredHeight) {
        int inSampleSize = 1;
        final int height = options.outHeight;
        final int width = options.outWidth;
        if (height > requiredHeight || width > requiredWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > requiredHeight
                    && (halfWidth / inSampleSize) > requiredWidth
                    || (halfHeight / inSampleSize) > MAX_WALLPAPER_BITMAP_SIZE
                    || (halfWidth / inSampleSize) > MAX_WALLPAPER_BITMAP_SIZE) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Scales so that both sides at least reach the required size, like a cover fit. It returns the
     * extra factor applied for the 6144 cap, or 1.0 when no cap was needed.
     */
    public static Pair<Float, Bitmap> resizeBitmap(
            Bitmap bitmap, int requiredWidth, int requiredHeight) {
        Bitmap neededBitmap;

        int bmWidth = bitmap.getWidth();
        int bmHeight = bitmap.getHeight();
        float currentScale = 1.0f;
        // Nothing to do when the bitmap already has the required size.
        if (bmWidth == requiredWidth && bmHeight == requiredHeight) {
            return new Pair<>(currentScale, bitmap);
        }

        // Step 1, scale to the required width or height
        float ratio = Math.min(((float) bmWidth / requiredWidth),
                ((float) bmHeight / requiredHeight));
        int targetWidth = Math.round(bmWidth / ratio);
        int targetHeight = Math.round(bmHeight / ratio);
        Logger.d(TAG, "resize 1: W=%d, H=%d", targetWidth, targetHeight);

        // Step 2, max size must not be larger than 6144
        if (targetWidth > MAX_WALLPAPER_BITMAP_SIZE || targetHeight > MAX_WALLPAPER_BITMAP_SIZE) {
            float scale = Math.min(
                    ((float) MAX_WALLPAPER_BITMAP_SIZE / targetWidth),
                    ((float) MAX_WALLPAPER_BITMAP_SIZE / targetHeight));
            targetWidth = Math.round(targetWidth * scale);
            targetHeight = Math.round(targetHeight * scale);
            currentScale = scale;
        }
        Logger.d(TAG, "resize 2: W=%d, H=%d", targetWidth, targetHeight);

        neededBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);
        return new Pair<>(currentScale, neededBitmap);
    }

    /**
     * Center crop. Screen 1 without reduceSize keeps twice the needed width. Both sides are
     * limited to the source size, and the source is returned as is when nothing needs cutting.
     */
    private static Bitmap cropBitmap(
            Bitmap source, CreateParams params, int neededWidth, int neededHeight) {
        int width = source.getWidth();
        int height = source.getHeight();
        int cropWidth;
        if (params.reduceSize || params.screen != 1) {
            cropWidth = neededWidth;
        } else {
            cropWidth = neededWidth*2;
        }
        cropWidth = Math.min(cropWidth, width);
        int cropHeight = Math.min(neededHeight, height);

        // Just crop on the center
        if (width != cropWidth || height != cropHeight) {
            // With the crop limited to the source size these offsets are never negative. Example:
            // 3120 wide and 1080 needed gives x = 1020.
            int x = source.getWidth()/2 - cropWidth/2;
            int y = source.getHeight()/2 - cropHeight/2;
            Logger.d(TAG, "crop: screen=%d, x=%d, y=%d, cropW=%d, cropH=%d",
                    params.screen, x, y, cropWidth, cropHeight);
            source = Bitmap.createBitmap(source, x, y, cropWidth, cropHeight);
        }
        return source;
    }

    /**
     * Same chunked read as readStream; it likewise leaves the input stream open.
     */
    private static byte[] inputStreamToByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    public static void saveBitmapAsFile(Context context, String name, Bitmap bitmap) {
        long ts = System.currentTimeMillis();
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // JPEG at quality 100; any failure while compressing or writing is only logged, and
            // the elapsed time is logged either way.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            byte[] bitmapdata = bytes.toByteArray();
            saveImageBytesAsFile(context, name, bitmapdata);
        } catch (Exception e) {
            Logger.e(TAG, "saveBitmapAsFile# Failed writing bitmap to storage " + e);
        }
        long ta = System.currentTimeMillis();
        Logger.d(TAG, "saveBitmap fileName " + name +" spend "+(ta - ts));
    }

    /**
     * Read failures are logged and nothing is written.
     */
    public static void saveImageBytesAsFile(Context context, String name, InputStream is) {
        try {
            saveImageBytesAsFile(context, name, inputStreamToByteArray(is));
        } catch (IOException e) {
            Logger.e(TAG, "saveImageBytesAsFile# Failed writing images to storage " + e);
        }
    }

    public static void saveImageBytesAsFile(Context context, String name, byte[] imageBytes) {
        // The File is built only to take its name. openFileOutput writes to the app's private
        // files directory in MODE_PRIVATE, replacing any file with that name.
        File file = new File(context.getFilesDir(), name);
        try (FileOutputStream outputStream =
                     context.openFileOutput(file.getName(), Context.MODE_PRIVATE)) {
            outputStream.write(imageBytes);
        } catch (IOException e) {
            Logger.e(TAG, "saveImageBytesAsFile# Failed writing images to storage " + e);
        }
    }

    /**
     * Points to the same file that saveWallpaperByInputStream writes for non-zero screens.
     */
    public static File getOnePlusBlurWallpaperFile(Context context) {
        return new File(context.getFilesDir(), WALLPAPER_NAME);
    }

    public static void saveWallpaperByInputStream(Context context, Bitmap bitmap, int screen) {
        if (bitmap == null) {
            Logger.e(TAG, "[saveWallpaperByInputStream] bitmap is null, screen=%d", screen);
            return;
        }
        long startMs = System.currentTimeMillis();

        byte[] bits;
        try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
            // Compressed once to bytes, so each branch below can stream or store the same JPEG
            // data.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
            bits = byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            Logger.e(TAG, "failed to create wallpaper bytes");
            return;
        }

        Context appContext = context.getApplicationContext();
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(appContext);
        // Screen 0 goes to the keyguard. The app state is flagged before the change, and only if
        // an instance already exists, since getInstanceNoCreate does not create one.
        if (screen == 0) {
            LauncherAppState app = LauncherAppState.getInstanceNoCreate();
            if (app != null) {
                app.setLockWallpaperChangedByUs();
            }
            try (ByteArrayInputStream stream = new ByteArrayInputStream(bits)) {
                OpWallpaperManager.setKeyguardStream(wallpaperManager, stream);
            } catch (IOException e) {
                Logger.e(TAG, "failed to set keyguard wallpaper: %s", e.getMessage());
            }
        } else {
            // Other screens: the blur component is selected, the JPEG is written to
            // WALLPAPER_NAME, and the preview model is refreshed with the new component.
            setOnePlusBlurWallpaper(context);
            //set home wallpaper
            saveImageBytesAsFile(context, WallpaperUtils.WALLPAPER_NAME, bits);
            WallpaperPreview.Model.getInstance(appContext).updateWallpaperComponent(appContext);
        }
        long endMs = System.currentTimeMillis();
        Logger.d(TAG, "[saveWallpaperByInputStream] screen=%d, time=%d ", screen, endMs - startMs);
    }

    public static String saveWallpaperFiles(Context context, Bitmap bitmap, Bitmap croppedBitmap,
            int screen, int maskColor, int orientation, String sourceFilename) {
        // Compress the bitmap and get the corresponding byte array.
        ByteArrayOutputStream bmpBytes = new ByteArrayOutputStream(2048);
        String ret = null;
        // The uncompressed croppedBitmap and the JPEG bytes of bitmap go to saveImage together.
        // Returns null when compression fails.
        if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bmpBytes)) {
            byte[] imageArray = bmpBytes.toByteArray();
            // At most one saved image is kept per screen and orientation: an existing id (anything
            // but -1) is deleted before saving.
            int id = SavedWallpaperManager.getImageId(context, screen, orientation);
            if (id != -1) {
                SavedWallpaperManager.deleteImage(context, id);
            }
            ret = SavedWallpaperManager.saveImage(context, croppedBitmap, imageArray,
                    screen, maskColor, orientation, sourceFilename);
        } else {
            Logger.w(TAG, "Cannot compress bitmap.");
        }
        return ret;
    }

    public static void purgeCropFiles(Context context) {
        // Deletes every file in the private files directory whose name starts with "crop_"; a
        // failed delete is only logged.
        File[] files = context.getFilesDir().listFiles();
        boolean success;
        for (File file : files) {
            if (file.getName().startsWith("crop_")) {
                success = file.delete();
                if (!success) {
                    Logger.d(TAG, "Failed to delete file: " + file);
                }
            }
        }
    }

    /**
     * Same RGB with alpha 0, so the mask gradient fades only opacity and keeps the hue.
     */
    private static int getTransparentColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(0, r, g, b);
    }

    /**
     * Returns null for a null or recycled bitmap. Otherwise the swatches are sorted by descending
     * population and never empty, because a single dominant-color swatch with population 0 stands
     * in when the palette finds nothing.
     */
    public static List<Palette.Swatch> loadWallpaperSwatches(Bitmap wallpaper) {
        List<Palette.Swatch> swatches = null;
        if (wallpaper != null && !wallpaper.isRecycled()) {
            Palette palette = Palette.from(wallpaper).generate();
            swatches = new ArrayList<>(palette.getSwatches());
            Collections.sort(swatches, new Comparator<Palette.Swatch>() {
                @Override
                public int compare(Palette.Swatch lhs, Palette.Swatch rhs) {
                    return rhs.getPopulation() - lhs.getPopulation();
                }
            });
            if (swatches.isEmpty()) {
                swatches.add(new Palette.Swatch(getDominantColor(wallpaper), 0));
            }
        } else {
            Logger.w(TAG, "invalid wallpaper");
        }
        return swatches;
    }

    public static List<Palette.Swatch> loadWallpaperPredefinedColors(Context context,
            String wallpaperName) {
        List<Palette.Swatch> swatches = null;
        if (TextUtils.isEmpty(wallpaperName)) {
            Logger.w(TAG, "invalid wallpaper name");
            return swatches;
        }
        String packageName = context.getApplicationContext().getPackageName();
        // Looks up an array resource named "<package>:array/<wallpaperName>_colors"; an id of 0 or
        // less means it does not exist and null is returned.
        String colorsResName = String.format("%s:%s/%s_colors", packageName, "array",
                wallpaperName);
        Resources resources = context.getResources();
        int colorsResId = resources.getIdentifier(colorsResName, null, null);
        if (colorsResId <= 0) {
            Logger.e(TAG, "invalid wallpaper colors resource name: %s", colorsResName);
            return swatches;
        }
        TypedArray ta = context.getResources().obtainTypedArray(colorsResId);
        swatches = new ArrayList<>();
        // Populations count down from the array length, so the first color ranks highest, matching
        // the order of loadWallpaperSwatches. Example: three colors get 3, 2 and 1. Entries that
        // are not colors read as 0.
        int totalPopulation = ta.length();
        for (int i = 0; i < ta.length(); i++) {
            int id = ta.getColor(i, 0);
            swatches.add(new Palette.Swatch(id, totalPopulation - i));
        }
        ta.recycle();
        return swatches;
    }

    public static int getDominantColor(Bitmap bitmap) {
        int color = Color.BLACK;
        if (bitmap == null || bitmap.getWidth() < 1 || bitmap.getHeight() < 1) {
            Logger.w(TAG, "invalid bitmap");
            return color;
        }

        // Filtered scaling down to one pixel blends the whole image into a single averaged color.
        // Invalid input yields black.
        Bitmap tmpBitmap = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
        if (tmpBitmap != null) {
            color = tmpBitmap.getPixel(0, 0);
        }
        return color;
    }

    /**
     * Returns 0 for a scrollable style. Unless onlyUseWallpaperDimension is set, it next uses a
     * saved tile's orientation, or the saved blur settings while a blur component is active.
     * Otherwise the bitmap decides: -1 when null or recycled, 1 for landscape, 0 for portrait.
     */
    public static int resolveWallpaperOrientation(
            Context context, Bitmap wallpaper, boolean onlyUseWallpaperDimension) {
        if (StyleManager.getInstance().isWallpaperScrollable()) {
            return 0;
        }
        if (!onlyUseWallpaperDimension) {
            WallpaperTileInfo wallpaperTile = PreferencesHelper.getWallpaperTile(context);
            BlurWallpaperSettings blurWallpaperSettings =
                    PreferencesHelper.getBlurWallpaperSettings(context);
            if (wallpaperTile != null) {
                return wallpaperTile.getOrientation();
            } else if (blurWallpaperSettings != null && isOnePlusBlurWallpaper(context)) {
                return blurWallpaperSettings.orientation;
            }
        }
        if (wallpaper == null || wallpaper.isRecycled()) {
            return -1;
        }
        int orientation;
        // Landscape needs both a wider-than-tall bitmap and a close match to the landscape crop
        // ratio; any other wide image still counts as portrait.
        if (wallpaper.getWidth() > wallpaper.getHeight() && isWallpaperOfAspectRatio(
                wallpaper, CropImageView.LANDSCAPE_IMAGE_ASPECT_RATIO)) {
            // Landscape
            orientation = 1;
        } else {
            // Portrait
            orientation = 0;
        }
        return orientation;
    }

    public static float getLandscapeWallpaperAspectRatio() {
        // One device tag gets its own landscape ratio; every other device uses the default.
        switch (Utilities.getDeviceTag()) {
            case "17801":
                return 1.231471f;
            default:
                return 1.3793104f;
        }
    }

    private static boolean isWallpaperOfAspectRatio(Bitmap wallpaper, float aspectRatio) {
        if (wallpaper != null && !wallpaper.isRecycled()) {
            float w = wallpaper.getWidth();
            float h = wallpaper.getHeight();
            float wpAspectRatio = w / h;
            // The difference is relative to the target ratio, so under 0.5% counts as a match.
            // Example: 1440x1044 gives 1.37931 against 1.3793104, a difference near 0.
            float diff = Math.abs(wpAspectRatio - aspectRatio) / aspectRatio;
            if (diff < 0.005f) {
                return true;
            }
            return false;
        }
        throw new IllegalArgumentException("Wallpaper must not empty nor recycled");
    }

    /**
     * setWallpaperComponent is looked up by reflection, and every failure (a missing method, an
     * invocation error or a denied permission) is only logged, so the call may leave the wallpaper
     * unchanged without telling the caller.
     */
    private static void setOnePlusBlurWallpaper(Context context) {
        Context appContext = context.getApplicationContext();
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(appContext);
        try {
            Class<?> clz = wallpaperManager.getClass();
            Method method = clz.getMethod("setWallpaperComponent", ComponentName.class);
            method.invoke(wallpaperManager, ONEPLUS_BLUR_WALLPAPER);
        } catch (NoSuchMethodException e) {
            Logger.e(TAG, "Failed to get method by reflection: ", e);
        } catch (InvocationTargetException e) {
            Logger.d(TAG, "Failed to invoke the method by reflection: ", e);
        } catch (IllegalAccessException e) {
            Logger.d(TAG, "Illegal access to the target: ", e);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Determine whether the OnePlus wallpaper in use is the latest version.
     */
    public static boolean isLatestOnePlusBlurWallpaper(Context context) {
        Context appContext = context.getApplicationContext();
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(appContext);
        // getWallpaperInfo is null when no live wallpaper is set, so a static image wallpaper
        // gives false here.
        WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
        return wallpaperInfo != null
                && wallpaperInfo.getComponent().equals(ONEPLUS_BLUR_WALLPAPER);
    }

    /**
     * Determine whether the OnePlus wallpaper in use is the latest or the legacy version.
     */
    public static boolean isOnePlusBlurWallpaper(Context context) {
        Context appContext = context.getApplicationContext();
        UserHandleCompat user = UserHandleCompat.myUserHandle();
        // The user serial number is fetched only for the log line and does not affect the result.
        long sn = UserManagerCompat.getInstance(appContext).getSerialNumberForUser(user);
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(appContext);
        WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
        Logger.d(TAG, "[isOnePlusBlurWallpaper]: user=%d, info=%s", sn, wallpaperInfo);
        // Matches the current or legacy component but not ONEPLUS_BLUR_WALLPAPER2, which has its
        // own check.
        return wallpaperInfo != null
                && (wallpaperInfo.getComponent().equals(ONEPLUS_BLUR_WALLPAPER)
                || wallpaperInfo.getComponent().equals(LEGACY_ONEPLUS_BLUR_WALLPAPER));
    }

    /**
     * Determine whether the wallpaper in use is the {@link #ONEPLUS_BLUR_WALLPAPER2} component.
     */
    public static boolean isOnePlusBlurWallpaper2(Context context) {
        Context appContext = context.getApplicationContext();
        UserHandleCompat user = UserHandleCompat.myUserHandle();
        long sn = UserManagerCompat.getInstance(appContext).getSerialNumberForUser(user);
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(appContext);
        WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
        Logger.d(TAG, "[isOnePlusBlurWallpaper2]: user=%d, info=%s", sn, wallpaperInfo);
        return wallpaperInfo != null
                && wallpaperInfo.getComponent().equals(ONEPLUS_BLUR_WALLPAPER2);
    }

    /**
     * Determine whether the OnePlus wallpaper in use is the legacy version.
     */
    public static boolean isLegacyOnePlusBlurWallpaper(Context context) {
        Context appContext = context.getApplicationContext();
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(appContext);
        WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
        return wallpaperInfo != null
                && wallpaperInfo.getComponent().equals(LEGACY_ONEPLUS_BLUR_WALLPAPER);
    }

    /**
     * Determine whether the live wallpaper in use is not a OnePlus wallpaper.
     */
    public static boolean isNormalLiveWallpaper(Context context) {
        Context appContext = context.getApplicationContext();
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(appContext);
        WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();

        // True only for a live wallpaper that is none of the three blur components; a static image
        // wallpaper gives false.
        return wallpaperInfo != null
                && !wallpaperInfo.getComponent().equals(LEGACY_ONEPLUS_BLUR_WALLPAPER)
                && !wallpaperInfo.getComponent().equals(ONEPLUS_BLUR_WALLPAPER)
                && !wallpaperInfo.getComponent().equals(ONEPLUS_BLUR_WALLPAPER2);
    }

    /**
     * Resolves each entry of the typed array to a resource id, with 0 for entries that do not
     * reference a resource. The array is recycled after reading.
     */
    public static int[] getWallpaperResourceIds(Resources res, int ids) {
        TypedArray array = res.obtainTypedArray(ids);
        int length = array.length();
        int[] wallpapers = new int[length];
        for (int i = 0; i < length; i++) {
            wallpapers[i] = array.getResourceId(i, 0);
        }
        array.recycle();
        return wallpapers;
    }

    /**
     * Returns an empty string for a null, recycled or empty bitmap, when scaling runs out of
     * memory, or when MD5 is unavailable, so callers must treat an empty string as "no hash".
     */
    public static String getWallpaperMd5Hash(Bitmap bitmap) {
        String md5 = "";
        if (bitmap == null || bitmap.isRecycled()) {
            Logger.e(TAG, "invalid bitmap for md5 hash");
            return md5;
        }
        if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            Logger.e(TAG, "invalid bitmap(width=" + bitmap.getWidth() + ", height=" + bitmap.getHeight() + ") for md5 hash");
            return md5;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // The digest is taken over a one-eighth-size JPEG at quality 25, not over the raw
            // pixels, which keeps memory use and hashing work small.
            int scaledWidth = bitmap.getWidth() / 8;
            int scaledHeight = bitmap.getHeight() / 8;
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, false);
            scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 25, baos);
        } catch (OutOfMemoryError oom) {
            // return directly(with empty string), in case all actions relying on md5hash will not succeed
            Logger.e(TAG, "failed to create scaled bitmap for md5 hash");
            return md5;
        }
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(baos.toByteArray());
            byte[] hashBytes= md.digest();
            StringBuilder sb = new StringBuilder();
            // Each digest byte is masked to 0-255 and appended as hex, so the string has no
            // separators.
            for (byte b : hashBytes) {
                sb.append(Integer.toHexString(b & 255));
            }
            md5 = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Logger.e(TAG, e.getMessage());
        }
        return md5;
    }

    public static void validateWallpaperPreferences(Context context) {
        long start = System.currentTimeMillis();
        WallpaperTileInfo wallpaperTileInfo = PreferencesHelper.getWallpaperTile(context);
        // Runs only while a tile preference is saved. If the system now shows a static image (a
        // drawable with no live info) or another app's live wallpaper, the preference no longer
        // matches and the model invalidates it with the argument 1.
        if (wallpaperTileInfo != null) {
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
            Drawable drawable = wallpaperManager.peekDrawable();
            WallpaperInfo wallpaperInfo = wallpaperManager.getWallpaperInfo();
            Logger.d(TAG, "[validateWallpaperPreferences]"
                    + " wallpaperTileInfo=" + wallpaperTileInfo
                    + ", wallpaper=" + drawable
                    + ", wallpaperInfo=" + wallpaperInfo);

            boolean useImageWallpaper = (drawable != null && wallpaperInfo == null);
            boolean useLiveWallpaper = isNormalLiveWallpaper(context);
            if (useImageWallpaper || useLiveWallpaper) {
                Logger.d(TAG, "[validateWallpaperPreferences] invalidate unused wallpaper preference");
                WallpaperPreview.Model model = WallpaperPreview.Model.getInstance(context);
                model.invalidateWallpaper(context, 1);
            }
        }
        Logger.d(TAG, "[validateWallpaperPreferences] duration=" + (System.currentTimeMillis() - start));
    }

    /**
     * Holds one image source: a resource id, a uri or raw bytes, each set by its own constructor.
     * imageBytes and reduceSize are package-private; createBackground fills imageBytes from a uri.
     */
    public static class CreateParams {
        public Uri uri = null;
        public int resId = 0;
        public int rotation = 0;

        byte[] imageBytes = null;
        public int screen;
        public int orientation;
        boolean reduceSize;
        public CreateParams(int resId, int screen, boolean reduceSize, int orientation) {
            this.resId = resId;
            init(screen, reduceSize, orientation);
        }

        public CreateParams(Uri uri, int screen, boolean reduceSize, int orientation) {
            this.uri = uri;
            init(screen, reduceSize, orientation);
        }

        public CreateParams(byte[] imageBytes, int screen, boolean reduceSize, int orientation) {
            this.imageBytes = imageBytes;
            init(screen, reduceSize, orientation);
        }

        /**
         * Shared by all three constructors so that screen, reduceSize and orientation are set the
         * same way whatever the source.
         */
        private void init(int screen, boolean reduceSize, int orientation) {
            this.screen = screen;
            this.reduceSize = reduceSize;
            this.orientation = orientation;
        }
    }
}
