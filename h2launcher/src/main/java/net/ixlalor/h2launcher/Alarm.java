package net.ixlalor.h2launcher;

/** Only named as the parameter type of {@link OnAlarmListener#onAlarm}; nothing arms one. */
public class Alarm {
}
