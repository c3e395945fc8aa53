/*
 * Takes an image sent with ATTACH_DATA and sets it as the lockscreen wallpaper through a chain of
 * background tasks. SaveFileTask copies the source image into one fixed private temp file, decoded
 * to screen size, rotated from EXIF and re-encoded as JPEG. It then hands that file's content URI
 * to an external crop activity. When the crop returns, TempFileLoader decodes the cropped file,
 * and WallpaperLoader streams it to OpWallpaperManager.setKeyguardStream before the activity
 * finishes. mTempUri links these steps: the save task sets it, it survives recreation, the crop
 * result can replace it, and it gates deleteTempFile.
 */
package net.ixlalor.h2launcher.customizations.wallpaper;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.util.Pair;
import android.widget.Toast;

import com.ixlalor.sdk.wrapper.android.app.OpWallpaperManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.Utilities;
import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.PermissionUtils;
import net.ixlalor.h2launcher.util.TaskWorker;
import net.ixlalor.h2launcher.util.WallpaperUtils;

public class SetLockscreenWallpaperActivity extends Activity {
    private static final String TAG = SetLockscreenWallpaperActivity.class.getSimpleName();
    /**
     * Request code for the crop intent; onActivityResult treats any other code as a failure.
     */
    private static final int REQUEST_CROP_WALLPAPER = 0;
    /**
     * getUriForFile in getTempFile throws IllegalArgumentException unless a FileProvider is
     * registered under this authority with paths that cover files/temp.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "net.ixlalor.fileprovider";
    private static final String STATE_IMAGE_URI = "imageUri";
    /**
     * Directory and name of the single temp file under getFilesDir(). Every run reuses and
     * overwrites the same path, and deleteTempFile rebuilds the path from these constants rather
     * than from mTempUri.
     */
    private static final String TEMP_WALLPAPER_DIR = "temp";
    private static final String TEMP_WALLPAPER_FILE = "temp_wp.jpg";

