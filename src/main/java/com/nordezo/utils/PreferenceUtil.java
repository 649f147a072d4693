/*
 * Wraps one private SharedPreferences file behind a lazily created singleton; the name passed on
 * the first getInstance call wins, later names are ignored, and the application context is kept,
 * not the caller's.
 */
package com.nordezo.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's SharedPreferences file, opened once under the name given first.
 */
public class PreferenceUtil {

    private static PreferenceUtil sInstance;
    private final SharedPreferences mPreferences;

    private PreferenceUtil(Context context, String name) {
        mPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static synchronized PreferenceUtil getInstance(Context context, String name) {
        if (sInstance == null) {
            sInstance = new PreferenceUtil(context.getApplicationContext(), name);
        }
        return sInstance;
    }
}
