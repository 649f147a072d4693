/*
 * Carries failure reasons from worker threads to the ad's listener on the main thread, through a
 * Handler bound to the main looper.
 */
package com.zalbevo.video;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Brings the background tasks' failures to the listener on the main thread.
 */
class InterstitialHandler extends Handler {
    private static final int MSG_FAILED = 1;
    private final InterstitialAd ad;

    InterstitialHandler(InterstitialAd ad) {
        super(Looper.getMainLooper());
        this.ad = ad;
    }

    static void fail(InterstitialAd ad, String reason) {
        // The reason travels as the message's obj and is read back in handleMessage.
        ad.handler.obtainMessage(MSG_FAILED, reason).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        // Messages with any other code are ignored.
        if (msg.what == MSG_FAILED) {
            ad.listener.onAdFailed((String) msg.obj);
        }
    }
}
