/*
 * Adapts the DianView video SDK to BasePlatform. preload stores the activity, block id and app
 * key, then posts one init call to the UI thread; its callback sets initSuccess from the JSON
 * response. getStatusCode, once init has succeeded, asks canShowBuffer whether a video is buffered
 * and marks the cache ready. show plays only after init success and a ready poll, and the inner
 * play listener posts analytics and forwards play events. Calls must therefore go preload, then a
 * getStatusCode that finds a buffer, then show; otherwise show returns without playing or
 * notifying.
 */
package com.nordezo.platform;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.nordezo.analysis.AnalysisBuilder;
import com.nordezo.listener.VideoEventListener;
import com.nordezo.videoAdControlDemo.Config;
import com.zalbevo.video.DianViewListener;
import com.zalbevo.video.DianViewVideo;
import com.zalbevo.video.DianViewVideoPlayListener;
import com.zalbevo.video.ScreenOrientationTpye;
import com.zalbevo.video.VideoCommon;

import org.json.JSONObject;

public class DianView extends BasePlatform {
    public static final String NAME = "Dianview";
    private static final String VERSION = "1.3.0";
    public static final String CLASS_NAME = "com.zalbevo.video.DianViewVideo";
    private DianViewPlayListener mPlayListener;
    /**
     * A failed init sets this back to true, so the next preload runs init again.
     */
    private boolean isInitFirst = true;//初始化时只初始化一次
    private VideoEventListener mVideoEventListener;
    private static final String TAG = "VideoAd_DianView";
    private Activity mActivity;
    private String mBlockId;
    private String mOurBlockId;
    private int mStatusCode = 0;
    /**
     * Set by getStatusCode when a buffer is found and cleared by show and on close; it gates show
     * and limits CACHE_READY to one event per buffered video.
     */
    private boolean isCacheReady = false;
    /**
     * Set by show so that START_VIDEO is posted at most once per show.
     */
    private boolean isVideoStart;
    private boolean isReward = false;
    /**
     * Set only by the init callback; until it is true, getStatusCode skips the SDK query and show
     * returns at once.
     */
    private boolean initSuccess;
    private String mAppkey;

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public int getStatusCode() {
        Log.v(TAG,"DianView getStatusCode: " + mStatusCode);
        // Before preload has stored all three values and init has succeeded, the stored code is
        // returned without asking the SDK.
        if (mActivity  ==null || TextUtils.isEmpty(mBlockId) || TextUtils.isEmpty(mAppkey) || !initSuccess){
            Log.v(TAG,"DianView getStatusCode mActivity:" + mActivity  + "   blockId:" + mBlockId +"  appKey:"+ mAppkey +"  initSuccess:"+ initSuccess);
            return mStatusCode;
        }
        long time1 = System.currentTimeMillis();
        // Example: the first poll that finds a buffer posts CACHE_READY and sets 2; the next poll
        // posts nothing; after show clears isCacheReady, the next buffer found posts again. When
        // no buffer is found, the code is left as it was.
        if (DianViewVideo.canShowBuffer(mActivity,mBlockId)){
            long time2 = System.currentTimeMillis();
            Log.d(TAG, "getStatusCode time-->" + (time2 - time1));
            if (!isCacheReady){
                Log.d(TAG,"DianView AnalysisBuilder CACHE_READY");
                AnalysisBuilder.getInstance().postEvent(mActivity, "", Config.CACHE_READY, VERSION, NAME);

            }
            mStatusCode = 2;
            isCacheReady = true;
        }
        return mStatusCode;
    }

