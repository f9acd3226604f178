/*
 * Gates all billing logging: every method ends in d, w or e, which write to android.util.Log only
 * while the static useLog is true, so by default nothing is written. The api helpers use the
 * PlayBillingProvider tag and add "called", "returned" or "callback" to the api name.
 */
package com.zalvovan.googleplay.internal;

/**
 * The billing provider's log: it writes only while useLog is on.
 */
public final class Log {
    private static final String TAG = "PlayBillingProvider";

    public static boolean useLog = false;

    private Log() {
    }

    public static void apiCalled(String api) {
        d(TAG, api + " called");
    }

    public static void apiCalled(String api, String params) {
        d(TAG, api + " called: " + params);
    }

    public static void apiReturn(String api) {
        d(TAG, api + " returned");
    }

    public static void apiCallback(String api, String response) {
        d(TAG, api + " callback: " + response);
    }

    public static void d(String tag, String message) {
        if (useLog)
            android.util.Log.d(tag, message);
    }

    public static void w(String tag, String message) {
        if (useLog)
            android.util.Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        if (useLog)
            android.util.Log.e(tag, message);
    }
}
