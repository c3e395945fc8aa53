package net.ixlalor.h2launcher;

/**
 * An interface for a listener that will be called when a delayed alarm elapses.
 */
public interface OnAlarmListener {
    /**
     * Method called when an alarm has elapsed.
     */
    void onAlarm(Alarm alarm);
}
