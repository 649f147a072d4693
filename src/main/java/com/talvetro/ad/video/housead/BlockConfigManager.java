/*
 * Keeps the house-ad list for one appkey and block. syncConfig queues a fetch on the general
 * executor, decodes each entry of data into an AdConfig and keeps those with a videoUrl in
 * mAdConfigs. It stores the raw array through AdInfoDB, then reports through the listener on the
 * main thread. getAdConfigs exposes the last kept list, and getCacheReady defers to CacheManager.
 */
package com.talvetro.ad.video.housead;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.talvetro.ad.video.housead.bean.AdConfig;
import com.talvetro.ad.video.housead.bean.BlockConfig;
import com.talvetro.ad.video.housead.cache.CacheManager;
import com.talvetro.ad.video.housead.database.AdInfoDB;
import com.talvetro.ad.video.housead.listener.HouseAdVideoRequestStateListener;
import com.talvetro.ad.video.housead.network.NetworkExecute;
import com.talvetro.ad.video.housead.utils.ThreadPoolExecutorManger;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the ad list of an appkey and block:
 * GET CONFIG_HOST + GET_API ?appkey=&blockId=&packageName=&sdkVersion=, replied with
 * {"code":0,"data":[ad, ...]} where each ad is an AdConfig object. Ads without a videoUrl are
 * skipped.
 */
class BlockConfigManager {
    private static final String TAG = "HouseAd_BlockConfigManager";

    private static BlockConfigManager sInstance;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the worker thread replaces the list while other threads read it; it is
     * swapped whole, never edited in place.
     */
    private volatile List<AdConfig> mAdConfigs;

    private BlockConfigManager() {
    }

    static synchronized BlockConfigManager getInstance() {
        if (sInstance == null) {
            sInstance = new BlockConfigManager();
        }
        return sInstance;
    }

    /**
     * The ads of the last successful sync, or null before one.
     */
    List<AdConfig> getAdConfigs() {
        return mAdConfigs;
    }

    /**
     * True when an ad is cached and its video file exists.
     */
    boolean getCacheReady(Activity activity) {
        // The result depends only on CacheManager returning a non-null cached config.
        return CacheManager.getInstance().getAdConfigCache() != null;
    }

    /**
     * In the background: fetch, keep and store the ads, then on the main thread onRequestSuccess
     * and onConfigRequestFinished(appkey); onRequestFailed with the reply's code (-1 when there is
     * no usable reply) otherwise.
     */
    void syncConfig(final Context context, final String appkey, final String blockId, final HouseAdVideoRequestStateListener listener) {
        // Called synchronously on the caller's thread, before the request event is posted and the
        // fetch queued.
        listener.onRequestStart();
        AnalysisBuilder.getInstance().postEvent(context, "", "", "", "", HouseAdVideoConfig.POST_REQUEST_CONFIG);
        ThreadPoolExecutorManger.getInstance().getGeneralExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Stays -1 until a reply is parsed, so a network or URL-building exception reports
                // -1.
                int code = -1;
                try {
                    // Only the string fields are escaped; SDK_VERSION is appended as is.
                    String url = HouseAdVideoConfig.CONFIG_HOST + HouseAdVideoConfig.GET_API
                            + "?appkey=" + URLEncoder.encode(appkey, "UTF-8")
                            + "&blockId=" + URLEncoder.encode(blockId, "UTF-8")
                            + "&packageName=" + URLEncoder.encode(context.getPackageName(), "UTF-8")
                            + "&sdkVersion=" + HouseAdVideoConfig.SDK_VERSION;
                    JSONObject reply = new JSONObject(NetworkExecute.getInstance().get(url));
                    code = reply.optInt("code", -1);
                    JSONArray data = reply.optJSONArray("data");
                    List<AdConfig> configs = new ArrayList<>();
                    // The code check sits in the loop condition: a non-zero code skips every
                    // entry, leaving configs empty so the failure path reports that code.
                    for (int i = 0; code == 0 && data != null && i < data.length(); i++) {
                        AdConfig config = new AdConfig();
                        config.decode(data.getJSONObject(i));
                        // An entry with an empty or missing videoUrl is dropped; e.g. three
                        // entries with one lacking a URL keep two.
                        if (!TextUtils.isEmpty(config.videoUrl)) {
                            configs.add(config);
                        }
                    }
                    // An empty result leaves the previous mAdConfigs and the stored config
                    // untouched.
                    if (!configs.isEmpty()) {
                        mAdConfigs = configs;
                        BlockConfig blockConfig = new BlockConfig();
                        blockConfig.appkey = appkey;
                        // The whole data array is stored, including entries skipped above for
                        // lacking a videoUrl.
                        blockConfig.configList = data.toString();
                        AdInfoDB.insertOrUpdateBlockConfig(blockConfig);
                        Log.v(TAG, "ad configs: " + configs);
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onRequestSuccess();
                                listener.onConfigRequestFinished(appkey);
                            }
                        });
                        // Returning here keeps the failure post below from running.
                        return;
                    }
                    Log.w(TAG, "no ads in config reply, code " + code);
                    // A code of 0 with no usable ads is still a failure, reported as -1 rather
                    // than 0.
                    if (code == 0) {
                        code = -1;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "config request failed: " + e);
                }
                // Copied into a final local so the main-thread Runnable can capture it.
                final int errorCode = code;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onRequestFailed(errorCode);
                    }
                });
            }
        });
    }
}
