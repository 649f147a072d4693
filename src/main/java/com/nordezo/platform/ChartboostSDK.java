/*
 * Wraps the Chartboost SDK's rewarded video for the "Default" location behind the BasePlatform
 * interface. The first preload posts a runnable to the UI thread that starts the SDK, installs the
 * inner delegate and requests a cached video. Later preloads only re-request the cache when none
 * is held. show plays the cached video or reports a play failure. The delegate callbacks update
 * the shared mStatusCode and isReward, post analytics events and forward each event to the
 * listener that preload stored, so preload must run before show for events to reach a listener.
 */
package com.nordezo.platform;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.nordezo.analysis.AnalysisBuilder;
import com.nordezo.listener.VideoEventListener;
import com.nordezo.videoAdControlDemo.Config;
import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

public class ChartboostSDK extends BasePlatform {
    public static final String NAME = "Chartboost";
    public static final String CLASS_NAME = "com.chartboost.sdk.Chartboost";
    private static final String VERSION = "6.5.1";
    private static final String TAG = "VideoAd_Chartboost";
    private Activity mActivity;
    private String mBlockId;
    private ChartboostSDKDelegate mDelegate;
    private VideoEventListener mVideoEventListener;
    private int mStatusCode = 0;
    /**
     * Set by the completion callback and read when the video is dismissed, so the reward outcome
     * reaches the listener once, at dismissal.
     */
    public boolean isReward = false;
    private String mOurBlockId;

    @Override
    public String getPlatformName() {
        return null;
    }

    @Override
    public int getStatusCode() {
        // Polls the SDK on each call: a cached video lifts the code to 2 even if no cache callback
        // has arrived yet; otherwise the last code set by preload, show or the delegate is
        // returned.
        if (Chartboost.hasRewardedVideo("Default"))
            mStatusCode = 2;
        return mStatusCode;
    }

    /**
     * The lifecycle forwards do nothing until preload or show has stored an activity.
     */
    public void onStart() {
        if (mActivity != null) {
            Chartboost.onStart(mActivity);
        }
    }

    public void onResume() {
        if (mActivity != null) {
            Chartboost.onResume(mActivity);
        }
    }

    public void onPause() {
        if (mActivity != null) {
            Chartboost.onPause(mActivity);
        }
    }

    public void onStop() {
        if (mActivity != null) {
            Chartboost.onStop(mActivity);
        }
    }

    public void onDestroy() {
        if (mActivity != null) {
            Chartboost.onStop(mActivity);
        }
    }

