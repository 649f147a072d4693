package com.nordezo.platform;

import android.app.Activity;
import android.util.Log;

import com.nordezo.analysis.AnalysisBuilder;
import com.nordezo.listener.VideoEventListener;
import com.nordezo.videoAdControlDemo.Config;

/**
 * AdColony adapter. No AdColony SDK is bundled, so preload stops at the reflection check and the
 * status stays Config.STATUS_CODE_INIT. No SDK calls are wired in either: with the class present,
 * preload reports a failed load, and show, never ready, reports onPlayFailed.
 */
public class Adcolony extends BasePlatform {
    public static final String NAME = "Adcolony";
    public static final String CLASS_NAME = "com.jirbo.adcolony.AdColonyAd";
    private static final String VERSION = "1.0";
    private static final String TAG = "VideoAd_Adcolony";

    private int mStatusCode = Config.STATUS_CODE_INIT;
    private VideoEventListener mVideoEventListener;

    /**
     * No SDK session is held: nothing to forward.
     */
    public void onResume() {
        Log.v(TAG, NAME + " onResume");
    }

    public void onPause() {
        Log.v(TAG, NAME + " onPause");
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
    public void preload(Activity pActivity, String pAppkey, String pBlockId, String pAppSecret, VideoEventListener pVideoEventListener) {
        try {
            Class<?> clazz = Class.forName(CLASS_NAME);
            if (clazz == null) {
                throw new RuntimeException("Adcolony is not exist!");
            }
        } catch (Exception e) {
            Log.v(TAG, NAME + " is not exist!");
            return;
        }
        Log.v(TAG, "Adcolony preload: " + pActivity + " " + pAppkey + " " + pBlockId);
        mVideoEventListener = pVideoEventListener;
        AnalysisBuilder.getInstance().postEvent(pActivity, "", Config.CACHE_START, VERSION, NAME);
        mStatusCode = Config.STATUS_CODE_FAILED;
        if (mVideoEventListener != null) {
            mVideoEventListener.onVideoFailed(pActivity, "");
        }
    }

    @Override
    public void show(Activity pActivity, String pBlockId, String pOurBlockId) {
        Log.v(TAG, "Adcolony show: " + pActivity + " " + pOurBlockId);
        if (mStatusCode != Config.STATUS_CODE_READY && mVideoEventListener != null) {
            mStatusCode = Config.STATUS_CODE_FAILED;
            mVideoEventListener.onPlayFailed(pActivity, pOurBlockId);
        }
    }
}
