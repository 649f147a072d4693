package com.talvetro.ad.video.housead.listener;

/**
 * The landing page's requests, delivered on the main thread.
 */
public interface HouseAdWebViewJavaScriptListener {
    void onVideoReplay();

    void onDownloadClick();

    void onAdClose();
}
