/*
 * From CacheManager.startDownload, success and failure arrive on the main thread.
 */
package com.talvetro.ad.video.housead.listener;

public interface HouseAdDownloadListener {
    void onDownloadStart();

    void onDownloadSuccess();

    void onDownloadFailed();
}
