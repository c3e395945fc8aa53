/*
 * A Runnable whose run does nothing; it only records its creation time from
 * SystemClock.elapsedRealtime, the monotonic clock since boot.
 */
package net.ixlalor.h2launcher.dynamicicon;

import android.os.SystemClock;

public class UpdateRunnable implements Runnable {

    public final long createTime;

    public UpdateRunnable() {
        createTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void run() {
        // do nothing
    }

}
