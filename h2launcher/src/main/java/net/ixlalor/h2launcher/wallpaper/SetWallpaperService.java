/*
 * Base for wallpaper jobs that do their work synchronously inside onStartJob, guarded by a
 * process-wide named mutex so only one such job sets the wallpaper at a time.
 */
package net.ixlalor.h2launcher.wallpaper;

import android.app.job.JobParameters;
import android.app.job.JobService;

import net.ixlalor.h2launcher.util.Logger;

public abstract class SetWallpaperService extends JobService {
    private String mName;
    private JobParameters mJobParameters;

    public SetWallpaperService(String name) {
        mName = name;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger.d(mName, "onStartJob#");
        mJobParameters = params;
        // If another job holds the mutex, this run is skipped rather than queued.
        if (SetWallpaperServiceMutex.getInstance().acquire(mName)) {
            try {
                onSetWallpaper();
            } finally {
                SetWallpaperServiceMutex.getInstance().release(mName);
            }
        } else {
            Logger.i(mName, "failed to acquire right for execution, skip execution", mName);
        }
        // Returning false tells JobScheduler the work is finished; the finally block has already
        // released the mutex.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.d(mName, "onStopJob#");
        SetWallpaperServiceMutex.getInstance().release(mName);
        return false;
    }

    protected JobParameters getJobParameters() {
        return mJobParameters;
    }

    protected abstract void onSetWallpaper();
}