    @Override
    public void preload(final Activity activity, final String appkey, String blockId, final String appSecret, VideoEventListener listener) {
        Class clazz;
        try {
            // Class.forName throws when the SDK class is not on the classpath, and the catch
            // returns before any field is touched.
            clazz = Class.forName(CLASS_NAME);
            if (clazz == null) {
                Log.v(TAG, NAME + " is not exist!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // Both checks return before the listener or activity is stored, so a rejected call leaves
        // earlier state in place.
        if (TextUtils.isEmpty(appkey)) {
            Log.e(TAG, "appkey not be null");
            return;
        }
        if (listener == null) {
            Log.e(TAG, "videoEventListener not be null");
            return;
        }
        mVideoEventListener = listener;
        mActivity = activity;
        mBlockId = blockId;
        Log.v(TAG, NAME + " preload: " + activity + " " + appkey + " " + blockId);
        // mDelegate marks whether the SDK was started. It is assigned inside the posted runnable,
        // so it stays null until that runnable has run on the UI thread.
        if (mDelegate == null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, NAME + " appkey-->" + appkey);
                    // mOurBlockId is assigned only in show, so this event carries the id of the
                    // latest show call, or null before the first one.
                    AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId, Config.CACHE_START, VERSION, NAME);
                    Chartboost.startWithAppId(mActivity, appkey, appSecret);
                    // With automatic activity callbacks off, the SDK hears of lifecycle changes
                    // only through the onStart, onResume, onPause and onStop methods above.
                    Chartboost.setActivityCallbacks(false);
                    mDelegate = new ChartboostSDKDelegate();
                    // The delegate is installed before onCreate and the cache request, so
                    // callbacks from this first request reach it.
                    Chartboost.setDelegate(mDelegate);
                    Chartboost.onCreate(mActivity);
                    Chartboost.onStart(mActivity);
                    Chartboost.cacheRewardedVideo("Default");
                    mStatusCode = 1;
                }
            });
        } else {
            // Example: on a second preload with a video already cached, the code becomes 2 and no
            // request is made; with none cached, CACHE_START is posted, the code becomes 1 and
            // caching is requested again.
            if (!Chartboost.hasRewardedVideo("Default")) {
                AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId, Config.CACHE_START, VERSION, NAME);
                mStatusCode = 1;
                Chartboost.cacheRewardedVideo("Default");
            } else {
                mStatusCode = 2;
            }
        }
    }

    @Override
    public void show(final Activity activity, String blockId, final String ourBlockId) {
        Log.v(TAG, NAME + " show: " + activity + " " + blockId + " " + ourBlockId);
        mActivity = activity;
        mBlockId = blockId;
        mOurBlockId = ourBlockId;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Chartboost.hasRewardedVideo("Default")) {
                    Chartboost.showRewardedVideo("Default");
                } else {
                    // The failure path needs a listener from preload; without one the status code
                    // is left unchanged.
                    if (mVideoEventListener != null) {
                        mVideoEventListener.onPlayFailed(mActivity, ourBlockId);
                        mStatusCode = 4;
                    }
                }
            }
        });
    }

    /**
     * Translates SDK callbacks into analytics events and listener calls, all keyed by the outer
     * mActivity and mOurBlockId.
     */
    private class ChartboostSDKDelegate extends ChartboostDelegate {
        private static final String TAG = "ChartboostBeanDeletege";

        @Override
        public void didInitialize() {
            Log.v(TAG, "Chartboost SDK is initialized and ready!");
            super.didInitialize();
        }

        @Override
        public void didCacheRewardedVideo(String location) {
            super.didCacheRewardedVideo(location);
            Log.v(TAG, "Chartboost didCacheRewardedVideo");
            AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId, Config.CACHE_READY, VERSION, NAME);
            // Code 2 here matches what getStatusCode derives from hasRewardedVideo.
            mStatusCode = 2;
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoReady(mActivity, mOurBlockId);
            }
        }

        @Override
        public void didClickRewardedVideo(String location) {
            Log.v(TAG, "Chartboost didClickRewardedVideo");
            super.didClickRewardedVideo(location);
            AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId, Config.TYPE_CLICK, VERSION, NAME);
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoClick(mActivity, mOurBlockId);
            }
        }

        @Override
        public void didDisplayRewardedVideo(String location) {
            Log.v(TAG, "Chartboost didDisplayRewardedVideo");
            super.didDisplayRewardedVideo(location);
            // Code 3 stays in place until a later preload or cache callback changes it.
            mStatusCode = 3;
            AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId, Config.START_VIDEO, VERSION, NAME);
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoStarted(mActivity, mOurBlockId);
            }
        }

        @Override
        public void didDismissRewardedVideo(String location) {
            Log.v(TAG, "Chartboost didDismissRewardedVideo");
            super.didDismissRewardedVideo(location);
            // Reward and end-video events are posted only when the completion callback ran before
            // this dismissal.
            if (isReward) {
                AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId, Config.TYPE_REWARD, VERSION, NAME);
                AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId, Config.END_VIDEO, VERSION, NAME);
            }
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoFinished(mActivity, mOurBlockId, isReward);
                isReward = false;
            }
        }

        @Override
        public void didCompleteRewardedVideo(String location, int rewardAmount) {
            Log.v(TAG, "Chartboost didCompleteRewardedVideo");
            super.didCompleteRewardedVideo(location, rewardAmount);
            // Only the flag is recorded here; reporting waits for didDismissRewardedVideo.
            isReward = true;
        }

        @Override
        public void didFailToLoadRewardedVideo(String location, CBError.CBImpressionError error) {
            Log.v(TAG, "Chartboost didFailToLoadRewardedVideo error-->" + error.toString());
            super.didFailToLoadRewardedVideo(location, error);
            isReward = false;
            // Code 4 with no cached video makes the next preload request caching again through the
            // else branch.
            mStatusCode = 4;
            if (mVideoEventListener != null) {
                mVideoEventListener.onVideoFailed(mActivity, mOurBlockId);
            }
        }

        @Override
        public boolean shouldDisplayRewardedVideo(String location) {
            Log.v(TAG, "Chartboost shouldDisplayRewardedVideo");
            // Returns the superclass answer, so display is not gated here.
            return super.shouldDisplayRewardedVideo(location);
        }
    }
}
