package com.ixlalor.sdk.utils;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the maker's analytics tracker (a service that is not rebuilt here): it keeps no
 * data, and onEvent answers RESULT_SUCCESS.
 */
public class OpAppTracker {
    public static final String DATA_MESSAGE = "message";
    public static final int RESULT_FAIL = -1;
    public static final int RESULT_SUCCESS = 0;

    public OpAppTracker(Context context) {
    }

    public int onEvent(String eventName, Map<String, String> eventMap) {
        return RESULT_SUCCESS;
    }

    static class MyLog {}
}
