package com.nordezo.platform;

import android.app.Activity;

import com.nordezo.listener.VideoEventListener;

/**
 * One ad network's rewarded video, as the aggregator drives it.
 */
public abstract class BasePlatform {

    public abstract String getPlatformName();

    /** One of Config.STATUS_CODE_*. */
    public abstract int getStatusCode();

    public abstract void preload(Activity activity, String appkey, String blockId, String appSecret, VideoEventListener listener);

    public abstract void show(Activity activity, String blockId, String ourBlockId);
}
