/*
 * Runs a crop screen: it gets or asks for a source image, decodes a downscaled preview in the
 * background, lets CropImageView frame it once or twice at different aspect ratios, then cuts the
 * chosen regions out of the full-resolution image, writes them as JPEGs and returns them. Control
 * passes from onCreate (or the picker result) to LoadTask, whose result reaches onImageLoaded;
 * "Done" runs cropAndFinish, then CropTask, whose result reaches onCropped, which sets the
 * activity result. Both tasks copy what they need from the activity when built, hold it only
 * weakly, and report back only while it is not finishing. The framing of each frame is kept in
 * mStates, indexed like mAspectRatios, with mCurrent marking the one on screen.
 */
package net.ixlalor.h2launcher.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.graphics.Palette;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.List;

import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.crop.view.CropImageView;
import net.ixlalor.h2launcher.customizations.wallpaper.BitmapCropTask;
import net.ixlalor.h2launcher.customizations.wallpaper.BitmapUtils;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.WallpaperUtils;

/**
 * The crop screen that {@link UCrop} starts. The user moves and zooms the image under the frame;
 * with a secondary output the orientation button switches to the second frame (the other
 * orientation), each keeping its own framing. "Done" writes the JPEG crops to the outputs and
 * returns them with their aspect ratios and mask colours.
 */
public class UCropActivity extends Activity {
    private static final String TAG = UCropActivity.class.getSimpleName();

    /**
     * Request code for the image picker; onActivityResult ignores results for any other code.
     */
    private static final int REQUEST_PICK_IMAGE = 1;
    /**
     * Bundle key for the input URI, which lets a recreated activity reload an image that came from
     * the picker rather than from the intent.
     */
    private static final String STATE_INPUT_URI = "input_uri";
    /** Long side of the bitmap shown while cropping. */
    private static final int MAX_PREVIEW_SIZE = 2048;
    /** Long side of a written crop. */
    private static final int MAX_OUTPUT_SIZE = 4096;
    /**
     * JPEG quality passed to Bitmap.compress for each written crop.
     */
    private static final int JPEG_QUALITY = 95;

    private CropImageView mCropView;
    private Button mOrientationButton;
    private View mDoneButton;

