/*
 * Keeps the SDK's fetched ad configuration in one shared instance and answers per-block questions
 * from it. saveConfig stores a global config and a list of block configs in memory and in
 * VideoAggregationInfoDB, schedules the next syncConfig on the main thread, then notifies the
 * listener. initThirdPartyList registers the first block's platforms with AdPlatformFactory, and
 * only after that can getNotReadyPlatforms report anything. judgeBlockIsAllow,
 * withinImpressionLimit, getCacheReady and chooseLuckyPlatform all match blockId against
 * mBlockConfigs, and they return false or null when it is null or empty.
 */
package com.nordezo.videoAdControlDemo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.nordezo.bean.BlockConfig;
import com.nordezo.bean.GlobalConfig;
import com.nordezo.bean.ShowLimit;
import com.nordezo.bean.ThirdPartyVideoPlatformInfo;
import com.nordezo.database.VideoAggregationInfoDB;
import com.nordezo.listener.VideoNordeZoRequestStateListener;
import com.nordezo.network.NetworkExecute;
import com.nordezo.platform.BasePlatform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Description：Config manager
 */
public class BlockConfigManager {

    private static final String TAG = "VideoAd_BlockConfigManager";

    /**
     * Created lazily in getInstance, which holds the class lock, so concurrent first calls still
     * share one object.
     */
    private static BlockConfigManager sInstance;
    /**
     * Stays null until a saveConfig with blocks or setBlockConfigs runs, and every query here
     * treats null the same as having no configuration.
     */
    private List<BlockConfig> mBlockConfigs;
    private GlobalConfig mGlobalConfigBean;
    /**
     * Keyed by thirdPartyName and filled only by initThirdPartyList, and nothing in this class
     * clears it, so later config saves do not rebuild it.
     */
    private HashMap<String, ThirdPartyVideoPlatformInfo> mThirdPartyPlatforms = new HashMap<>();

    /**
     * Created on the first saveConfig and bound to the main looper, so each scheduled resync runs
     * on the main thread.
     */
    private Handler mHandler;

    private BlockConfigManager() {

    }

    public static synchronized BlockConfigManager getInstance() {
        if (sInstance == null) {
            sInstance = new BlockConfigManager();
        }
        return sInstance;
    }

    List<BlockConfig> getBlockConfigs() {
        return mBlockConfigs;
    }

    void setBlockConfigs(List<BlockConfig> pBlockConfigs) {
        mBlockConfigs = pBlockConfigs;
    }

    public GlobalConfig getGlobalConfigBean() {
        return mGlobalConfigBean;
    }

    public void setGlobalConfigBean(GlobalConfig pGlobalConfigBean) {
        this.mGlobalConfigBean = pGlobalConfigBean;
    }

    /**
     * Returns silently when context, appkey or listener is null, and channelId is passed on even
     * when null.
     */
    public void syncConfig(Context context, String ourAppkey, String channelId, VideoNordeZoRequestStateListener pListener) {
        if (context == null || ourAppkey == null || pListener == null) {
            return;
        }
        NetworkExecute.getInstance().executorConfigRequest(context, ourAppkey, channelId, pListener);
    }

    @SuppressLint("LongLogTag")
    public void saveConfig(final Context context, final JSONObject pGlobalConfig, JSONArray pDatas, final String appkey, final String channelId, final VideoNordeZoRequestStateListener pListener) {
        Log.v(TAG, "saveConfig");

        if (pListener == null) {
            return;
        }

        // Handler creation is deferred to here because it needs the main Looper, and the
        // constructor takes no arguments.
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }

