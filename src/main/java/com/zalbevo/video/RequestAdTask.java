package com.zalbevo.video;

import android.text.TextUtils;

/**
 * Requests ads for the stored track id; without one, the list is fetched quietly.
 */
class RequestAdTask implements Runnable {
    private final InterstitialAd ad;

    RequestAdTask(InterstitialAd ad) {
        this.ad = ad;
    }

    @Override
    public void run() {
        if (TextUtils.isEmpty(ad.trackId)) {
            new FetchAdListTask(ad, false).run();
            return;
        }
        FetchAdListTask.markRequest(ad);
        ad.loadTrackedAd();
    }
}
