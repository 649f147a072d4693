package com.nordezo.utils;

import android.content.Context;

/**
 * The SDK's preferences holder, made once; nothing reads it yet.
 */
public class PreferenceUtil {

    private static PreferenceUtil sInstance;

    public static synchronized PreferenceUtil getInstance(Context context, String name) {
        if (sInstance == null) {
            sInstance = new PreferenceUtil();
        }
        return sInstance;
    }
}
