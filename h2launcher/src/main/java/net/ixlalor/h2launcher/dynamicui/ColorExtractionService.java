package net.ixlalor.h2launcher.dynamicui;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Job id 4 in JobBuilderWrapper. Nothing schedules it and nothing reads a result of it, so it has
 * no work: a started job ends at once.
 */
public class ColorExtractionService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
