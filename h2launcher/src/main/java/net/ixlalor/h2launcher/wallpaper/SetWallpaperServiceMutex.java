/*
 * A process-wide lock that records the name of the job owning it; both methods synchronize on the
 * single instance.
 */
package net.ixlalor.h2launcher.wallpaper;

import android.text.TextUtils;

import net.ixlalor.h2launcher.util.Logger;

class SetWallpaperServiceMutex {
    private static final String TAG = SetWallpaperServiceMutex.class.getSimpleName();
    private static final boolean DEBUG = true;
    private String mName;

    private static volatile SetWallpaperServiceMutex sInstance;

    public static SetWallpaperServiceMutex getInstance() {
        if (sInstance == null) {
            synchronized (SetWallpaperServiceMutex.class) {
                if (sInstance == null) {
                    sInstance = new SetWallpaperServiceMutex();
                }
            }
        }
        return sInstance;
    }

    synchronized boolean acquire(String name) {
        if (DEBUG) {
            Logger.d(TAG, "[acquire] mName=%s, name=%s", mName, name);
        }
        // Succeeds only for a non-empty name while no holder is recorded, so the same name
        // acquiring twice also fails the second time.
        if (!TextUtils.isEmpty(name) && TextUtils.isEmpty(mName)) {
            mName = name;
            return true;
        }
        return false;
    }

    synchronized void release(String name) {
        if (DEBUG) {
            Logger.d(TAG, "[release] mName=%s, name=%s", mName, name);
        }
        // Only the holder's own name clears it, so a release under any other name, or a repeated
        // release, does nothing.
        if (!TextUtils.isEmpty(name) && name.equals(mName)) {
            mName = null;
        }
    }
}
