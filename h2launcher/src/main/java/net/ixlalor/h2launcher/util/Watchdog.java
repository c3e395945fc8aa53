/*
 * Logs a debug message when traced work runs past a threshold, 3000 ms by default. startTracing
 * posts a WatchdogTask to a shared watchdog thread, which then posts the log event delayed by the
 * threshold. endTracing marks the task cancelled and removes both the task and the delayed event,
 * so the log appears only when the end call comes too late. Each start must be ended before the
 * next one, since only the latest task is kept.
 */
package net.ixlalor.h2launcher.util;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.TimerTask;

public class Watchdog {
    public static final boolean DEBUG = true;
    public static final int CALL_STACK_LEVEL = 10;

    private static final int THRESHOLD = 3000;
    private static final String TAG = Watchdog.class.getSimpleName();

    private static Handler sWatchdog;

    static {
        HandlerThread watchdogThread = new HandlerThread("watchdog-thread");
        watchdogThread.start();
        sWatchdog = new Handler(watchdogThread.getLooper());
    }

    private int mThreshold;
    private String mCaller;

    private WatchdogTask mTask;

    public Watchdog() {
        this(THRESHOLD);
    }

    public Watchdog(int threshold) {
        mThreshold = threshold;
    }

    public void startTracing(String caller) {
        mCaller = caller;
        mTask = new WatchdogTask();
        sWatchdog.post(mTask);
    }

    public void endTracing() {
        // Calling this before any startTracing throws NullPointerException, because mTask is still
        // null.
        mTask.remove();
        sWatchdog.removeCallbacks(mTask);
    }

    private class WatchdogTask extends TimerTask {
        Runnable event = new Runnable() {
            @Override
            public void run() {
                Logger.d(TAG, "oh!! the task executes more than %dms, caller:\n%s", mThreshold, mCaller);
            }
        };

        private boolean mCancelled;

        @Override
        public synchronized void run() {
            if (!mCancelled)
                sWatchdog.postDelayed(event, mThreshold);
        }

        private synchronized void remove() {
            mCancelled = true;
            if (null != event)
                sWatchdog.removeCallbacks(event);
        }
    }
}