    /**
     * 预加载
     *
     * @param pActivity 上下文对象
     * @param pAppkey appkey
     * @param pBlockId 第三方adid
     * @param pAppSecret appSecret
     * @param pListener 回调
     */
    @Override
    public void preload(final Activity pActivity, final String pAppkey, String pBlockId, String pAppSecret, VideoEventListener pListener) {
        Log.v(TAG,"DianView preload: " + pActivity + " " + pAppkey + " " + pBlockId);
        // The fields are stored before validation, so a rejected call still replaces them; a null
        // listener keeps the previous one.
        mActivity = pActivity;
        mBlockId = pBlockId;
        mAppkey = pAppkey;
        if (pListener != null) {
            mVideoEventListener = pListener;
        }
        if (TextUtils.isEmpty(pAppkey)) {

        }
        if (TextUtils.isEmpty(pBlockId) || TextUtils.isEmpty(pAppkey)) {
            Log.e(TAG, "Dianview must Must set third party Ad Id");
            return;
        }
        pActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The flag is checked and cleared on the UI thread, so of several queued preloads
                // only the first starts init, until a failure resets it.
                if (isInitFirst) {
                    isInitFirst = false;
                    // No CACHE_START is posted while a buffered video is already marked ready.
                    if (!isCacheReady){
                        AnalysisBuilder.getInstance().postEvent(pActivity, "", Config.CACHE_START, VERSION, NAME);
                    }
                    mStatusCode = 1;
                    DianViewVideo.init(pActivity, pAppkey, new DianViewListener() {

                        @Override
                        public void onComplete(Object result) {
                            VideoCommon videoCommon = (VideoCommon) result;
                            // Init succeeds only when the raw response parses as JSON with
                            // "status" equal to 1. optInt gives 0 for a missing key, so that
                            // counts as failure. A null or empty response fails too. A failure
                            // sets status 4, so that the caller preloads again and init runs again.
                            if (videoCommon != null && !TextUtils.isEmpty(videoCommon.getOrgResponse())) {
                                try {
                                    JSONObject obj = new JSONObject(videoCommon.getOrgResponse());
                                    int status = obj.optInt("status");
                                    if (status == 1) {
                                        initSuccess = true;
                                    } else {
                                        initSuccess = false;
                                        isInitFirst = true;
                                        mStatusCode = 4;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    isInitFirst = true;
                                    initSuccess = false;
                                    mStatusCode = 4;
                                }
                                Log.v(TAG, "DianViewVideo init onComplete-->" + initSuccess);
                            } else {
                                initSuccess = false;
                                isInitFirst = true;
                                mStatusCode = 4;
                                Log.v(TAG, "DianViewVideo.init onComplete====================isSuccess:" + initSuccess);
                            }
                        }

                        @Override
                        public void onVideoError(Object result) {
                            // An SDK error during init is reported as a video failure with an
                            // empty block id.
                            initSuccess = false;
                            Log.v(TAG, "DianViewVideo init onVideoError-->");
                            isInitFirst = true;
                            mStatusCode = 4;
                            if (mVideoEventListener != null) {
                                mVideoEventListener.onVideoFailed(pActivity, "");
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * 显示视频
     *
     * @param pActivity 上下文对象
     * @param pBlockId 第三方广告位id
     * @param pOurBlockId 自己的广告位id
     */
    @Override
    public void show(Activity pActivity, String pBlockId, String pOurBlockId) {
        Log.v(TAG, "DianView show: " + pActivity + " blockId-->" + pBlockId + " ourBlockId-->" + pOurBlockId);
        mOurBlockId = pOurBlockId;
        Log.v(TAG, "Dianview show: initSuccess-->" + initSuccess);
        Log.v(TAG, "Dianview show: initSuccess-->" + initSuccess);
        // Each early return is silent: the listener is not told and the status code is unchanged.
        if (TextUtils.isEmpty(pBlockId) || TextUtils.isEmpty(mAppkey) || !initSuccess) {
            return;
        }
        Log.d(TAG, "Dianview show: isCacheReady-->" + isCacheReady);
        if (!isCacheReady) {
            return;
        }
        isVideoStart = true;
        AnalysisBuilder.getInstance().postEvent(pActivity, mOurBlockId, Config.SHOW_VIDEO, VERSION, NAME);
        // The ready mark is cleared before playing, so a second show needs a new poll that finds a
        // buffer.
        isCacheReady = false;
        mStatusCode = 3;

        // One play listener is created and reused for every later show.
        if (mPlayListener == null) {
            mPlayListener = new DianViewPlayListener();
        }
        long time1 = System.currentTimeMillis();
        Log.d(TAG, "Dianview show：<---playBuffer--->");
        DianViewVideo.playBuffer(pActivity, pBlockId, ScreenOrientationTpye.AUTO, mPlayListener);
        long time2 = System.currentTimeMillis();
        Log.d(TAG, "show time-->" + (time2 - time1));

    }

    private class DianViewPlayListener implements DianViewVideoPlayListener {

        @Override
        public void onVideoPlaySuccess() {
            Log.v(TAG, "DianView onVideoPlaySuccess");
            // START_VIDEO is sent only for the first success after a show, while END_VIDEO is
            // posted on every call.
            if (isVideoStart) {
                AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId, Config.START_VIDEO, VERSION, NAME);
                isVideoStart = false;
            }
            AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId, Config.END_VIDEO, VERSION, NAME);
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoStarted(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onVideoPlaySkip() {
            Log.v(TAG, "DianView onVideoPlaySkip");
            // A skip is forwarded as onVideoStarted with no analytics event.
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoStarted(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onVideoPlayFail() {
            Log.v(TAG, "DianView onVideoPlayFail");
            // Code 4 stays in place until getStatusCode finds a new buffer or a failed init is
            // retried.
            mStatusCode = 4;
            if (mVideoEventListener != null) {
                mVideoEventListener.onPlayFailed(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onVideoPlayAwardSuccess() {
            Log.v(TAG, "DianView onVideoPlayAwardSuccess");
            // The award flag is only read when the player closes.
            isReward = true;
        }

        @Override
        public void onVideoPlayAwardFail() {
            Log.v(TAG, "DianView onVideoPlayAwardFail");
            isReward = false;
        }

        @Override
        public void onVideoPlayClose() {
            Log.v(TAG, "DianView onVideoPlayClose");
            // Code 3 stays in place after close until getStatusCode finds a new buffer.
            mStatusCode = 3;
            // The reward event needs both a listener and an award during this play.
            if (mVideoEventListener != null && isReward) {
                AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId, Config.TYPE_REWARD, VERSION, NAME);
            }
            isCacheReady = false;
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoFinished(mActivity, mOurBlockId, isReward);
            }
            // Reset after the listener is told, so the next play starts with no reward.
            isReward = false;
        }
    }
}
