package com.veltatra.client.ads;

/**
 * Ad events, called through AdEventListenterBridgeMap by function ids 1 to 9 in this order.
 */
public interface AdEventListener {
    void onAdExist(boolean adExist, long requestTime);

    void onVideoCached(boolean cachedStatus);

    void onVideoStart();

    void onVideoCompletion(boolean isCompletion);

    void onVideoClose(int progress);

    void onVideoError(String errorVal);

    void onLandingPageClose(boolean isDownload);

    void onDownloadStart();

    void onNetRequestError(String errorVal);
}
