/*
 * Takes an image sent with ATTACH_DATA, lets the user crop it in the in-app UCrop screen, and
 * saves the outputs through UriWallpaperInfo along with updated wallpaper preferences. launchUcrop
 * creates one private temp output file, or two in the simplified layout. It then starts UCrop with
 * an aspect ratio taken from the stored blur wallpaper settings and with a scaled cover image.
 * onActivityResult wraps each returned output in a UriWallpaperInfo, and SaveUriWallpapers
 * processes them in the background behind a progress dialog. The overridden finish() purges crop
 * files on each call.
 */
package net.ixlalor.h2launcher.customizations.wallpaper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.ixlalor.h2launcher.LauncherAppState;
import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.crop.UCrop;
import net.ixlalor.h2launcher.crop.view.CropImageView;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.UriWallpaperInfo;
import net.ixlalor.h2launcher.oos.StyleManager;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.WallpaperUtils;

/**
 * obtain starter params, and launch wallpaper crop activity
 */
public class SetWallpaperActivity extends Activity {

    private final static String TAG = SetWallpaperActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // if dark mode, use dark theme.
        setTheme(Utilities.isDarkModeTheme(this) ? R.style.SetWallpaperDark : R.style.SetWallpaper);

        LauncherAppState.setApplicationContext(getApplicationContext());
        LauncherAppState app = LauncherAppState.getInstance();
        app.getContext();

        Intent intent = getIntent();
        if (!Intent.ACTION_ATTACH_DATA.equals(intent.getAction())) {
            finish();
            return;
        }

