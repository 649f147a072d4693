/*
 * Writes the SDK's errors and warnings to the Android log under one tag.
 */
package com.veltatra.client.ads;

import android.util.Log;

public class Logger {
    private static final String TAG = "AySDK";

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void w(String msg, Throwable tr) {
        Log.w(TAG, msg, tr);
    }
}
