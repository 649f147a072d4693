package com.zalbevo.video;

/**
 * The listener in place until the app sets its own: it only logs.
 */
class InterstitialListenerImpl implements InterstitialAdListener {
    private final InterstitialAd ad;

    InterstitialListenerImpl(InterstitialAd ad) {
        this.ad = ad;
    }

    @Override
    public void onAdFailed(String reason) {
        Log2.log("InterstitialAd " + ad.placementId + " onAdFailed: " + reason);
    }

    @Override
    public void onAdPresent() {
        Log2.log("InterstitialAd " + ad.placementId + " onAdPresent");
    }
}
