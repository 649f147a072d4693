/*
 * Wraps HouseAdVideoSDK as a BasePlatform that reports under the name Mobgi. The first preload
 * obtains the SDK singleton on the UI thread and initializes it with the app key, block id and a
 * HouseAdListenerImpl; later preloads only map the SDK's cache state onto mStatusCode. show posts
 * a SHOW_VIDEO event and plays when the SDK reports its cache ready. HouseAdListenerImpl callbacks
 * set mStatusCode (1 loading, 2 ready, 3 playing, 4 failed) and isReward, post analytics and
 * forward each event to the VideoEventListener given to preload.
 */
package com.nordezo.platform;

import android.app.Activity;
import android.util.Log;

import com.nordezo.analysis.AnalysisBuilder;
import com.nordezo.listener.VideoEventListener;
import com.nordezo.retry.VideoRetryManager;
import com.nordezo.videoAdControlDemo.Config;
import com.talvetro.ad.video.housead.HouseAdVideoSDK;
import com.talvetro.ad.video.housead.listener.HouseAdListener;

public class HouseAdVideo extends BasePlatform {

    public static final String CLASS_NAME = "com.talvetro.ad.video.housead.HouseAdVideoSDK";
    public static final String NAME = "Mobgi";
    public static final String VERSION = "0.3.1";
    private static final String TAG = "VideoAd_HouseAdVideo";
    private HouseAdVideoSDK mHouseAdVideoSDK;
    private HouseAdListenerImpl mAdListenerImpl;
    private Activity mActivity;
    private int mStatusCode = 0;
    /**
     * Set only by show with a non-empty id, so callbacks before the first show report null.
     */
    private String mOurBlockId;

    private VideoEventListener mVideoEventListener;
    private VideoRetryManager videoRetryManager = VideoRetryManager.getInstance();
    /**
     * Becomes true in onAdReward, but only when a VideoEventListener is set; onAdClose reports it
     * and clears it.
     */
    private boolean isReward = false;

    /**
     * 目前无用
     */
    public void onResume() {
    }

    public void onPause() {

    }

