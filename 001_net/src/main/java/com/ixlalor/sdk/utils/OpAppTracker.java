package com.ixlalor.sdk.utils;

import android.content.Context;

import java.util.Map;

/**
 * Both the constructor and onEvent always throw RuntimeException, so no instance can ever record
 * events.
 */
public class OpAppTracker {
    public static final String DATA_MESSAGE = "message";
    public static final int RESULT_FAIL = -1;
    public static final int RESULT_SUCCESS = 0;

    public OpAppTracker(Context context) {
        throw new RuntimeException("stub");
    }

    public int onEvent(String eventName, Map<String, String> eventMap) {
        throw new RuntimeException("stub");
    }

    static class MyLog {}
}
