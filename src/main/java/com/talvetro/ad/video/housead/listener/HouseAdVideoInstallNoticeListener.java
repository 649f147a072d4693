package com.talvetro.ad.video.housead.listener;

public interface HouseAdVideoInstallNoticeListener {
    /**
     * The reply body of the install-notice config request; empty when the request failed.
     */
    void onInstallNoticeRequestFinished(String response);
}
