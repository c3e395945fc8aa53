/*
 * Reads an image from one of three sources and turns it into a cropped, rotated and scaled bitmap,
 * which cropBitmap can then apply as the home and/or lock wallpaper and may keep. cropBitmap calls
 * crop, which reads the stored size, maps the crop rectangle back through the inverse rotation,
 * picks a power-of-two sample size, decodes just that region, rotates it and scales it. Every step
 * reopens the source through openStream, so the source must be readable more than once. The end
 * runnable runs after a success and after a caught IO or memory failure.
 */
package net.ixlalor.h2launcher.customizations.wallpaper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.WallpaperUtils;

/**
 * Cuts a rectangle out of an image (a Uri, JPEG/PNG bytes or a drawable resource), turns it by
 * the given rotation and scales it to the wanted size. The crop bounds are given in the
 * coordinates of the turned image, as it is shown; only the needed region is decoded.
 */
public class BitmapCropTask {
    private static final String TAG = BitmapCropTask.class.getSimpleName();

    private Context mContext;
    private Uri mInUri;
    private byte[] mInImageBytes;
    private Resources mResources;
    private int mInResId;

    /**
     * In the coordinates of the rotated image; null crops nothing and uses the whole image.
     */
    private RectF mCropBounds;
    private final int mRotation;
    private final int mOutWidth;
    private final int mOutHeight;
    private final boolean mSetWallpaper;
    private final boolean mSetLockWallpaper;
    private final boolean mSaveCroppedBitmap;
    private final Runnable mOnEndRunnable;

    /**
     * Stays null unless saveCroppedBitmap was set and the crop succeeded.
     */
    private Bitmap mCroppedBitmap;

    /**
     * @param setWallpaper     apply the result as the home wallpaper
     * @param setLockWallpaper apply the result as the lock-screen wallpaper
     * @param saveCroppedBitmap keep the result for {@link #getCroppedBitmap()}
     * @param onEndRunnable    run when {@link #cropBitmap()} ends, may be null
     */
    public BitmapCropTask(Context context, Uri inUri, RectF cropBounds, int rotation,
            int outWidth, int outHeight, boolean setWallpaper, boolean setLockWallpaper,
            boolean saveCroppedBitmap, Runnable onEndRunnable) {
        this(cropBounds, rotation, outWidth, outHeight, setWallpaper, setLockWallpaper,
                saveCroppedBitmap, onEndRunnable);
        mContext = context;
        mInUri = inUri;
    }

    public BitmapCropTask(byte[] imageBytes, RectF cropBounds, int rotation, int outWidth,
            int outHeight, boolean setWallpaper, boolean setLockWallpaper,
            boolean saveCroppedBitmap, Runnable onEndRunnable) {
        this(cropBounds, rotation, outWidth, outHeight, setWallpaper, setLockWallpaper,
                saveCroppedBitmap, onEndRunnable);
        mInImageBytes = imageBytes;
    }

    public BitmapCropTask(Context context, Resources resources, int resId, RectF cropBounds,
            int rotation, int outWidth, int outHeight, boolean setWallpaper,
            boolean setLockWallpaper, boolean saveCroppedBitmap, Runnable onEndRunnable) {
        this(cropBounds, rotation, outWidth, outHeight, setWallpaper, setLockWallpaper,
                saveCroppedBitmap, onEndRunnable);
        mContext = context;
        mResources = resources;
        mInResId = resId;
    }

    /**
     * Sets only the shared settings; each public constructor sets its own source fields
     * afterwards.
     */
    private BitmapCropTask(RectF cropBounds, int rotation, int outWidth, int outHeight,
            boolean setWallpaper, boolean setLockWallpaper, boolean saveCroppedBitmap,
            Runnable onEndRunnable) {
        mCropBounds = cropBounds;
        mRotation = rotation;
        mOutWidth = outWidth;
        mOutHeight = outHeight;
        mSetWallpaper = setWallpaper;
        mSetLockWallpaper = setLockWallpaper;
        mSaveCroppedBitmap = saveCroppedBitmap;
        mOnEndRunnable = onEndRunnable;
    }

    /**
     * Takes effect on the next cropBitmap call.
     */
    public void setCropBounds(RectF cropBounds) {
        mCropBounds = cropBounds;
    }

    public Bitmap getCroppedBitmap() {
        return mCroppedBitmap;
    }

