package com.nordezo.analysis;

import android.content.Context;

import com.nordezo.lib.utils.ContextUtil;
import com.nordezo.network.NetworkExecute;
import com.nordezo.videoAdControlDemo.Config;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Posts the SDK's analytics events (codes in Config) to POST_HOST + POST_API, form-encoded.
 */
public class AnalysisBuilder {

    private static AnalysisBuilder sInstance;
    private String mAppkey;
    private String mChannelId;

    private AnalysisBuilder() {
    }

    public static synchronized AnalysisBuilder getInstance() {
        if (sInstance == null) {
            sInstance = new AnalysisBuilder();
        }
        return sInstance;
    }

    public void initAnalysisBuilder(Context context, String appkey, String channelId) {
        mAppkey = appkey;
        mChannelId = channelId;
    }

    /** Sent off the main thread; context and block id may be null. Never throws. */
    public void postEvent(Context context, String ourBlockId, String eventType, String platformVersion, String platformName) {
        try {
            Map<String, String> params = new LinkedHashMap<>();
            params.put("appkey", mAppkey);
            params.put("channel", mChannelId);
            params.put("sdkVersion", Config.SDK_VERSION);
            params.put("blockId", ourBlockId);
            params.put("eventType", eventType);
            params.put("platformName", platformName);
            params.put("platformVersion", platformVersion);
            params.put("network", ContextUtil.getSimpleNetwork(context));
            params.put("time", String.valueOf(System.currentTimeMillis()));
            NetworkExecute.getInstance().executorPost(Config.POST_HOST + Config.POST_API, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
