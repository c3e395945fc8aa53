/*
 * Starts the set-wallpaper activities directly with an ACTION_ATTACH_DATA intent for a JPEG
 * written by the test, then follows each activity until it finishes. The home path replays the
 * crop request into the in-app cropper and hands its result back. It then checks that
 * BlurWallpaper is the wallpaper component, that its image file exists, that the stored tile type
 * is FILE, and that a colour is stored. The lock path answers the system crop action by writing a
 * smaller image to the requested output, then checks the lock bitmap's width and that the
 * temporary copy is removed. Both tests reuse the overlay test's image writer and idle loop.
 */
package net.ixlalor.h2launcher.customizations.wallpaper;

import static net.ixlalor.h2launcher.customizations.wallpaper.WallpapersOverlayTest.idle;
import static net.ixlalor.h2launcher.customizations.wallpaper.WallpapersOverlayTest.writeImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;

import com.ixlalor.sdk.wrapper.android.app.OpWallpaperManager;

import net.ixlalor.h2launcher.R;
import net.ixlalor.h2launcher.config.PreferencesHelper;
import net.ixlalor.h2launcher.crop.UCropActivity;
import net.ixlalor.h2launcher.customizations.wallpaper.tileInfo.WallpaperTileInfo;
import net.ixlalor.h2launcher.wallpaper.BlurWallpaper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Another app shares an image "as wallpaper" (ATTACH_DATA), and Android starts these activities. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetWallpaperActivitiesTest {

    /** Starts the activity as Android does when another app shares the image "as wallpaper". */
    private static <T extends Activity> T shareImageTo(Class<T> activity, File image) {
        Intent attach = new Intent(Intent.ACTION_ATTACH_DATA)
                .setDataAndType(Uri.fromFile(image), "image/*")
                .setComponent(new ComponentName(RuntimeEnvironment.getApplication(), activity));
        // setup() drives the activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(activity, attach).setup().get();
    }

    /** Lets the activity's background work run until it finishes, for ten rounds at most. */
    private static void idleUntilFinishing(Activity activity) throws Exception {
        // At most ten idle() calls of twenty 20 ms rounds each, so up to 4 s of main-looper time.
        // The callers then assert isFinishing, so a run that uses up all rounds fails there.
        for (int i = 0; i < 10 && !activity.isFinishing(); i++) {
            idle();
        }
    }

    @Test
    public void sharedImageIsCroppedAndBecomesTheHomeWallpaper() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The home path is granted the wallpaper component permission, while the lock test grants
        // external storage writing instead.
        shadowOf(app).grantPermissions(Manifest.permission.SET_WALLPAPER_COMPONENT);
        File photo = writeImage(new File(app.getCacheDir(), "shared.jpg"), 1000, 700);
        SetWallpaperActivity activity = shareImageTo(SetWallpaperActivity.class, photo);

        // The crop request is the next activity started for a result; a real cropper is built from
        // that same intent.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent)
                .setup().get();
        idle();
        cropper.findViewById(R.id.crop_done).performClick();
        idle();
        // The cropper's own result code and intent are handed back as Android would deliver them.
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(),
                shadowOf(cropper).getResultIntent());
        idleUntilFinishing(activity);

        assertTrue(activity.isFinishing());
        assertEquals(new ComponentName(app, BlurWallpaper.class),
                WallpaperManager.getInstance(app).getWallpaperInfo().getComponent());
        // The home wallpaper's image is written to files/wallpaper, so a non-empty file shows it
        // was saved.
        assertTrue(new File(app.getFilesDir(), "wallpaper").length() > 0);
        assertEquals(WallpaperTileInfo.Type.FILE, PreferencesHelper.getWallpaperTile(app).getType());
        assertNotNull(PreferencesHelper.getWallpaperColor(app));
    }

    @Test
    public void sharedImageBecomesTheLockWallpaper() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = writeImage(new File(app.getCacheDir(), "lock.jpg"), 500, 900);
        SetLockscreenWallpaperActivity activity =
                shareImageTo(SetLockscreenWallpaperActivity.class, photo);
        idle();

        // The system crop app writes its result over the file it was handed, and returns.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // The lock path asks for the system crop action rather than the in-app cropper.
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // A 320 by 470 JPEG is written to the output URI the request carries, so any width checked
        // later can only come from this file.
        Uri output = crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // An empty result intent is enough, since the crop result is read from the output file.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
        idleUntilFinishing(activity);

        assertTrue(activity.isFinishing());
        Bitmap lock = OpWallpaperManager.getKeyguardBitmap(WallpaperManager.getInstance(app));
        // 320 matches the written crop, not the 500-wide shared image, so the lock bitmap came
        // from the cropped file.
        assertEquals(320, lock.getWidth());
        // The temporary copy under files/temp must be gone once the activity has finished.
        assertFalse(new File(new File(app.getFilesDir(), "temp"), "temp_wp.jpg").exists());
    }
}
