/*
 * Builds each stat event into a URL-encoded form body on the caller's thread and hands it to the
 * shared general executor for NetworkExecute.post, so callers never block on the network. The
 * appkey set by initAnalysisBuilder lives in the singleton and is added to every event; until it
 * is set the field is sent empty.
 */
package com.talvetro.ad.video.housead;

import android.content.Context;
import android.util.Log;

import com.talvetro.ad.video.housead.network.NetworkExecute;
import com.talvetro.ad.video.housead.utils.ContextUtil;
import com.talvetro.ad.video.housead.utils.ThreadPoolExecutorManger;

import java.net.URLEncoder;

/**
 * Posts the SDK's stat events (HouseAdVideoConfig.POST_*) to POST_HOST + POST_API as a form:
 * appkey, eventType, requestId, adId, originalityId, adUnitId, packageName, netType,
 * sdkVersion, time. Sending happens in the background; a failure is only logged.
 */
public class AnalysisBuilder {
    private static final String TAG = "HouseAd_AnalysisBuilder";

    private static AnalysisBuilder sInstance;
    private String mAppkey = "";

    private AnalysisBuilder() {
    }

    public static synchronized AnalysisBuilder getInstance() {
        if (sInstance == null) {
            sInstance = new AnalysisBuilder();
        }
        return sInstance;
    }

    public void initAnalysisBuilder(Context context, String appkey) {
        // A null appkey keeps the previous one instead of clearing it.
        if (appkey != null) {
            mAppkey = appkey;
        }
    }

    public void postEvent(Context context, String requestId, String adId, String originalityId, String adUnitId, String eventType) {
        try {
            // Built before queuing, so the body holds the appkey, network type and time at the
            // moment of the call; null fields and a null context become empty values, e.g.
            // packageName=&netType=.
            final String body = "appkey=" + enc(mAppkey) + "&eventType=" + enc(eventType) + "&requestId=" + enc(requestId)
                    + "&adId=" + enc(adId) + "&originalityId=" + enc(originalityId) + "&adUnitId=" + enc(adUnitId)
                    + "&packageName=" + enc(context == null ? null : context.getPackageName())
                    + "&netType=" + enc(context == null ? null : ContextUtil.getSimpleNetwork(context))
                    + "&sdkVersion=" + enc(HouseAdVideoConfig.SDK_VERSION) + "&time=" + System.currentTimeMillis();
            final String url = HouseAdVideoConfig.POST_HOST + HouseAdVideoConfig.POST_API;
            // Only the send runs off-thread; an encoding or executor failure is caught by the
            // outer catch.
            ThreadPoolExecutorManger.getInstance().getGeneralExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        NetworkExecute.getInstance().post(url, body);
                        if (HouseAdVideoConfig.DEBUG_LOG) Log.v(TAG, "posted event " + body);
                    } catch (Exception e) {
                        Log.w(TAG, "post event failed: " + e);
                    }
                }
            });
        } catch (Exception e) {
            Log.w(TAG, "postEvent failed: " + e);
        }
    }

    private static String enc(String value) throws Exception {
        // Null is sent as an empty value rather than the text "null".
        return value == null ? "" : URLEncoder.encode(value, "UTF-8");
    }
}