    /** Size of the image as stored, before rotation; null when it cannot be read. */
    public Point getImageBounds() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds only the header is read: no pixels are allocated, and only
        // outWidth and outHeight are filled in.
        try (InputStream is = openStream()) {
            if (is == null) {
                return null;
            }
            BitmapFactory.decodeStream(is, null, options);
        } catch (IOException e) {
            Logger.w(TAG, "cannot read image bounds: %s", e.getMessage());
            return null;
        }
        // A header the decoder cannot parse leaves these sizes non-positive.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        return new Point(options.outWidth, options.outHeight);
    }

    public boolean cropBitmap() {
        boolean success = false;
        try {
            Bitmap result = crop();
            if (result != null) {
                // The byte-array constructor leaves mContext null, so that task never sets a
                // wallpaper, though it can still keep the result.
                if (mSetWallpaper && mContext != null) {
                    WallpaperUtils.saveWallpaperByInputStream(mContext, result, 1);
                }
                if (mSetLockWallpaper && mContext != null) {
                    WallpaperUtils.saveWallpaperByInputStream(mContext, result, 0);
                }
                if (mSaveCroppedBitmap) {
                    mCroppedBitmap = result;
                } else {
                    // The wallpaper calls have already used the pixels, so an unkept result is
                    // freed at once.
                    result.recycle();
                }
                success = true;
            }
        } catch (IOException | OutOfMemoryError e) {
            // OutOfMemoryError is caught as well, so an image too large to decode gives false
            // rather than ending the process.
            Logger.e(TAG, "failed to crop bitmap: %s", e.getMessage());
        }
        if (mOnEndRunnable != null) {
            mOnEndRunnable.run();
        }
        return success;
    }

    private Bitmap crop() throws IOException {
        Point bounds = getImageBounds();
        if (bounds == null) {
            return null;
        }
        // Map the crop bounds from the turned image back into the stored one.
        Rect region = new Rect(0, 0, bounds.x, bounds.y);
        if (mCropBounds != null) {
            Matrix toShown = new Matrix();
            toShown.setRotate(mRotation);
            RectF shown = new RectF(0, 0, bounds.x, bounds.y);
            toShown.mapRect(shown);
            // Moves the rotated image so it starts at (0,0). For example, 4000x3000 rotated by 90
            // covers (-3000,0)-(0,4000) and is shifted by 3000 into a 3000x4000 image.
            toShown.postTranslate(-shown.left, -shown.top);
            Matrix toStored = new Matrix();
            toShown.invert(toStored);
            RectF stored = new RectF(mCropBounds);
            // Continuing the example, the shown top strip (0,0)-(3000,1000) maps back to stored
            // (0,0)-(1000,3000): the stored image's left 1000 columns.
            toStored.mapRect(stored);
            // roundOut widens the rectangle to whole pixels; intersect then clamps it to the image
            // and reports a crop that misses the image entirely.
            stored.roundOut(region);
            if (!region.intersect(0, 0, bounds.x, bounds.y)) {
                return null;
            }
        }

        // The decoded region may be smaller than the crop by a power of two, but not smaller than
        // the output.
        boolean turned = mRotation % 180 != 0;
        // The region is measured as it will be after rotation, because it is compared with the
        // output size, which is in shown orientation.
        int regionW = turned ? region.height() : region.width();
        int regionH = turned ? region.width() : region.height();
        int sampleSize = 1;
        // A zero or negative output size turns off both sampling and the final scaling, so the
        // region comes back at full resolution.
        if (mOutWidth > 0 && mOutHeight > 0) {
            // Example: a 3000x1000 region for a 700x250 output gets sample 4 (750x250); sample 8
            // would give 375 wide, which is below 700.
            while (regionW / (sampleSize * 2) >= mOutWidth
                    && regionH / (sampleSize * 2) >= mOutHeight) {
                sampleSize *= 2;
            }
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;

        Bitmap cropped = decodeRegion(region, options);
        if (cropped == null) {
            return null;
        }
        // rotateBitmap returns the same bitmap for whole turns, so the source is recycled only
        // when a new bitmap was made.
        Bitmap rotated = BitmapUtils.rotateBitmap(cropped, mRotation);
        if (rotated != cropped) {
            cropped.recycle();
        }
        // Width and height are scaled to the output size separately; the aspect ratio is not kept.
        if (mOutWidth > 0 && mOutHeight > 0
                && (rotated.getWidth() != mOutWidth || rotated.getHeight() != mOutHeight)) {
            Bitmap scaled = Bitmap.createScaledBitmap(rotated, mOutWidth, mOutHeight, true);
            if (scaled != rotated) {
                rotated.recycle();
            }
            rotated = scaled;
        }
        return rotated;
    }

    private Bitmap decodeRegion(Rect region, BitmapFactory.Options options) throws IOException {
        Bitmap bitmap = null;
        // A failure to open the region decoder, or to decode with it, is only logged; a null
        // result also drops through to the full decode below.
        try (InputStream is = openStream()) {
            if (is != null) {
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(is, false);
                bitmap = decoder.decodeRegion(region, options);
                decoder.recycle();
            }
        } catch (IOException | RuntimeException e) {
            // Formats the region decoder can't read are decoded whole and cut afterwards.
            Logger.d(TAG, "region decoder unavailable: %s", e.getMessage());
        }
        if (bitmap != null) {
            return bitmap;
        }
        Bitmap whole;
        // An IOException on this second open is not caught here and passes up through crop to
        // cropBitmap.
        try (InputStream is = openStream()) {
            whole = is == null ? null : BitmapFactory.decodeStream(is, null, options);
        }
        if (whole == null) {
            return null;
        }
        // The whole image was decoded with the same sample size, so the region is divided by it: a
        // left edge at 1000 with a sample of 4 becomes 250.
        int s = options.inSampleSize;
        Rect scaled = new Rect(region.left / s, region.top / s, region.right / s,
                region.bottom / s);
        // The clamp catches edges that integer division or the decoder's own rounding may push
        // past the decoded size.
        if (!scaled.intersect(0, 0, whole.getWidth(), whole.getHeight())
                || scaled.isEmpty()) {
            whole.recycle();
            return null;
        }
        Bitmap cut = Bitmap.createBitmap(whole, scaled.left, scaled.top, scaled.width(),
                scaled.height());
        // createBitmap can hand back the source itself when the cut covers all of it; freeing it
        // then would free the result.
        if (cut != whole) {
            whole.recycle();
        }
        return cut;
    }

    /**
     * The Uri comes first, then the bytes, then the resource. With none of them set, the result is
     * null, and getImageBounds and crop then return null.
     */
    private InputStream openStream() throws IOException {
        if (mInUri != null) {
            return mContext.getContentResolver().openInputStream(mInUri);
        } else if (mInImageBytes != null) {
            return new ByteArrayInputStream(mInImageBytes);
        } else if (mResources != null && mInResId != 0) {
            return mResources.openRawResource(mInResId);
        }
        return null;
    }
}