    /**
     * Only forwards to the SDK. The mHouseAdVideoSDK reference is kept, so a later preload takes
     * the cache-check branch instead of calling init again.
     */
    public void onDestroy() {
        if(mHouseAdVideoSDK != null){
            mHouseAdVideoSDK.onDestory();
        }
    }

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public void preload(final Activity pActivity, final String pAppkey, final String pBlockId, String pAppSecret, VideoEventListener pVideoEventListener) {

        try {

            // A missing SDK class throws ClassNotFoundException, which is caught below, so preload
            // returns with nothing stored.
            Class<?> clazz = Class.forName(CLASS_NAME);
            if (clazz == null) {
                Log.v(TAG, "HouseAd is not exist!");
                throw new RuntimeException("HouseAd is not exist!");
            }
        } catch (Exception e) {
            e.printStackTrace();

            return;
        }

        Log.v(TAG, "HouseAd preload: " + pActivity + " " + pAppkey + " " + pBlockId + " " + pAppSecret);

        mVideoEventListener = pVideoEventListener;

        mActivity = pActivity;

        Log.v(TAG, "Analysis CACHE_START");
        AnalysisBuilder.getInstance().postEvent(pActivity, "", Config.CACHE_START, VERSION, NAME);


        // mHouseAdVideoSDK is assigned only inside the posted runnable, so every preload that
        // arrives before the runnable runs posts init again.
        if (mHouseAdVideoSDK == null) {

            pActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mHouseAdVideoSDK = HouseAdVideoSDK.getInstance();
                    mAdListenerImpl = new HouseAdListenerImpl();
                    // Status changes from 0 to 1 only once this runnable executes, before init may
                    // deliver callbacks.
                    mStatusCode = 1; //初始化为加载中
                    mHouseAdVideoSDK.init(mActivity, pAppkey, pBlockId, mAdListenerImpl);
                    mHouseAdVideoSDK.setDebugLog(true);

                }
            });

        } else { //预缓存中
            // This is a synchronous query, so the status is known on return: ready gives 2,
            // anything else gives 1.
            if (mHouseAdVideoSDK.getCacheReady(mActivity)) {

                mStatusCode = 2; //准备就绪
            } else {
                mStatusCode = 1; //广告正在加载中
            }
        }
    }

    @Override
    public void show(Activity pActivity, String pBlockId, String pOurBlockId) {

        if (pOurBlockId != null && !"".equals(pOurBlockId)) {

            mOurBlockId = pOurBlockId;
        }

        // Posted on every call, even when the SDK is absent or not ready, so it counts show
        // requests rather than actual plays.
        AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId, Config.SHOW_VIDEO, VERSION, NAME);

        if (mHouseAdVideoSDK != null) {
            // Readiness is asked of the SDK again here rather than read from mStatusCode.
            if (mHouseAdVideoSDK.getCacheReady(pActivity)) {
                mHouseAdVideoSDK.show(pActivity);
            } else {
                Log.v(TAG, "HouseAd 未就绪");
            }
        }
    }

    private class HouseAdListenerImpl implements HouseAdListener {
        @Override
        public void onAdClick(Activity pActivity, String blockId) {

            Log.v(TAG, "onAdClick");
            Log.v(TAG, "Analysis TYPE_CLICK");
            AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId, Config.TYPE_CLICK, VERSION, NAME);


            if (mVideoEventListener != null) {

                mVideoEventListener.onVideoClick(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onAdClose(Activity pActivity, String blockId) {


            Log.d(TAG, "HouseAd onAdClose "+ " isReward-->" + isReward);
            // A rewarded close posts both TYPE_REWARD and END_VIDEO; an unrewarded close posts
            // neither.
            if (isReward) {
                Log.v(TAG, "Analysis TYPE_REWARD");
                AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId, Config.TYPE_REWARD, VERSION, NAME);

                AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId, Config.END_VIDEO, VERSION, NAME);

            }
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoFinished(pActivity, mOurBlockId, isReward);
            }
            isReward = false;
        }

        @Override
        public void onAdFailed(Activity pActivity, String blockId, int arg2) {
            Log.v(TAG, "onAdFailed");
            mStatusCode = 4;
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoFailed(pActivity, mOurBlockId);
            }
        }

        @Override
        public void onAdLoaded(Activity pActivity, String blockId) {
            Log.v(TAG, "onAdLoaded");
            boolean cacheReady = mHouseAdVideoSDK.getCacheReady(mActivity);
            Log.d(TAG, "onAdLoaded getCacheReady -->" + mHouseAdVideoSDK.getCacheReady(mActivity));
            if (mHouseAdVideoSDK != null && cacheReady) {

                Log.v(TAG, "Analysis CACHE_READY");
                AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId, Config.CACHE_READY, VERSION, NAME);

                // Status moves to 2 only when a VideoEventListener is present; without one, status
                // stays at 1 even though the cache is ready.
                if (mVideoEventListener != null) {
                    mStatusCode = 2;
                    mVideoEventListener.onVideoReady(mActivity, mOurBlockId);
                }
            }

        }

        @Override
        public void onAdReward(Activity pActivity, String blockId) {

            Log.v(TAG, "onAdReward");

            if (mVideoEventListener != null) {
                isReward = true;
                mVideoEventListener.onVideoReward(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onAdShow(Activity pActivity, String blockId) {

            Log.v(TAG, "onAdShow");
            Log.v(TAG, "Analysis START_VIDEO");
            AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId, Config.START_VIDEO, VERSION, NAME);

            // As in onAdLoaded, status changes to 3 only when a listener is set.
            if (mVideoEventListener != null) {
                mStatusCode = 3;
                mVideoEventListener.onVideoStarted(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onPlayFailed(Activity pActivity, String blockId) {

            // Status 4 is recorded only when a listener exists; onAdFailed, by contrast, sets it
            // unconditionally.
            if (mVideoEventListener != null) {

                mStatusCode = 4;
                mVideoEventListener.onPlayFailed(pActivity, mOurBlockId);
            }
        }
    }
}
