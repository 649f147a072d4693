package com.nordezo.listener;

import android.app.Activity;

/**
 * Events of the aggregation SDK reported to the host app.
 */
public interface VideoAggregationEventListener {

    void onVideoReady();

    void onRequestSuccess();

    void onAdClose(Activity activity, String blockId, boolean reward);

    void onPlayFailed();
}
