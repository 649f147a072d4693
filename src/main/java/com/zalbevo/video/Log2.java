/*
 * Writes debug messages to the Android log only while InterstitialAd.debug is set.
 */
package com.zalbevo.video;

import android.util.Log;

class Log2 {
    static void log(String msg) {
        if (InterstitialAd.debug) {
            Log.d("InterstitialAd", msg);
        }
    }
}
