package com.talvetro.ad.video.housead.listener;

import android.app.Activity;

/**
 * What the house-ad SDK reports to the app. onAdFailed codes: 101 config request failed,
 * 103 no activity, 104 download failed, 105 no network, 106 nothing cached, 108 no block id,
 * 109 no appkey, 110 external storage not writable.
 */
public interface HouseAdListener {
    void onAdLoaded(Activity activity, String blockId);

    void onAdFailed(Activity activity, String blockId, int errorCode);

    void onAdShow(Activity activity, String blockId);

    void onAdClick(Activity activity, String blockId);

    void onAdReward(Activity activity, String blockId);

    void onAdClose(Activity activity, String blockId);

    void onPlayFailed(Activity activity, String blockId);
}
