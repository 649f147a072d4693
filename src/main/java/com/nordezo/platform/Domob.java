/*
 * Adapts the IndependentVideoManager video SDK to the BasePlatform contract. preload first checks
 * that the SDK class can be loaded. With no listener registered it initializes the SDK on the UI
 * thread and registers a DomobListener; otherwise it re-checks video availability. DomobListener
 * callbacks write the shared mStatusCode, isCacheReady and isReward fields and forward events to
 * the VideoEventListener. show presents a video only at status 2, and onDestroy unregisters the
 * listener so the next preload initializes again.
 */
package com.nordezo.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.nordezo.analysis.AnalysisBuilder;
import com.nordezo.listener.VideoEventListener;
import com.nordezo.videoAdControlDemo.Config;
import com.pad.android_independent_video_sdk.IndependentVideoAvailableState;
import com.pad.android_independent_video_sdk.IndependentVideoListener;
import com.pad.android_independent_video_sdk.IndependentVideoManager;

/**
 * 多盟视频
 */
public class Domob extends BasePlatform {
    private static final String TAG = "VideoAd_Domob";
    public static final String NAME = "Domob";
    public static final String CLASS_NAME = "com.pad.android_independent_video_sdk.IndependentVideoManager";
    private Context mContext;
    private Activity mActivity;
    /**
     * Status read by callers: 0 before init or after onDestroy, 1 while loading, 2 when a video is
     * cached and showable, 4 while downloading or when no video exists.
     */
    private int mStatusCode = 0;
    private DomobListener mDomobListener;
    private VideoEventListener mVideoEventListener;
    /**
     * Caller's own block id. Only show sets it, and only with a non-empty value, so every callback
     * before the first show reports null.
     */
    private String mOurBlockId;
    /**
     * Written by the listener callbacks and read by a repeat preload to choose between status 2
     * and a new availability check.
     */
    private boolean isCacheReady;
    private String mBlockId;
    /**
     * Set by videoCompletePlay, then read and cleared in videoDidClosed; both error callbacks also
     * clear it.
     */
    private boolean isReward;
    private static final String VERSION = "1.1.2";

