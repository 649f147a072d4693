/*
 * Callbacks the app gets when an interstitial ad fails or is shown.
 */
package com.zalbevo.video;

public interface InterstitialAdListener {
    void onAdFailed(String reason);

    void onAdPresent();
}
