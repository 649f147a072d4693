/*
 * Adapts the DorraRex engine to BasePlatform. preload checks by reflection that the engine class
 * is present, registers one listener on the engine singleton, and either marks the ad ready or
 * asks the engine to load one. show starts playback only when ready, and the inner listener turns
 * engine callbacks into mStatusCode changes, analytics events and VideoEventListener calls.
 * mActivity, mOurBlockId, isShowing and isReward are shared between show and these callbacks.
 */
package com.nordezo.platform;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.dorrarex.SDK.AdEventType;
import com.dorrarex.SDK.Dorrarex;
import com.nordezo.analysis.AnalysisBuilder;
import com.nordezo.listener.VideoEventListener;
import com.nordezo.videoAdControlDemo.Config;

/**
 * DorraRex adapter. The engine plays its ad in InterstitialFADActivity and reports that screen's
 * events back: Play starts, Finished earns the reward, Action is a click, Close ends the show.
 */
public class DorraRexSDK extends BasePlatform {
    public static final String NAME = "DorraRex";
    public static final String CLASS_NAME = "com.dorrarex.SDK.Dorrarex";
    private static final String VERSION = "1.0";
    private static final String TAG = "VideoAd_DorraRex";

    /**
     * Goes to LOADING or READY in preload, READY or FAILED on load callbacks, FINISHED on play and
     * close, and back to INIT in onDestroy.
     */
    private int mStatusCode = Config.STATUS_CODE_INIT;
    private Activity mActivity;
    private VideoEventListener mVideoEventListener;
    private DorraRexListener mListener;
    /**
     * Empty until show receives a non-empty id; callbacks before that report "".
     */
    private String mOurBlockId = "";
    /**
     * Holds showAd's return value; while false, onAdEvent ignores every event.
     */
    private boolean isShowing;
    /**
     * Set on the first Finished event of a show, cleared when a show starts and after Close, so
     * one show earns at most one reward.
     */
    private boolean isReward;

    public DorraRexSDK() {
    }

    /**
     * The engine keeps no state per activity: nothing to forward.
     */
    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Detaches the listener from the engine singleton so the next preload registers a fresh one.
     */
    public void onDestroy() {
        if (mListener != null) {
            Dorrarex.sharedInstance().setListener(null);
            mListener = null;
        }
        mStatusCode = Config.STATUS_CODE_INIT;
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
            // A missing engine class throws ClassNotFoundException, so preload returns with the
            // status unchanged.
            Class<?> clazz = Class.forName(CLASS_NAME);
            if (clazz == null) {
                throw new RuntimeException("DorraRex is not exist!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Log.v(TAG, "DorraRex preload: " + pActivity + " " + pAppkey + " " + pBlockId);
        mActivity = pActivity;
        mVideoEventListener = pVideoEventListener;
        // Posted with an empty block id, since preload receives no ourBlockId.
        AnalysisBuilder.getInstance().postEvent(pActivity, "", Config.CACHE_START, VERSION, NAME);
        // Registered only once; later preloads reuse it but replace mActivity and
        // mVideoEventListener, which it reads.
        if (mListener == null) {
            mListener = new DorraRexListener();
            Dorrarex.sharedInstance().setListener(mListener);
        }
        // An ad the engine already holds makes preload READY at once, with no loadAd call and no
        // onVideoReady.
        if (Dorrarex.sharedInstance().isReady()) {
            mStatusCode = Config.STATUS_CODE_READY;
        } else {
            mStatusCode = Config.STATUS_CODE_LOADING;
            Dorrarex.sharedInstance().loadAd(pActivity, pAppkey, pBlockId);
        }
    }

    @Override
    public void show(Activity pActivity, String pBlockId, String pOurBlockId) {
        // An empty id keeps the previous one, so callbacks keep reporting the last non-empty block
        // id.
        if (!TextUtils.isEmpty(pOurBlockId)) {
            mOurBlockId = pOurBlockId;
        }
        // Only a ready ad is shown; otherwise nothing plays and no callback fires.
        if (mStatusCode == Config.STATUS_CODE_READY && pActivity != null) {
            AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId, Config.SHOW_VIDEO, VERSION, NAME);
            mActivity = pActivity;
            // Reset before showing so a reward from an earlier show cannot carry over.
            isReward = false;
            // If showAd returns false, isShowing stays false and the events that follow are
            // dropped.
            isShowing = Dorrarex.sharedInstance().showAd(pActivity);
        }
    }

    private class DorraRexListener implements Dorrarex.Listener {
        @Override
        public void onAdLoaded() {
            Log.d(TAG, "DorraRex onAdLoaded");
            // READY is what show requires; the event and callback use the activity from the last
            // preload or show.
            mStatusCode = Config.STATUS_CODE_READY;
            AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId, Config.CACHE_READY, VERSION, NAME);
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoReady(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onAdFailed(String reason) {
            Log.d(TAG, "DorraRex onAdFailed-->" + reason);
            // show then plays nothing until a later load reports success.
            mStatusCode = Config.STATUS_CODE_FAILED;
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoFailed(mActivity, mOurBlockId);
            }
        }

        @Override
        public void onAdEvent(AdEventType type, float value) {
            Log.d(TAG, "DorraRex onAdEvent-->" + type + " " + value);
            // Events of a screen this adapter did not open are not ours.
            if (!isShowing) {
                return;
            }
            if (type == AdEventType.AD_EVENT_TYPE_Play) {
                mStatusCode = Config.STATUS_CODE_FINISHED;
                AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId, Config.START_VIDEO, VERSION, NAME);
                if (mVideoEventListener != null) {
                    mVideoEventListener.onVideoStarted(mActivity, mOurBlockId);
                }
            } else if (type == AdEventType.AD_EVENT_TYPE_Finished && !isReward) {
                isReward = true;
                if (mVideoEventListener != null) {
                    mVideoEventListener.onVideoReward(mActivity, mOurBlockId);
                }
            } else if (type == AdEventType.AD_EVENT_TYPE_Action) {
                AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId, Config.TYPE_CLICK, VERSION, NAME);
                if (mVideoEventListener != null) {
                    mVideoEventListener.onVideoClick(mActivity, mOurBlockId);
                }
            } else if (type == AdEventType.AD_EVENT_TYPE_Close) {
                // Close ends the show: later events are ignored until the next successful showAd,
                // and the reward stat goes out before the end stat only if a Finished came first.
                isShowing = false;
                mStatusCode = Config.STATUS_CODE_FINISHED;
                if (isReward) {
                    AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId, Config.TYPE_REWARD, VERSION, NAME);
                }
                AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId, Config.END_VIDEO, VERSION, NAME);
                if (mVideoEventListener != null) {
                    mVideoEventListener.onVideoFinished(mActivity, mOurBlockId, isReward);
                }
                // Cleared only after the finished callback has received the flag.
                isReward = false;
            }
        }
    }
}
