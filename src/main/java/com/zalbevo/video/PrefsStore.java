/*
 * Keeps the interstitial settings as strings in one private preferences file and tells whether a
 * downloaded video exists.
 */
package com.zalbevo.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.File;

class PrefsStore {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("zalbevo_interstitial", Context.MODE_PRIVATE);
    }

    static String getString(Context context, String key) {
        return getString(context, key, "");
    }

    static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }

    static void putString(Context context, String key, String value) {
        // apply writes to disk asynchronously, but a later read in the same process sees the new
        // value at once.
        prefs(context).edit().putString(key, value).apply();
    }

    static boolean isDownloaded(String path) {
        // Only a regular file counts, so an empty path or a folder gives false.
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }
}