        if (pGlobalConfig != null) {
            final GlobalConfig globalConfig = new GlobalConfig();
            globalConfig.decode(pGlobalConfig);
            globalConfig.setAppkey(appkey);
            globalConfig.setTimeStamp(System.currentTimeMillis());
            mGlobalConfigBean = globalConfig;
            // Overwrites any decoded lifeCycle with 30 minutes (Config.CONFIG_LIFECYCLE). It must be
            // set before postDelayed, which reads it from the same object. Earlier callbacks are
            // never removed, so each save adds another pending sync.
            mGlobalConfigBean.lifeCycle = Config.CONFIG_LIFECYCLE;
            // Schedules syncConfig after lifeCycle milliseconds, reusing the same appkey, channel
            // and listener captured by this call.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    syncConfig(context, appkey, channelId, pListener);
                }
            }, globalConfig.lifeCycle);
            // The config is written to the database even though the delayed resync has already
            // been posted.
            VideoAggregationInfoDB.insertOrUpdateGlobalConfig(appkey, globalConfig);
            Log.d(TAG, "globalConfig-->" + globalConfig.toString());
        }

        // A null or empty array leaves the previous mBlockConfigs and the database rows untouched,
        // so the last good block list keeps serving queries.
        if (pDatas != null && pDatas.length() > 0) {
            List<BlockConfig> blockConfigs = new ArrayList<>();
            for (int index = 0, size = pDatas.length(); index < size; index++) {
                BlockConfig blockConfig = new BlockConfig();
                // optJSONObject gives null for an entry that is not a JSON object, and that null
                // is handed to decode as it is.
                blockConfig.decode(pDatas.optJSONObject(index));
                blockConfigs.add(blockConfig);
            }
            mBlockConfigs = blockConfigs;
            Log.d(TAG, "blockConfigs-->" + blockConfigs);
            VideoAggregationInfoDB.insertOrUpdateBlockConfig(blockConfigs);

            for (int i = 0; i < blockConfigs.size(); i++) {
                // Adds a show-limit row for every block, so withinImpressionLimit can find one later.
                VideoAggregationInfoDB.insertShowLimitBean(blockConfigs.get(i).blockId);
            }
        }

        // The listener is called even when both inputs were null, and an exception it throws is
        // printed rather than passed back to the network caller.
        try {
            pListener.onConfigRequestFinished(appkey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like the JSON overload but takes beans that are already decoded. The passed
     * GlobalConfig is changed in place (appkey, timestamp, lifeCycle), and both it and the list
     * are stored by reference, so later changes by the caller show here.
     */
    @SuppressLint("LongLogTag")
    public void saveConfig(final Context pContext, final GlobalConfig pGlobalConfig, final List<BlockConfig> pBlockConfigs, final String pAppkey, final String pChannelId, final VideoNordeZoRequestStateListener pListener) {
        Log.v(TAG, "saveConfig");

        if (pListener == null) {
            return;
        }

        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }

        if (pGlobalConfig != null) {
            pGlobalConfig.setAppkey(pAppkey);
            pGlobalConfig.setTimeStamp(System.currentTimeMillis());
            mGlobalConfigBean = pGlobalConfig;
            // Forces the 30-minute refresh before postDelayed reads lifeCycle on the next lines.
            mGlobalConfigBean.lifeCycle = Config.CONFIG_LIFECYCLE;
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    syncConfig(pContext, pAppkey, pChannelId, pListener);
                }
            }, pGlobalConfig.lifeCycle);
            VideoAggregationInfoDB.insertOrUpdateGlobalConfig(pAppkey, pGlobalConfig);
            Log.d(TAG, "globalConfig-->" + pGlobalConfig.toString());
        }

        if (pBlockConfigs != null && !pBlockConfigs.isEmpty()) {
            mBlockConfigs = pBlockConfigs;
            Log.d(TAG, "blockConfigs-->" + pBlockConfigs);
            VideoAggregationInfoDB.insertOrUpdateBlockConfig(pBlockConfigs);

            for (int i = 0; i < pBlockConfigs.size(); i++) {
                VideoAggregationInfoDB.insertShowLimitBean(pBlockConfigs.get(i).blockId);
            }
        }

        try {
            pListener.onConfigRequestFinished(pAppkey);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once when the map already has entries, so only the first call after blocks load
     * does any work. Only block 0's platform list is read. When two entries share a thirdPartyName
     * the first one wins, and the factory creates a platform only if it does not hold one already.
     */
    public void initThirdPartyList() {
        if (mBlockConfigs == null || mBlockConfigs.isEmpty() || (!mThirdPartyPlatforms.isEmpty())) {
            return;
        }
        BlockConfig blockConfigBeanTemp = mBlockConfigs.get(0);
        if (blockConfigBeanTemp.configs == null || blockConfigBeanTemp.configs.size() == 0) {
            return;
        }
        List<ThirdPartyVideoPlatformInfo> infos = blockConfigBeanTemp.configs;
        for (ThirdPartyVideoPlatformInfo info : infos) {
            if (!(TextUtils.isEmpty(info.thirdPartyName)) && (!mThirdPartyPlatforms.containsKey(info.thirdPartyName))) {
                mThirdPartyPlatforms.put(info.thirdPartyName, info);
                if (AdPlatformFactory.getInstance().getPlatform(info.thirdPartyName) == null) {
                    AdPlatformFactory.getInstance().createAdPlatform(info.thirdPartyName);
                }
            }
        }
    }

    /**
     * Returns null when no blocks are loaded. Returns an empty list when initThirdPartyList has not
     * registered anything yet. Platforms the factory does not hold are skipped, not reported.
     */
    @SuppressLint("LongLogTag")
    public List<ThirdPartyVideoPlatformInfo> getNotReadyPlatforms() {
        Log.v(TAG, "getNotReadyPlatform2");

        List<ThirdPartyVideoPlatformInfo> list = null;
        if (mBlockConfigs == null || mBlockConfigs.isEmpty()) {
            return null;
        }
        list = new ArrayList<>();
        try {
            if (mThirdPartyPlatforms.isEmpty() || mThirdPartyPlatforms.size() == 0) {
                return list;
            }
            Set<String> keys = mThirdPartyPlatforms.keySet();
            for (String key : keys) {
                ThirdPartyVideoPlatformInfo info = mThirdPartyPlatforms.get(key);
                BasePlatform platform = AdPlatformFactory.getInstance().getPlatform(info.thirdPartyName);
                if (platform != null) {
                    // Every status other than STATUS_CODE_READY counts as not ready, including
                    // init, loading, finished and failed.
                    if (AdPlatformFactory.getInstance().getPlatform(info.thirdPartyName).getStatusCode() != Config.STATUS_CODE_READY) {
                        list.add(info);
                    }
                }
            }
        } catch (Exception e) {
            // An exception part way through the loop still returns the platforms collected so far.
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Picks one entry at random, weighted by rate. Cumulative rates are scaled by 100 into array,
     * and a draw in [0, last) selects the first bucket above it. Example: rates 0.2, 0.5, 0.3 give
     * 20, 70, 100, so a draw of 45 returns the second entry. An empty list returns null, and a
     * rate total below 0.01 makes nextInt throw, which the catch turns into null.
     */
    public static ThirdPartyVideoPlatformInfo chooseThirdPartyInfoBean(List<ThirdPartyVideoPlatformInfo> list) {
        ThirdPartyVideoPlatformInfo info = null;
        if (list.size() == 1) {
            info = list.get(0);
        } else {
            try {
                if (list == null || list.size() <= 1) {
                    return info;
                }
                float rate = 0.0f;
                int rateCount = 0;
                int[] array = new int[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    rate += list.get(i).rate;
                    array[i] = (int) (rate * 100);
                    rateCount = array[i];
                }

                int temp = new Random().nextInt(rateCount);
                for (int i = 0; i < array.length; i++) {
                    if (temp < array[i]) {
                        info = list.get(i);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    /**
     * True means showing is still allowed: the limit is 0 (unlimited) or the
     * impression count is below it. It checks only the first block whose id matches. A count that
     * does not parse as a number is caught and gives false.
     */
    @SuppressLint("LongLogTag")
    public boolean withinImpressionLimit(String ourBlockId) {
        ShowLimit showLimit = VideoAggregationInfoDB.queryShowLimit(ourBlockId);
        if (showLimit == null || (TextUtils.isEmpty(showLimit.impression)) || mBlockConfigs == null || mBlockConfigs.isEmpty()) {
            return false;
        }

        for (int i = 0; i < mBlockConfigs.size(); i++) {
            BlockConfig blockConfig = mBlockConfigs.get(i);
            if (blockConfig != null) {
                if ((TextUtils.isEmpty(blockConfig.blockId)) || (!(blockConfig.blockId.equals(ourBlockId)))) {
                    continue;
                }
                try {
                    Log.v(TAG, "impression: " + showLimit.impression + " showLimit：" + blockConfig.showLimit);
                    if (blockConfig.showLimit == 0) {
                        return true;
                    } else if (Integer.valueOf(showLimit.impression) < blockConfig.showLimit) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * Only the first non-null block whose id matches decides, through random(rate), so with
     * duplicate ids the later ones are ignored. An unknown id gives false.
     */
    public boolean judgeBlockIsAllow(String ourBlockId) {
        if (TextUtils.isEmpty(ourBlockId) || mBlockConfigs == null || mBlockConfigs.isEmpty()) {
            return false;
        }
        for (int i = 0, length = mBlockConfigs.size(); i < length; i++) {
            BlockConfig blockConfig = mBlockConfigs.get(i);
            if (blockConfig != null) {
                if ((TextUtils.isEmpty(blockConfig.blockId)) || (!(blockConfig.blockId.equals(ourBlockId)))) {
                    continue;
                }
                return random(blockConfig.rate);
            }
        }
        return false;
    }

    /**
     * Treats the value as a probability. It is scaled to a whole percent and compared with a draw
     * from 0 to 99. Example: 0.3 gives 30, so 30 of the 100 outcomes return true. A value of 0 or
     * below never passes, and one of 1 or more always does.
     */
    public static boolean random(double random) {
        if (random == 1) {
            return true;
        } else if (random <= 0 && random > 1) {
            return false;
        }
        int rate = (int) (random * 100);
        int temp = new Random().nextInt(100);
        return temp < rate ? true : false;
    }

    @SuppressLint("LongLogTag")
    public ThirdPartyVideoPlatformInfo chooseLuckyPlatform(String ourBlockId) {
        ThirdPartyVideoPlatformInfo info = null;
        if (TextUtils.isEmpty(ourBlockId) || mBlockConfigs == null || mBlockConfigs.isEmpty()) {
            return null;
        }

        Log.d(TAG, "choseLuckyPlatform mBlockConfigs size-->" + mBlockConfigs.size());
        List<ThirdPartyVideoPlatformInfo> thirdPartyInfos = new ArrayList<>();
        for (int i = 0; i < mBlockConfigs.size(); i++) {
            BlockConfig blockConfig = mBlockConfigs.get(i);
            if (blockConfig == null) {
                continue;
            }
            if (!(TextUtils.isEmpty(blockConfig.blockId)) && (blockConfig.configs != null) && (!blockConfig.configs.isEmpty())) {
                if (blockConfig.blockId.equals(ourBlockId)) {
                    if (blockConfig.configs != null) {
                        Log.d(TAG, "blockConfigBean.configs.size()-->" + blockConfig.configs.size());
                        for (int j = 0; j < blockConfig.configs.size(); j++) {
                            ThirdPartyVideoPlatformInfo candidate = blockConfig.configs.get(j);
                            if (!TextUtils.isEmpty(candidate.thirdPartyName)) {
                                // A platform whose cache is not ready is left out entirely, so its
                                // rate does not count in the weighting.
                                if (AdPlatformFactory.getInstance().getCacheReady(candidate.thirdPartyName)) {
                                    thirdPartyInfos.add(candidate);
                                }
                            }
                        }
                    }
                }
            }
        }

        Log.d(TAG, "thirdPartyInfoBeanList size-->" + thirdPartyInfos.size());
        info = chooseThirdPartyInfoBean(thirdPartyInfos);
        if (info != null && !(TextUtils.isEmpty(info.thirdPartyName))) {
            Log.v(TAG, "choseThirdPartyPlatform：" + info.thirdPartyName);
        }

        return info;
    }

    /**
     * True as soon as any platform in a matching block has its cache ready and withinImpressionLimit
     * still allows a show.
     */
    public boolean getCacheReady(String ourBlockId) {
        if (mBlockConfigs == null || mBlockConfigs.isEmpty() || TextUtils.isEmpty(ourBlockId)) {
            return false;
        }

        for (int i = 0; i < mBlockConfigs.size(); i++) {
            BlockConfig blockConfig = mBlockConfigs.get(i);
            if (blockConfig == null) {
                continue;
            }
            if (!(TextUtils.isEmpty(blockConfig.blockId)) && (blockConfig.configs != null) && (!blockConfig.configs.isEmpty())) {
                if (blockConfig.blockId.equals(ourBlockId)) {
                    if (blockConfig.configs != null && blockConfig.configs.size() != 0) {
                        for (int j = 0; j < blockConfig.configs.size(); j++) {
                            ThirdPartyVideoPlatformInfo info = blockConfig.configs.get(j);
                            if (!TextUtils.isEmpty(info.thirdPartyName)) {
                                if (AdPlatformFactory.getInstance().getCacheReady(info.thirdPartyName)) {
                                    // The limit belongs to the block, not the platform, so once it
                                    // is reached no platform in this block can make the method
                                    // return true.
                                    if (withinImpressionLimit(ourBlockId)) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    continue;
                }
            }
        }
        return false;
    }
}
