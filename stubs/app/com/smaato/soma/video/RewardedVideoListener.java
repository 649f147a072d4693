// Stand-in for the Smaato SOMA SDK's rewarded video listener.
package com.smaato.soma.video;

public interface RewardedVideoListener {
    void onReadyToShow();

    void onFailedToLoadAd();

    void onWillShow();

    void onRewardedVideoStarted();

    void onFirstQuartileCompleted();

    void onSecondQuartileCompleted();

    void onThirdQuartileCompleted();

    void onRewardedVideoCompleted();

    void onWillClose();
}
