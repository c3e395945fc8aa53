/*
 * Stand-in for the maker's OpWallpaperManager (its SDK can't be had): the lock-screen
 * wallpaper calls hand on to the platform WallpaperManager's lock wallpaper.
 */
package com.ixlalor.sdk.wrapper.android.app;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

public class OpWallpaperManager {

    public static void setKeyguardStream(WallpaperManager wallpaperManager, InputStream stream)
            throws IOException {
        wallpaperManager.setStream(stream, null, true, WallpaperManager.FLAG_LOCK);
    }

    /** The lock-screen wallpaper, or null when none is set apart from the home one. */
    public static Bitmap getKeyguardBitmap(WallpaperManager wallpaperManager) {
        ParcelFileDescriptor fd = wallpaperManager.getWallpaperFile(WallpaperManager.FLAG_LOCK);
        if (fd == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor());
        } finally {
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }
}
