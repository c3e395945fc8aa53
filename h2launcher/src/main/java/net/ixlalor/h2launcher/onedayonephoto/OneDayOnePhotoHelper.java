package net.ixlalor.h2launcher.onedayonephoto;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import net.ixlalor.h2launcher.util.Logger;

/**
 * The one-day-one-photo app offers a new photo every day and sets it as the wallpaper itself.
 * Its picker is reached through {@link #ACTION_PICK_WALLPAPER}; the extra tells it which screen
 * (0 lock, 1 home) the photo is for.
 */
public class OneDayOnePhotoHelper {
    private static final String TAG = OneDayOnePhotoHelper.class.getSimpleName();

    private static final String PACKAGE_NAME = "com.ixlalor.onedayonephoto";
    private static final String ACTION_PICK_WALLPAPER = PACKAGE_NAME + ".action.PICK_WALLPAPER";
    private static final String EXTRA_SCREEN = "screen";

    private static Intent getPickerIntent() {
        return new Intent(ACTION_PICK_WALLPAPER).setPackage(PACKAGE_NAME);
    }

    public static boolean oneDayOnePhotoAppExists(Context context) {
        return getPickerIntent().resolveActivity(context.getPackageManager()) != null;
    }

    public static void startOneDayOnePhotoPicker(Context context, int screen) {
        Intent intent = getPickerIntent().putExtra(EXTRA_SCREEN, screen);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.w(TAG, "one-day-one-photo picker not found");
        }
    }
}
