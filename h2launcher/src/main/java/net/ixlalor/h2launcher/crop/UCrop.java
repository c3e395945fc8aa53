package net.ixlalor.h2launcher.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import net.ixlalor.h2launcher.util.Logger;

/**
 * Builds the request for {@link UCropActivity}, which crops one image into one output file, or
 * into two when a secondary output is given (the second crop has the other orientation), and reads
 * its result. Without an input Uri the activity first lets the user pick an image.
 */
public class UCrop {
    private static final String TAG = UCrop.class.getSimpleName();

    private static final String PREFIX = "net.ixlalor.h2launcher.crop.";

    static final String EXTRA_INPUT_URI = PREFIX + "InputUri";
    static final String EXTRA_OUTPUT_URI = PREFIX + "OutputUri";
    static final String EXTRA_OUTPUT_URI_SECONDARY = PREFIX + "OutputUriSecondary";
    static final String EXTRA_ASPECT_RATIO_X = PREFIX + "AspectRatioX";
    static final String EXTRA_ASPECT_RATIO_Y = PREFIX + "AspectRatioY";
    static final String EXTRA_OUTPUT_MASK_COLOR = PREFIX + "OutputMaskColor";
    static final String EXTRA_OUTPUT_MASK_COLOR_SECONDARY = PREFIX + "OutputMaskColorSecondary";
    static final String EXTRA_OUTPUT_CROP_ASPECT_RATIO = PREFIX + "OutputCropAspectRatio";
    static final String EXTRA_OUTPUT_CROP_ASPECT_RATIO_SECONDARY =
            PREFIX + "OutputCropAspectRatioSecondary";
    static final String EXTRA_SHOW_CROP_GRID = PREFIX + "ShowCropGrid";
    static final String EXTRA_SHOW_CROP_COVER_COLOR_MASK = PREFIX + "ShowCropCoverColorMask";
    static final String EXTRA_CROP_COVER_IMAGE_PATH = PREFIX + "CropCoverImagePath";

    private static final String CROP_COVER_FILE = "crop_cover.png";

    private final Bundle mExtras = new Bundle();
    private Options mOptions;

    private UCrop(Uri source, Uri destination, Uri secondaryDestination) {
        mExtras.putParcelable(EXTRA_INPUT_URI, source);
        mExtras.putParcelable(EXTRA_OUTPUT_URI, destination);
        if (secondaryDestination != null) {
            mExtras.putParcelable(EXTRA_OUTPUT_URI_SECONDARY, secondaryDestination);
        }
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination, null);
    }

    public static UCrop of(Uri source, Uri destination, Uri secondaryDestination) {
        return new UCrop(source, destination, secondaryDestination);
    }

    /** The crop frame of the primary output has the ratio x / y. */
    public UCrop withAspectRatio(float x, float y) {
        mExtras.putFloat(EXTRA_ASPECT_RATIO_X, x);
        mExtras.putFloat(EXTRA_ASPECT_RATIO_Y, y);
        return this;
    }

    public UCrop withOptions(Options options) {
        mOptions = options;
        return this;
    }

    public Intent getIntent(Context context) {
        Intent intent = new Intent(context, UCropActivity.class);
        intent.putExtras(mExtras);
        if (mOptions != null) {
            intent.putExtra(EXTRA_SHOW_CROP_GRID, mOptions.mShowCropGrid);
            intent.putExtra(EXTRA_SHOW_CROP_COVER_COLOR_MASK, mOptions.mShowCropCoverColorMask);
            // The cover goes through a file: a screen-sized bitmap may be too large for an Intent.
            if (mOptions.mCropCoverImage != null) {
                File cover = new File(context.getCacheDir(), CROP_COVER_FILE);
                try (FileOutputStream out = new FileOutputStream(cover)) {
                    mOptions.mCropCoverImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                    intent.putExtra(EXTRA_CROP_COVER_IMAGE_PATH, cover.getAbsolutePath());
                } catch (IOException e) {
                    Logger.e(TAG, "cannot write crop cover: %s", e.getMessage());
                }
            }
        }
        return intent;
    }

    public void start(Activity activity, int requestCode) {
        activity.startActivityForResult(getIntent(activity), requestCode);
    }

    public static Uri getInput(Intent result) {
        return result.getParcelableExtra(EXTRA_INPUT_URI);
    }

    public static Uri getOutput(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT_URI);
    }

    public static Uri getOutputSecondary(Intent result) {
        return result.getParcelableExtra(EXTRA_OUTPUT_URI_SECONDARY);
    }

    /** The most common colour of the cropped image, used as the wallpaper's colour mask. */
    public static int getOutputMaskColor(Intent result) {
        return result.getIntExtra(EXTRA_OUTPUT_MASK_COLOR, 0);
    }

    public static int getOutputMaskColorSecondary(Intent result) {
        return result.getIntExtra(EXTRA_OUTPUT_MASK_COLOR_SECONDARY, 0);
    }

    /** Width / height of the primary crop. */
    public static float getOutputCropAspectRatio(Intent result) {
        return result.getFloatExtra(EXTRA_OUTPUT_CROP_ASPECT_RATIO, 0f);
    }

    public static float getOutputCropAspectRatioSecondary(Intent result) {
        return result.getFloatExtra(EXTRA_OUTPUT_CROP_ASPECT_RATIO_SECONDARY, 0f);
    }

    /**
     * How the crop screen looks.
     */
    public static class Options {
        boolean mShowCropGrid = true;
        boolean mShowCropCoverColorMask = false;
        Bitmap mCropCoverImage;

        public void setShowCropGrid(boolean show) {
            mShowCropGrid = show;
        }

        /** Shades the lower part of the frame with the image's colour, as the wallpaper will. */
        public void setShowCropCoverColorMask(boolean show) {
            mShowCropCoverColorMask = show;
        }

        /** An image laid over the crop frame (the home screen as it will look). */
        public void setCropCoverImage(Bitmap cover) {
            mCropCoverImage = cover;
        }
    }
}
