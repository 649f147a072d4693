// Stand-in for the Uniplay ad SDK's video ad listener.
package com.uniplay.adsdk;

public interface VideoAdListener {
    void onVideoAdReady();

    void onVideoAdFailed(String message);

    void onVideoAdStart();

    void onVideoAdProgress(int currentPos, int duration);

    void onVideoAdComplete();

    void onVideoAdClose();
}