        // Only a fresh start launches the cropper; after recreation, the UCrop result still
        // arrives in onActivityResult.
        if (savedInstanceState == null) {
            Uri source = intent.getData();
            if (source == null) {
                Logger.e(TAG, "source uri is empty");
                finish();
            } else {
                Logger.d(TAG, "source uri=%s", source);
                launchUcrop(intent);
            }
        }
    }

    @Override
    public void finish() {
        // Purges the crop temp files on every call, so the error, cancel and completion paths all
        // share the same cleanup.
        WallpaperUtils.purgeCropFiles(getApplicationContext());
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Missing data or a non-OK result, such as the user backing out of UCrop, ends the
        // activity; the request code is not checked.
        if (data == null) {
            Logger.d(TAG, "invalid data");
            finish();
            return;
        } else if (resultCode != RESULT_OK) {
            Logger.d(TAG, "invalid result code: %d", resultCode);
            finish();
            return;
        }

        List<UriWallpaperInfo> outputUriInfos = new ArrayList<>();
        Uri srcUri = UCrop.getInput(data);

        Uri primaryUri = UCrop.getOutput(data);
        int maskColor = UCrop.getOutputMaskColor(data);
        // Derives the orientation flag from the crop aspect ratio: a ratio above 1, for example
        // 1.78, gives 1, while 1.0 or below, for example 0.56, gives 0.
        int orientation = (UCrop.getOutputCropAspectRatio(data) > 1) ? 1 : 0;
        outputUriInfos.add(new UriWallpaperInfo(srcUri, primaryUri, maskColor, orientation));

        // Present when UCrop produced a second output, as requested in the simplified layout. It
        // shares the source URI but has its own mask colour and orientation.
        Uri secondaryUri = UCrop.getOutputSecondary(data);
        if (secondaryUri != null) {
            maskColor = UCrop.getOutputMaskColorSecondary(data);
            orientation = (UCrop.getOutputCropAspectRatioSecondary(data) > 1) ? 1 : 0;
            outputUriInfos.add(new UriWallpaperInfo(srcUri, secondaryUri, maskColor, orientation));
        }

        // Screen index 1 is passed to every info's load and save calls.
        SaveUriWallpapers task = new SaveUriWallpapers(this, outputUriInfos, 1);
        task.execute();
    }

    private void launchUcrop(Intent intent) {
        File file0, file1 = null;
        try {
            File fileDir = getFilesDir();
            // Temp files get the crop_ prefix and the default .tmp suffix in private storage.
            // Failing to create either one stops the activity before UCrop starts.
            file0 = File.createTempFile("crop_", null, fileDir);
            if (StyleManager.isSimplifiedLayout()) {
                file1 = File.createTempFile("crop_", null, fileDir);
                Logger.d(TAG, file1.getPath());
            }
        } catch (IOException e) {
            Logger.e(TAG, "failed to create temp crop file(s)");
            finish();
            return;
        }

        UCrop uCrop;
        // Two destination URIs in the simplified layout, one otherwise. file1 is non-null only in
        // the matching branch above, so both isSimplifiedLayout checks must agree.
        if (StyleManager.isSimplifiedLayout()) {
            uCrop = UCrop.of(intent.getData(), Uri.fromFile(file0), Uri.fromFile(file1));
        } else {
            uCrop = UCrop.of(intent.getData(), Uri.fromFile(file0));
        }

        Context context = getApplicationContext();
        BlurWallpaperSettings settings = PreferencesHelper.getBlurWallpaperSettings(context);
        int orientation = settings.orientation;
        // A stored orientation of 0 selects the portrait ratio; any other value selects the
        // landscape ratio.
        if (orientation == 0) {
            uCrop.withAspectRatio(CropImageView.PORTRAIT_IMAGE_ASPECT_RATIO, 1);
        } else {
            uCrop.withAspectRatio(CropImageView.LANDSCAPE_IMAGE_ASPECT_RATIO, 1);
        }

        int previewWidth = getResources().getDimensionPixelSize(R.dimen.cropper_preview_item_width);
        float previewAspectRatio = Utilities.getScreenAspectRatio(context, true);
        // The preview height follows the screen aspect ratio; for example, a width of 300 px and a
        // ratio of 0.5 give 600 px, and the cast drops any fraction.
        int previewHeight = (int) (previewWidth / previewAspectRatio);

        int cropCoverResId = getCropCoverResId();
        final Bitmap raw = BitmapFactory.decodeResource(getResources(), cropCoverResId);
        Bitmap cropCoverImage = Bitmap.createScaledBitmap(raw, previewWidth, previewHeight, false);
        // release the raw bitmap
        if (cropCoverImage != raw) {
            // createScaledBitmap can return the same instance when no scaling is needed, and
            // recycling it then would destroy the cover image.
            raw.recycle();
        }

        final UCrop.Options options = new UCrop.Options();
        options.setShowCropGrid(false);
        // The colour mask over the crop area is shown only in the simplified layout.
        options.setShowCropCoverColorMask(StyleManager.isSimplifiedLayout());
        options.setCropCoverImage(cropCoverImage);
        uCrop.withOptions(options);
        // Request code 15; onActivityResult accepts any code.
        uCrop.start(this, 15);
    }

    private int getCropCoverResId() {
        int resId;
        // Device tag 17801 selects its own cover drawable; every other tag uses the default one.
        switch (Utilities.getDeviceTag()) {
            case "17801":
                resId = R.drawable.crop_cover_simplified_17801;
                break;
            default:
                resId = R.drawable.crop_cover_simplified;
                break;

        }

        return resId;
    }

    /**
     * Writes the cropped outputs off the main thread while a non-cancellable progress dialog is
     * showing. It closes the activity once the dialog is dismissed or the task is cancelled.
     */
    private class SaveUriWallpapers extends AsyncTask<Void, Void, Boolean> {
        /**
         * A weak reference, so each step can detect a context that has gone away as null.
         */
        private WeakReference<Context> mContextRef;
        private List<UriWallpaperInfo> mUriWallpaperInfos;
        private int mScreen;
        private ProgressDialog mLoadingProgressDialog;

        SaveUriWallpapers(Context context, List<UriWallpaperInfo> infos, int currentItem) {
            // A null or empty list cancels the task before execute, and onCancelled then finishes
            // the activity.
            if (infos == null || infos.isEmpty()) {
                Logger.e(TAG, "invalid uri wallpaper infos");
                cancel(true);
            }
            mContextRef = new WeakReference<>(context);
            mUriWallpaperInfos = infos;
            mScreen = currentItem;
        }

        @Override
        protected void onPreExecute() {
            // Dismisses any dialog that is still showing before creating a new one.
            if (mLoadingProgressDialog != null && mLoadingProgressDialog.isShowing()) {
                mLoadingProgressDialog.dismiss();
            }
            Context context = mContextRef.get();
            if (context == null) {
                Logger.d(TAG, "invalid context");
                cancel(true);
                return;
            }
            mLoadingProgressDialog = new ProgressDialog(context);
            mLoadingProgressDialog.setMessage(context.getString(R.string.saving_wallpaper));
            mLoadingProgressDialog.setIndeterminate(false);
            mLoadingProgressDialog.setCancelable(false);
            mLoadingProgressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Context context = mContextRef.get();
            if (context == null) {
                Logger.e(TAG, "invalid context");
                return false;
            }

            // Index 0 is the primary output; its mask colour and orientation drive the stored
            // settings and the wallpaper colour.
            UriWallpaperInfo primaryWallpaperInfo = mUriWallpaperInfos.get(0);
            BlurWallpaperSettings settings = PreferencesHelper.getBlurWallpaperSettings(context);
            // Settings are stored with notify turned off, and the image cache is cleared, before
            // any output is saved.
            settings.notify = false;
            if (StyleManager.isSimplifiedLayout()) {
                settings.maskColor = primaryWallpaperInfo.getMaskColor();
                settings.orientation = primaryWallpaperInfo.getOrientation();
            }
            Logger.d(TAG, "settings=%s", settings);
            PreferencesHelper.setBlurWallpaperSettings(context, settings);
            WallpaperImageCache.clear();

            // Read after the simplified-layout update, so in that layout the orientation comes
            // from the primary crop rather than the previously stored value.
            int orientation = settings.orientation;
            // A single timestamp id is shared by every output, so the primary and secondary
            // outputs are tied to the same save.
            String id = String.valueOf(System.currentTimeMillis());
            for (UriWallpaperInfo info : mUriWallpaperInfos) {
                info.updateMetaData(id);
                // Each info is loaded, prepared for the chosen orientation and then saved, in that
                // order.
                info.loadImage(context, mScreen);
                info.onBeforeSave(orientation);
                info.onSave(context, mScreen);
            }

            // The stored colour combines the primary mask colour with the blur flag from the
            // settings just written.
            WallpaperColor wallpaperColor = new WallpaperColor(0, primaryWallpaperInfo.getMaskColor(), settings.blurEnabled);
            PreferencesHelper.setWallpaperColor(context, wallpaperColor);

            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // dismiss loading view
            if (null != mLoadingProgressDialog) {
                // finish() waits for the dismiss listener, so the activity closes only after the
                // dialog is gone.
                mLoadingProgressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
                mLoadingProgressDialog.dismiss();
                mLoadingProgressDialog = null;
            }
        }

        @Override
        protected void onCancelled(Boolean aBoolean) {
            // Cancellation, such as a missing context in onPreExecute or an empty info list, still
            // closes the activity.
            finish();
        }
    }

}
