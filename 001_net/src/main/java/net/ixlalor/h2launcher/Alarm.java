package net.ixlalor.h2launcher;

import android.os.Handler;
import android.os.SystemClock;

/**
 * A resettable one-shot timer on the main looper: {@link #setAlarm} (re)arms it, and when the time
 * elapses the {@link OnAlarmListener} is told once.
 */
public class Alarm implements Runnable {
    // When the alarm should go off, in uptime millis.
    private long mAlarmTriggerTime;

    // Whether a run of this object is posted on the handler.
    private boolean mWaitingForCallback;

    private final Handler mHandler;
    private OnAlarmListener mAlarmListener;
    private boolean mAlarmPending = false;

    public Alarm() {
        mHandler = new Handler();
    }

    public void setOnAlarmListener(OnAlarmListener alarmListener) {
        mAlarmListener = alarmListener;
    }

    /**
     * Arms the alarm to go off after the given delay. A pending alarm is moved, not doubled.
     */
    public void setAlarm(long millisecondsInFuture) {
        long currentTime = SystemClock.uptimeMillis();
        mAlarmPending = true;
        long oldTriggerTime = mAlarmTriggerTime;
        mAlarmTriggerTime = currentTime + millisecondsInFuture;

        // A posted run that would fire later than the new time is dropped and posted again.
        if (mWaitingForCallback && oldTriggerTime > mAlarmTriggerTime) {
            mHandler.removeCallbacks(this);
            mWaitingForCallback = false;
        }
        if (!mWaitingForCallback) {
            mHandler.postDelayed(this, mAlarmTriggerTime - currentTime);
            mWaitingForCallback = true;
        }
    }

    public void cancelAlarm() {
        mAlarmPending = false;
        mHandler.removeCallbacks(this);
        mWaitingForCallback = false;
    }

    @Override
    public void run() {
        mWaitingForCallback = false;
        if (!mAlarmPending) {
            return;
        }
        long currentTime = SystemClock.uptimeMillis();
        if (mAlarmTriggerTime > currentTime) {
            // The alarm was moved later while this run was posted: wait the rest.
            mHandler.postDelayed(this, Math.max(0, mAlarmTriggerTime - currentTime));
            mWaitingForCallback = true;
        } else {
            mAlarmPending = false;
            if (mAlarmListener != null) {
                mAlarmListener.onAlarm(this);
            }
        }
    }

    public boolean alarmPending() {
        return mAlarmPending;
    }
}