    /**
     * Does nothing when no listener is registered. Otherwise it removes the listener from the SDK
     * singleton and resets status to 0, so the next preload takes the init branch.
     */
    public void onDestroy() {
        if (mDomobListener != null) {
            IndependentVideoManager.newInstance().removeIndependentVideoListener(mDomobListener);
            mDomobListener = null;
            mStatusCode = 0;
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
    public void preload(Activity pActivity, final String pAppkey, String pBlockId, String pAppSecret, VideoEventListener pVideoEventListener) {
        try {
            // If the SDK is not packaged, forName throws ClassNotFoundException, which is caught
            // below; preload then returns before touching any field.
            Class<?> clazz = Class.forName(CLASS_NAME);
            if (clazz == null) {
                Log.v(TAG, "Domob is not exist!");
                throw new RuntimeException("Domob is not exist!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        Log.v(TAG, "Domob preload: " + pActivity + " " + pAppkey + " " + pBlockId + " " + pAppSecret);

        mVideoEventListener = pVideoEventListener;

        mActivity = pActivity;
        mBlockId = pBlockId;
        // The application context is taken only on the first preload and is used by videoVailable
        // for CACHE_READY analytics.
        if (mContext == null) {
            mContext = pActivity.getApplicationContext();
        }
        AnalysisBuilder.getInstance().postEvent(pActivity, "", Config.CACHE_START, VERSION, NAME);
        // A null listener means first use, or the first after onDestroy. It is assigned only inside
        // the posted runnable, so this branch is taken again until that runnable has run.
        if (mDomobListener == null) {
            // Status is 0 until the posted runnable runs on the UI thread and sets 1.
            mStatusCode = 0;
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mStatusCode = 1;
                    // init must come before the listener is added, and all SDK calls here go
                    // through the same newInstance() accessor.
                    IndependentVideoManager.newInstance().init(mActivity, pAppkey);
                    IndependentVideoManager.newInstance().disableShowAlert(mActivity, false);
                    mDomobListener = new DomobListener();
                    IndependentVideoManager.newInstance().addIndependentVideoListener(mDomobListener);
                }
            });
        } else {
            Log.d(TAG, "Domob preload isCacheReady-->" + isCacheReady);
            if (isCacheReady) {
                mStatusCode = 2;
            } else {
                mStatusCode = 1;
                // The answer arrives asynchronously through videoVailable, which moves status from
                // 1 to 2 or 4.
                IndependentVideoManager.newInstance().checkVideoAvailable(mActivity);
            }
        }
    }

    @Override
    public void show(Activity pActivity, String pBlockId, String pOurBlockId) {
        if (!TextUtils.isEmpty(pOurBlockId)) {
            mOurBlockId = pOurBlockId;
        }
        // Any status other than 2 makes this call a no-op, and no SHOW_VIDEO event is sent.
        if (mStatusCode == 2) {
            AnalysisBuilder.getInstance().postEvent(mActivity, "", Config.SHOW_VIDEO, VERSION, NAME);
            IndependentVideoManager.newInstance().presentIndependentVideo(pActivity);
        }
    }

    /**
     * Inner class, so each callback writes the enclosing adapter's fields directly.
     */
    private class DomobListener implements IndependentVideoListener {

        @Override
        public void videoDidStartLoad() {
            Log.d(TAG, "Domob videoDidStartLoad");
            isCacheReady = false;
        }

        @Override
        public void videoDidFinishLoad(boolean result) {
            Log.d(TAG, "Domob videoDidFinishLoad-->" + result);
            // A false result is only logged; status and the cache flag keep their earlier values.
            if (result) {
                isCacheReady = true;
                mStatusCode = 2;
                if (mVideoEventListener != null) {
                    mVideoEventListener.onVideoReady(mActivity, mOurBlockId);
                }
            }
        }

        @Override
        public void videoDidLoadError(String s) {
            Log.e(TAG, "Domob videoPlayError-->" + s);
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoFailed(mActivity, mOurBlockId);
            }
            isReward = false;
        }

        @Override
        public void videoDidClosed() {
            Log.d(TAG, "Domob videoDidClosed");
            Log.d(TAG, "Domob isReward-->" + isReward);
            // Reward analytics fire only if videoCompletePlay came before the close. The flag is
            // cleared afterwards so the next play starts unrewarded.
            if (isReward) {
                AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId, Config.TYPE_REWARD, VERSION, NAME);
            }
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoFinished(mActivity, mOurBlockId, isReward);
            }
            isReward = false;
        }

        @Override
        public void videoCompletePlay() {
            Log.d(TAG, "Domob videoCompletePlay");
            isReward = true;
            AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId, Config.END_VIDEO, VERSION, NAME);
        }

        @Override
        public void videoPlayError(String s) {
            Log.e(TAG, "Domob videoPlayError-->" + s);
            if (mVideoEventListener != null) {
                mVideoEventListener.onPlayFailed(mActivity, mOurBlockId);
            }
            isReward = false;
        }

        @Override
        public void videoWillPresent() {
            Log.d(TAG, "Domob videoWillPresent");
            AnalysisBuilder.getInstance().postEvent(mActivity, "", Config.START_VIDEO, VERSION, NAME);
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoStarted(mActivity, mOurBlockId);
            }
        }

        @Override
        public void videoVailable(IndependentVideoAvailableState independentVideoAvailableState) {
            // Only these three states are handled; any other state leaves status and the cache
            // flag unchanged.
            switch (independentVideoAvailableState) {
                case VideoStateDownloading:
                    Log.d(TAG, "Domob VideoStateDownloading");
                    isCacheReady = false;
                    mStatusCode = 4;//失败或者未就绪
                    break;
                case VideoStateFinishedCache:
                    Log.d(TAG, "Domob VideoStateFinishedCache");
                    isCacheReady = true;
                    mStatusCode = 2;//成功且已就绪
                    AnalysisBuilder.getInstance().postEvent(mContext, "", Config.CACHE_READY, VERSION, NAME);
                    break;
                case VideoStateNoExist:
                    Log.d(TAG, "Domob VideoStateNoExist");
                    isCacheReady = false;
                    mStatusCode = 4;//失败或者未就绪
                    break;
            }
        }
    }

}
