/*
 * Processes the reply of a tracked-ad request like an ad-list reply and reports every failure to
 * the listener.
 */
package com.zalbevo.video;

class TrackedAdCallback {
    private final InterstitialAd ad;

    TrackedAdCallback(InterstitialAd ad) {
        this.ad = ad;
    }

    void onResponse(String body) {
        FetchAdListTask.handle(ad, body, true);
    }

    void onError(String reason) {
        FetchAdListTask.fail(ad, reason, true);
    }
}
