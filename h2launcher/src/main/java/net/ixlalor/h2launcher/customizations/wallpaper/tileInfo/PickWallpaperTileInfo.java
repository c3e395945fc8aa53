/*
 * Handles a click on the gallery tile by starting one of two activities from the card, chosen by
 * StyleManager's scrollable-wallpaper flag. In the crop path it creates temporary output files in
 * the files directory and sets the crop aspect ratio from the screen and home orientation. It also
 * sets UCrop options, including a cover image scaled to the preview item's width and the screen's
 * aspect ratio. The result returns to the card under the request code it was started with.
 */
package net.ixlalor.h2launcher.customizations.wallpaper.tileInfo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.crop.UCrop;
import net.ixlalor.h2launcher.crop.view.CropImageView;
import net.ixlalor.h2launcher.customizations.WallpaperCard;
import net.ixlalor.h2launcher.oos.StyleManager;
import net.ixlalor.h2launcher.util.Logger;

/**
 * The first tile of the picker: picks an image from the gallery. In the scrollable style the
 * image comes back as it is (request 10); otherwise the user crops it for the screen (request
 * 15), into one file, or two in the simplified layout (one per orientation).
 */
public class PickWallpaperTileInfo extends WallpaperTileInfo {
    private static final String TAG = PickWallpaperTileInfo.class.getSimpleName();

    public PickWallpaperTileInfo() {
        super();
        mType = Type.GALLERY;
    }

    @Override
    public void onClick(WallpaperCard card, int screen, boolean previewAllowed) {
        // In the scrollable style, the method returns right after starting the picker, so none of
        // the crop setup below runs.
        if (StyleManager.getInstance().isWallpaperScrollable()) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            card.startActivityForResult(pick, 10);
            return;
        }

        Context context = card.getContext();
        boolean twoOutputs = StyleManager.isSimplifiedLayout();
        File output;
        File secondaryOutput = null;
        try {
            // With a null suffix, createTempFile names the file with ".tmp", and the file is
            // created in the files directory.
            output = File.createTempFile("crop_", null, context.getFilesDir());
            if (twoOutputs) {
                secondaryOutput = File.createTempFile("crop_", null, context.getFilesDir());
            }
        } catch (IOException e) {
            // If either file cannot be created, no crop screen is started.
            Logger.e(TAG, "failed to create temp crop file(s): %s", e.getMessage());
            return;
        }
        // No input: the crop screen lets the user pick the image first.
        UCrop uCrop = UCrop.of(null, Uri.fromFile(output),
                secondaryOutput != null ? Uri.fromFile(secondaryOutput) : null);
        // Only the home screen (screen 1) with home orientation 1 gets the landscape ratio; the
        // lock screen always uses the portrait ratio.
        boolean landscape = screen == 1 && card.getHomeScreenOrientation() == 1;
        uCrop.withAspectRatio(landscape ? CropImageView.LANDSCAPE_IMAGE_ASPECT_RATIO
                : CropImageView.PORTRAIT_IMAGE_ASPECT_RATIO, 1);

        UCrop.Options options = new UCrop.Options();
        options.setShowCropGrid(false);
        // The cover mask is shown under the same simplified-layout flag that decides whether there
        // are two outputs.
        options.setShowCropCoverColorMask(StyleManager.isSimplifiedLayout());
        // The device tag selects one of two cover drawables.
        int coverResId = "17801".equals(Utilities.getDeviceTag())
                ? R.drawable.crop_cover_simplified_17801 : R.drawable.crop_cover_simplified;
        Bitmap cover = BitmapFactory.decodeResource(context.getResources(), coverResId);
        // decodeResource returns null when the resource cannot be decoded as a bitmap; then no
        // cover image is set.
        if (cover != null) {
            int width = context.getResources().getDimensionPixelSize(R.dimen.cropper_preview_item_width);
            // The height is the width divided by the screen aspect ratio, truncated to an int:
            // with a ratio of 0.5, a 300 px width gives 600 px.
            int height = (int) (width / Utilities.getScreenAspectRatio(context, true));
            options.setCropCoverImage(Bitmap.createScaledBitmap(cover, width, height, false));
        }
        uCrop.withOptions(options);
        card.startActivityForResult(uCrop.getIntent(context), 15);
    }
}