    /**
     * Content URI of the temp image. It stays null until SaveFileTask runs or saved state is
     * restored, and deleteTempFile does nothing while it is null.
     */
    private Uri mTempUri;
    /**
     * Kept so onDestroy can cancel a save that is still running.
     */
    private AsyncTask mSaveFileTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only ATTACH_DATA intents carry an image to use; anything else closes at once.
        if (!Intent.ACTION_ATTACH_DATA.equals(getIntent().getAction())) {
            finish();
        } else if (savedInstanceState != null) {
            String imageUri = savedInstanceState.getString(STATE_IMAGE_URI);
            if (imageUri != null) {
                mTempUri = Uri.parse(imageUri);
            }
        } else if (!PermissionUtils.hasGrantedPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionUtils.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 202);
        } else {
            decodeAndSaveFile();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Persisted so that deleteTempFile and onActivityResult still have the URI if the activity
        // is killed and recreated during cropping.
        if (mTempUri != null) {
            outState.putString(STATE_IMAGE_URI, mTempUri.toString());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled crop or an unknown request code discards the temp file and ends the flow.
        if (requestCode != REQUEST_CROP_WALLPAPER || resultCode != RESULT_OK) {
            deleteTempFile();
            finish();
            return;
        }

        // Uses the URI the crop app returns if there is one; otherwise keeps the temp URI the crop
        // app was told to write through EXTRA_OUTPUT.
        if (data != null && data.getData() != null) mTempUri = data.getData();
        Logger.d(TAG, "[onActivityResult] mTempUri=%s", mTempUri == null ? "null" : mTempUri);
        if (mTempUri == null) {
            Logger.w(TAG, "cropped wallpaper does not exist");
            String msg = getString(R.string.cannot_load_photo);
            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
            deleteTempFile();
            finish();
        } else {
            // Decoding and applying continue off the main thread, first in TempFileLoader and then
            // in WallpaperLoader.
            new TempFileLoader().execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 202: {
                // Finds the storage permission by name instead of assuming index 0. A grant starts
                // the save and a denial finishes the activity; other request codes are ignored.
                for (int i = 0; i < permissions.length; ++i) {
                    if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            decodeAndSaveFile();
                        } else {
                            finish();
                        }
                    }
                }
            }
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a save that is still running, so its onPostExecute does not start the crop after
        // destruction, then removes the temp file.
        if (Utilities.isTaskUnfinished(mSaveFileTask)) {
            mSaveFileTask.cancel(true);
        }
        deleteTempFile();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void decodeAndSaveFile() {
        Uri fileUri = getIntent().getData();
        mSaveFileTask = new SaveFileTask(fileUri).execute();
    }

    /**
     * Creates the temp directory and file if they are missing, logging rather than aborting when
     * creation fails. It returns a FileProvider content URI so the external crop app can be
     * granted access to a file in private storage.
     */
    private Uri getTempFile() {
        File tempWallpaperDir = new File(getFilesDir(), TEMP_WALLPAPER_DIR);
        if (!tempWallpaperDir.exists()) {
            if (tempWallpaperDir.mkdirs()) {
                Logger.d(TAG, "created temp wallpaper file dir successfully");
            }
        }
        File tempFile = new File(tempWallpaperDir, TEMP_WALLPAPER_FILE);
        if (!tempFile.exists()) {
            try {
                tempFile.createNewFile();
            } catch (IOException e) {
                Logger.w(TAG, "failed to create temp file: %s, error: %s", tempFile.getPath(), e.getMessage());
            }
        }

        Uri contentUri = FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, tempFile);
        Logger.d(TAG, "contentUri=%s", contentUri == null ? "null" : contentUri);
        return contentUri;
    }

    /**
     * Deletes the fixed temp path only when mTempUri is set; the URI itself appears only in the
     * log message.
     */
    private void deleteTempFile() {
        if (mTempUri != null) {
            File tempFile = new File(new File(getFilesDir(), TEMP_WALLPAPER_DIR), TEMP_WALLPAPER_FILE);
            if (tempFile.exists()) {
                if (!tempFile.delete()) {
                    Logger.d(TAG, "failed to delete temp file");
                } else {
                    Logger.d(TAG, "temp file[%s] deleted", mTempUri.getPath());
                }
            }
        }
    }

    /**
     * Applies the final image as the lockscreen wallpaper. With a bitmap, it re-encodes the bitmap
     * as JPEG at quality 100 into memory and streams those bytes. With no bitmap, it streams the
     * file at mTempUri directly.
     */
    private class WallpaperLoader extends AsyncTask<Integer, Void, Boolean> {

        Bitmap mBitmap;

        public void setBitmap(Bitmap bitmap) {
            mBitmap = bitmap;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            Boolean success = true;
            try {
                try {
                    WallpaperManager wm = WallpaperManager.getInstance(getApplicationContext());
                    InputStream in;
                    if (mBitmap != null) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        byte[] output = bos.toByteArray();
                        in = new ByteArrayInputStream(output);
                    } else {
                        in = getContentResolver().openInputStream(mTempUri);
                    }
                    try {
                        OpWallpaperManager.setKeyguardStream(wm, in);
                    } finally {
                        if (in != null) in.close();
                    }
                } catch (IOException e) {
                    Logger.e(TAG, e.getMessage(), e);
                    // Rethrown as NullPointerException so the outer handler logs it and returns
                    // false, like the other caught failures.
                    throw new NullPointerException();
                }
            } catch (OutOfMemoryError e) {
                Logger.e(TAG, e.getMessage(), e);
                success = false;
            } catch (NullPointerException e) {
                Logger.e(TAG, e.getMessage(), e);
                success = false;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs whether or not the wallpaper was applied: it removes the temp file, releases
            // the bitmap's memory and closes the activity.
            deleteTempFile();
            if (mBitmap != null) {
                mBitmap.recycle();
            }
            finish();
        }
    }

    /**
     * Decodes the cropped temp file. The constructor opens the descriptor on the main thread. If
     * that fails, mTempFile stays null and doInBackground returns null, which makes
     * WallpaperLoader read the file as a stream instead.
     */
    private class TempFileLoader extends AsyncTask<Void, Void, Bitmap> {

        private ParcelFileDescriptor mTempFile;

        TempFileLoader() {
            try {
                mTempFile = getContentResolver().openFileDescriptor(mTempUri, "rw");
            } catch (FileNotFoundException e) {
                Logger.e(TAG, "cannot find cropped wallpaper file: %s", mTempUri);
                finish();
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // the cropped file could not be opened
            if (mTempFile == null) {
                return null;
            }
            try {
                // Returns null if the file cannot be decoded; the finally block closes the
                // descriptor in every case.
                return BitmapFactory.decodeFileDescriptor(mTempFile.getFileDescriptor());
            } finally {
                try {
                    mTempFile.close();
                } catch (IOException e) {
                    Logger.w(TAG, "failed to close cropped wallpaper file: %s", e.getMessage());
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap newWallpaper) {
            // A null bitmap is passed on as is, which switches WallpaperLoader to its stream path.
            WallpaperLoader loader = new WallpaperLoader();
            loader.setBitmap(newWallpaper);
            loader.execute();
        }
    }

    /**
     * Copies the user's image into the temp file, scaled to the screen, then starts the crop on
     * that file.
     */
    private class SaveFileTask extends AsyncTask<Void, Void, Uri> {

        private final Uri mFileUri;

        SaveFileTask(Uri fileUri) {
            mFileUri = fileUri;

            // Without a source URI, the task cancels itself and the activity finishes straight
            // away.
            if (mFileUri == null) {
                Logger.e(TAG, "file uri is empty");
                cancel(true);
                finish();
            }
        }

        @Override
        protected Uri doInBackground(Void... params) {
            Uri resultUri;
            // Assigned here so that the crop step, onSaveInstanceState and deleteTempFile all use
            // the same URI.
            mTempUri = getTempFile();
            try (InputStream is = getContentResolver().openInputStream(mFileUri);
                 OutputStream os = getContentResolver().openOutputStream(mTempUri)) {
                byte[] imageBytes = WallpaperUtils.readStream(is);
                Context context = getApplicationContext();
                Point screenDimensions = Utilities.getScreenDimensions(context, true);
                int screen = 0;
                int orientation = 0;
                // The target size is the full screen, for example 1080x2400 px, used both for the
                // decode options and for the resize.
                int requestWidth = screenDimensions.x;
                int requestHeight = screenDimensions.y;

                BitmapFactory.Options options = WallpaperUtils.getBitmapOption(
                        context, new WallpaperUtils.CreateParams(imageBytes, screen, false, orientation),
                        requestWidth, requestHeight);
                Bitmap bitmap = null;
                if (imageBytes != null) {
                    bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
                }
                if (bitmap == null) {
                    throw new RuntimeException("failed to decode selected image file: " + mFileUri.getPath());
                }

                // Applies the EXIF rotation so the saved image is upright. The original is
                // recycled only when rotation returned a new bitmap, because recycling the same
                // instance would break the resize step.
                int rotation = BitmapUtils.getRotationFromExif(context, mFileUri);
                Bitmap rotatedBitmap = BitmapUtils.rotateBitmap(bitmap, rotation);

                // release original bitmap
                if (rotatedBitmap != bitmap) bitmap.recycle();

                // resize
                Pair<Float, Bitmap> result = WallpaperUtils.resizeBitmap(rotatedBitmap, requestWidth, requestHeight);
                Bitmap resizedBitmap = result.second;
                // Same rule: the input is recycled only if resizeBitmap returned a different
                // bitmap, since resizedBitmap is compressed next.
                if (resizedBitmap != rotatedBitmap) {
                    rotatedBitmap.recycle();
                }

                // Overwrites the temp file through the output stream opened on mTempUri.
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
                if (os != null) {
                    os.flush();
                }

                resultUri = mTempUri;
            } catch (Exception | OutOfMemoryError e) {
                Logger.e(TAG, "failed to save user selected image, error=%s", e.getMessage());
                TaskWorker.get().post(new Runnable() {
                    @Override
                    public void run() {
                        String msg = getString(R.string.cannot_load_photo);
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    }
                });
                deleteTempFile();
                finish();
                resultUri = null;
            }

            return resultUri;
        }

        @Override
        protected void onPostExecute(Uri result) {
            // There is nothing to crop after a failure or a cancellation.
            if (result == null || isCancelled()) {
                Logger.w(TAG, "failed to load file uri");
                return;
            }

            // Does not start the crop for an activity that is already closing.
            if (isFinishing()) {
                Logger.w(TAG, "crop cancelled since activity is finishing");
                return;
            }

            Context context = getApplicationContext();
            Point screenSize = Utilities.getScreenDimensions(context, true);
            // Asks a crop app to crop the temp file in place. The aspect ratio and output size
            // both equal the screen size, for example 1080x2400. EXTRA_OUTPUT points back at the
            // same URI, and the grant flags let the other app read and write it.
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(result, "image/*");
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", screenSize.x);
            intent.putExtra("aspectY", screenSize.y);
            intent.putExtra("outputX", screenSize.x);
            intent.putExtra("outputY", screenSize.y);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, result);
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            startActivityForResult(intent, REQUEST_CROP_WALLPAPER);
        }
    }

}