    private Uri mInputUri;
    private Uri mOutputUri;
    private Uri mSecondaryOutputUri;
    /**
     * Width / height of each frame: index 0 for the primary output and, when a secondary output is
     * given, index 1 for it.
     */
    private float[] mAspectRatios;
    /**
     * Per frame, the CropImageView state last saved for it, or null if the user never left it;
     * filled in by switchFrame and cropAndFinish.
     */
    private float[][] mStates;
    /**
     * Index into mAspectRatios and mStates of the frame on screen.
     */
    private int mCurrent;
    /**
     * Rotation read from EXIF by LoadTask and reused by CropTask, so the crop rects, taken on the
     * turned preview, match the image it cuts.
     */
    private int mRotation;
    /** Size of the turned image at full resolution. */
    private int mImageWidth;
    private int mImageHeight;
    private boolean mShowColorMask;
    /**
     * The running load or crop task, kept so onDestroy can cancel it.
     */
    private AsyncTask<?, ?, ?> mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_activity);
        mCropView = (CropImageView) findViewById(R.id.crop_image);
        mOrientationButton = (Button) findViewById(R.id.crop_orientation);
        mDoneButton = findViewById(R.id.crop_done);

        Intent intent = getIntent();
        // The intent's URI wins; the saved one is used only when the image came from the picker.
        mInputUri = intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI);
        if (mInputUri == null && savedInstanceState != null) {
            mInputUri = savedInstanceState.getParcelable(STATE_INPUT_URI);
        }
        mOutputUri = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        mSecondaryOutputUri = intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI_SECONDARY);
        // Without a primary output there is nowhere to write, so the screen closes at once.
        if (mOutputUri == null) {
            Logger.e(TAG, "no output uri");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        float x = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f);
        float y = intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f);
        // A ratio comes from the intent only when both parts are positive, e.g. 16 and 9 give
        // about 1.78; otherwise the portrait screen ratio is used.
        float primary = x > 0 && y > 0 ? x / y : CropImageView.PORTRAIT_IMAGE_ASPECT_RATIO;
        if (mSecondaryOutputUri != null) {
            // The second frame takes the other orientation: a landscape primary (above 1) pairs
            // with the portrait ratio, anything else with the landscape ratio.
            float secondary = primary > 1f ? CropImageView.PORTRAIT_IMAGE_ASPECT_RATIO
                    : CropImageView.LANDSCAPE_IMAGE_ASPECT_RATIO;
            mAspectRatios = new float[] {primary, secondary};
        } else {
            mAspectRatios = new float[] {primary};
        }
        mStates = new float[mAspectRatios.length][];

        mCropView.setShowCropGrid(intent.getBooleanExtra(UCrop.EXTRA_SHOW_CROP_GRID, true));
        mShowColorMask = intent.getBooleanExtra(UCrop.EXTRA_SHOW_CROP_COVER_COLOR_MASK, false);
        String coverPath = intent.getStringExtra(UCrop.EXTRA_CROP_COVER_IMAGE_PATH);
        if (coverPath != null) {
            mCropView.setCropCoverImage(BitmapFactory.decodeFile(coverPath));
        }
        mCropView.setTargetAspectRatio(mAspectRatios[0]);

        // Switching only has a target when there are two frames.
        mOrientationButton.setVisibility(mAspectRatios.length > 1 ? View.VISIBLE : View.GONE);
        mOrientationButton.setOnClickListener(v -> switchFrame());
        updateOrientationButton();
        findViewById(R.id.crop_cancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        mDoneButton.setOnClickListener(v -> cropAndFinish());
        // Enabled only by onImageLoaded, so cropAndFinish never runs before the view holds a
        // bitmap.
        mDoneButton.setEnabled(false);

        if (mInputUri != null) {
            loadImage();
        } else if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(pick, REQUEST_PICK_IMAGE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_INPUT_URI, mInputUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE) {
            return;
        }
        // A cancelled or empty pick ends the crop as cancelled.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mInputUri = data.getData();
        loadImage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTask != null) {
            // Cancelling asks the task to stop; onPostExecute also checks the weak reference and
            // isFinishing, so a late result does not reach a destroyed activity.
            mTask.cancel(true);
        }
    }

    private void switchFrame() {
        // The current framing is saved before the frame changes, because setTargetAspectRatio
        // re-fits the image and drops it. A frame never visited has a null state, which setState
        // ignores, leaving the fresh centred fit.
        mStates[mCurrent] = mCropView.getState();
        // Cycles through the frames; with two it alternates 0, 1, 0.
        mCurrent = (mCurrent + 1) % mAspectRatios.length;
        mCropView.setTargetAspectRatio(mAspectRatios[mCurrent]);
        mCropView.setState(mStates[mCurrent]);
        updateOrientationButton();
    }

    private void updateOrientationButton() {
        // The label names the frame a tap would bring up: if the next frame's ratio is above 1 it
        // offers landscape. With one frame the index wraps to 0, but the button is hidden then.
        mOrientationButton.setText(mAspectRatios[(mCurrent + 1) % mAspectRatios.length] > 1f
                ? R.string.crop_switch_to_landscape : R.string.crop_switch_to_portrait);
    }

    private void loadImage() {
        mTask = new LoadTask(this).execute(mInputUri);
    }

    /**
     * Called on the UI thread with LoadTask's result; width and height are the full-resolution
     * size of the turned image, needed later to scale crop rects up.
     */
    private void onImageLoaded(Bitmap preview, int rotation, int width, int height) {
        if (preview == null) {
            Toast.makeText(this, R.string.cannot_load_photo, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        mRotation = rotation;
        mImageWidth = width;
        mImageHeight = height;
        mCropView.setImageBitmap(preview);
        if (mShowColorMask) {
            // The mask colour is taken from the preview so the overlay follows the picture.
            mCropView.setMaskColor(dominantColor(preview));
        }
        mDoneButton.setEnabled(true);
    }

    private void cropAndFinish() {
        mDoneButton.setEnabled(false);
        // Stores the on-screen framing so the loop below can return to it after visiting the other
        // frame.
        mStates[mCurrent] = mCropView.getState();
        // Crop rects in full-resolution coordinates, one per frame.
        Bitmap preview = mCropView.getImageBitmap();
        // The preview keeps the image's proportions, so one factor maps both axes; e.g. a
        // 4000-pixel-wide image shown as a 2048-pixel preview gives 1.953125, and a crop edge at
        // 100 becomes 195.3.
        float toFull = (float) mImageWidth / preview.getWidth();
        RectF[] rects = new RectF[mAspectRatios.length];
        for (int i = 0; i < rects.length; i++) {
            // For the other frame the view is switched to its ratio and saved state just long
            // enough to read its crop rect, then switched back, all within this call on the UI
            // thread.
            if (i != mCurrent) {
                mCropView.setTargetAspectRatio(mAspectRatios[i]);
                mCropView.setState(mStates[i]);
            }
            RectF r = mCropView.getCropRect();
            rects[i] = new RectF(r.left * toFull, r.top * toFull, r.right * toFull,
                    r.bottom * toFull);
            if (i != mCurrent) {
                mCropView.setTargetAspectRatio(mAspectRatios[mCurrent]);
                mCropView.setState(mStates[mCurrent]);
            }
        }
        // The task receives rects already in full-resolution pixels and reads no view state.
        mTask = new CropTask(this, rects).execute();
    }

    /**
     * maskColors is null when any crop failed to decode or write; otherwise it holds one colour
     * per frame, in mAspectRatios order.
     */
    private void onCropped(int[] maskColors) {
        if (maskColors == null) {
            Toast.makeText(this, R.string.cannot_load_photo, Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent result = new Intent();
        // The caller reads the source image too (EXIF, thumbnail): pass on the read grant.
        result.setData(mInputUri);
        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        result.putExtra(UCrop.EXTRA_INPUT_URI, mInputUri);
        result.putExtra(UCrop.EXTRA_OUTPUT_URI, mOutputUri);
        result.putExtra(UCrop.EXTRA_OUTPUT_MASK_COLOR, maskColors[0]);
        result.putExtra(UCrop.EXTRA_OUTPUT_CROP_ASPECT_RATIO, mAspectRatios[0]);
        if (mSecondaryOutputUri != null) {
            result.putExtra(UCrop.EXTRA_OUTPUT_URI_SECONDARY, mSecondaryOutputUri);
            result.putExtra(UCrop.EXTRA_OUTPUT_MASK_COLOR_SECONDARY, maskColors[1]);
            result.putExtra(UCrop.EXTRA_OUTPUT_CROP_ASPECT_RATIO_SECONDARY, mAspectRatios[1]);
        }
        setResult(RESULT_OK, result);
        finish();
    }

    /** The most common colour of the image. */
    static int dominantColor(Bitmap bitmap) {
        // Takes the RGB of the first swatch WallpaperUtils returns for the bitmap, or black when
        // there is none. Shared by the preview mask and CropTask, which calls it off the UI
        // thread.
        List<Palette.Swatch> swatches = WallpaperUtils.loadWallpaperSwatches(bitmap);
        return swatches != null && !swatches.isEmpty() ? swatches.get(0).getRgb() : Color.BLACK;
    }

    /** Decodes a preview of the turned image and reads its full size. */
    private static class LoadTask extends AsyncTask<Uri, Void, Bitmap> {
        /**
         * The activity is held weakly so a running decode does not keep a closed screen in memory;
         * the application context is used for content access instead.
         */
        private final WeakReference<UCropActivity> mRef;
        private final Context mContext;
        private int mRotation;
        private int mWidth;
        private int mHeight;

        LoadTask(UCropActivity activity) {
            mRef = new WeakReference<>(activity);
            mContext = activity.getApplicationContext();
        }

        @Override
        protected Bitmap doInBackground(Uri... uris) {
            Uri uri = uris[0];
            // Rotation, width and height are written here on the background thread and read in
            // onPostExecute once it completes.
            mRotation = BitmapUtils.getRotationFromExif(mContext, uri);
            try {
                // This first task only reads the image bounds; the swap below treats them as the
                // stored size, so for 90 or 270 degrees width and height trade places.
                Point bounds = new BitmapCropTask(mContext, uri, null, mRotation, 0, 0, false,
                        false, true, null).getImageBounds();
                if (bounds == null) {
                    return null;
                }
                boolean turned = mRotation % 180 != 0;
                mWidth = turned ? bounds.y : bounds.x;
                mHeight = turned ? bounds.x : bounds.y;
                // Shrinks so the long side is at most MAX_PREVIEW_SIZE and never enlarges: a 4000
                // x 3000 image gives 0.512 and a 2048 x 1536 preview, while 1200 x 900 stays at
                // scale 1. Math.max(1, ...) keeps each side at least one pixel.
                float scale = Math.min(1f, (float) MAX_PREVIEW_SIZE / Math.max(mWidth, mHeight));
                BitmapCropTask task = new BitmapCropTask(mContext, uri, null, mRotation,
                        Math.max(1, Math.round(mWidth * scale)),
                        Math.max(1, Math.round(mHeight * scale)), false, false, true, null);
                return task.cropBitmap() ? task.getCroppedBitmap() : null;
            } catch (RuntimeException e) {
                Logger.e(TAG, "cannot decode %s: %s", uri, e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            UCropActivity activity = mRef.get();
            // Skipped when the activity is gone or finishing, so no result is set on a closed
            // screen.
            if (activity != null && !activity.isFinishing()) {
                activity.onImageLoaded(bitmap, mRotation, mWidth, mHeight);
            }
        }
    }

    /** Cuts each rect out of the full image and writes it to its output. */
    private static class CropTask extends AsyncTask<Void, Void, int[]> {
        private final WeakReference<UCropActivity> mRef;
        private final Context mContext;
        private final RectF[] mRects;
        private final Uri mInput;
        private final Uri[] mOutputs;
        private final int mRotation;

        /**
         * Everything needed is copied here on the UI thread, so doInBackground never reads the
         * activity. mOutputs always has two slots; with a single rect only the first is used, so a
         * null secondary URI is never opened.
         */
        CropTask(UCropActivity activity, RectF[] rects) {
            mRef = new WeakReference<>(activity);
            mContext = activity.getApplicationContext();
            mRects = rects;
            mInput = activity.mInputUri;
            mOutputs = new Uri[] {activity.mOutputUri, activity.mSecondaryOutputUri};
            mRotation = activity.mRotation;
        }

        @Override
        protected int[] doInBackground(Void... params) {
            int[] colors = new int[mRects.length];
            for (int i = 0; i < mRects.length; i++) {
                RectF rect = mRects[i];
                // Caps the long side of each output at MAX_OUTPUT_SIZE without upscaling: a 5000 x
                // 3000 rect scales by 0.8192 to 4096 x 2458.
                float scale = Math.min(1f, MAX_OUTPUT_SIZE / Math.max(rect.width(), rect.height()));
                int outWidth = Math.max(1, Math.round(rect.width() * scale));
                int outHeight = Math.max(1, Math.round(rect.height() * scale));
                BitmapCropTask task = new BitmapCropTask(mContext, mInput, rect, mRotation,
                        outWidth, outHeight, false, false, true, null);
                // The first failure stops the loop and returns null; outputs written before it
                // stay written.
                if (!task.cropBitmap()) {
                    return null;
                }
                Bitmap cropped = task.getCroppedBitmap();
                // try-with-resources closes the output stream even when compress throws.
                try (OutputStream out = mContext.getContentResolver().openOutputStream(mOutputs[i])) {
                    cropped.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
                } catch (IOException | RuntimeException e) {
                    Logger.e(TAG, "cannot write crop to %s: %s", mOutputs[i], e.getMessage());
                    return null;
                }
                // Read before recycle, since a recycled bitmap can no longer be used.
                colors[i] = dominantColor(cropped);
                cropped.recycle();
            }
            return colors;
        }

        @Override
        protected void onPostExecute(int[] colors) {
            UCropActivity activity = mRef.get();
            // Same guard as in LoadTask.
            if (activity != null && !activity.isFinishing()) {
                activity.onCropped(colors);
            }
        }
    }
}
