package com.nordezo.platform;

import android.app.Activity;
import android.util.Log;

import com.nordezo.listener.VideoEventListener;
import com.nordezo.videoAdControlDemo.Config;

/**
 * AdColony adapter. No AdColony SDK is bundled, so preload stops at the reflection check and the
 * status stays Config.STATUS_CODE_INIT; no SDK calls are wired in.
 */
public class Adcolony extends BasePlatform {
    public static final String NAME = "Adcolony";
    public static final String CLASS_NAME = "com.jirbo.adcolony.AdColonyAd";
    private static final String TAG = "VideoAd_Adcolony";

    private int mStatusCode = Config.STATUS_CODE_INIT;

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
    }

    @Override
    public void show(Activity pActivity, String pBlockId, String pOurBlockId) {
        Log.v(TAG, "Adcolony show: " + pActivity + " " + pOurBlockId);
    }
}
