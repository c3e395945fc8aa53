/*
 * Builds JobInfo.Builder instances for the launcher's job services. Each builder gets a fixed job
 * id, looked up by the component's class name in a static class-to-id table. Each is also set to
 * run without waiting for a deadline and without needing a network.
 */
package net.ixlalor.h2launcher;

import android.app.job.JobInfo;
import android.app.job.JobService;
import android.content.ComponentName;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.ixlalor.h2launcher.dynamicui.ColorExtractionService;
import net.ixlalor.h2launcher.migrate.MigrateHydrogenWallpaperService;
import net.ixlalor.h2launcher.migrate.MigrateOxygenWallpaperService;
import net.ixlalor.h2launcher.wallpaper.SetupWallpaperService;

/**
 * Wrapper class to get jobService id and return jobInfo.Builder
 */
public class JobBuilderWrapper {
    /**
     * Keys are distinct JobService classes, and the ids must stay distinct as well, because jobs
     * scheduled under the same id replace one another.
     */
    private static final Map<Class<? extends JobService>, Integer> sJobServiceList
            = new HashMap<Class<? extends JobService>, Integer>();

    static {
        sJobServiceList.put(SetupWallpaperService.class, 1);
        sJobServiceList.put(MigrateHydrogenWallpaperService.class, 2);
        sJobServiceList.put(MigrateOxygenWallpaperService.class, 3);
        sJobServiceList.put(ColorExtractionService.class, 4);
    }

    /**
     * Compares only the component's class name, not its package; a component missing from the
     * table gets id 0.
     */
    private static int getJobId(ComponentName componentName) {
        int id = 0;

        Iterator<Class<? extends JobService>> it = sJobServiceList.keySet().iterator();
        while (it.hasNext()) {
            Class<? extends JobService> clazz = it.next();
            if (TextUtils.equals(clazz.getName(), componentName.getClassName())) {
                id = sJobServiceList.get(clazz);
                break;
            }
        }
        return id;
    }

    public static JobInfo.Builder create(ComponentName componentName) {
        int jobId = getJobId(componentName);
        return new JobInfo.Builder(jobId, componentName)
                .setOverrideDeadline(0 /*ms*/)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
    }
}
