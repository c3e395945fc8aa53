package net.ixlalor.h2launcher.dynamicui;

import android.app.WallpaperManager;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.graphics.Palette;

import java.util.List;

import net.ixlalor.h2launcher.util.Logger;
import net.ixlalor.h2launcher.util.TaskWorker;
import net.ixlalor.h2launcher.util.WallpaperUtils;

/**
 * Job (id 4 in JobBuilderWrapper) that extracts the colours of the current wallpaper, most common
 * first, off the main thread.
 */
public class ColorExtractionService extends JobService {
    private static final String TAG = ColorExtractionService.class.getSimpleName();

    @Override
    public boolean onStartJob(final JobParameters params) {
        TaskWorker.get().post(new Runnable() {
            @Override
            public void run() {
                Drawable drawable = WallpaperManager.getInstance(getApplicationContext()).peekDrawable();
                Bitmap wallpaper = drawable instanceof BitmapDrawable
                        ? ((BitmapDrawable) drawable).getBitmap() : null;
                List<Palette.Swatch> swatches = WallpaperUtils.loadWallpaperSwatches(wallpaper);
                Logger.d(TAG, "wallpaper colours: %s", swatches);
                jobFinished(params, false);
            }
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
