/*
 * Connects Smaato's RewardedVideo to the BasePlatform contract. preload checks that the activity,
 * app key and block id are present and parses both ids to long. It then either builds the
 * RewardedVideo with an anonymous listener or reuses the existing one, applying publisher and
 * adspace ids before each asyncLoadNewBanner. The listener drives statusCode (2 ready, 3 started,
 * 4 failed) and isReward, posts analytics and forwards events to the VideoEventListener. show
 * plays only when statusCode is 2.
 */
package com.nordezo.platform;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.nordezo.analysis.AnalysisBuilder;
import com.nordezo.listener.VideoEventListener;
import com.nordezo.videoAdControlDemo.Config;
import com.smaato.soma.video.RewardedVideo;
import com.smaato.soma.video.RewardedVideoListener;

public class Smaato extends BasePlatform {
    private static final String TAG = "VideoAd_Smaato";
    public static final String NAME = "Smaato";
    public static final String CLASS_NAME = "com.smaato.soma.video.RewardedVideo";
    private VideoEventListener mVideoEventListener;
    private Context mContext;
    private Activity mActivity;
    /**
     * Starts at 0. No path in this class sets 1, so while a load is pending the previous value
     * stays visible.
     */
    private int statusCode = 0;
    private RewardedVideo mRewardedVideo;
    /**
     * Starts empty rather than null, so callbacks before the first show report an empty id.
     */
    private String mOurBlockId = "";
    /**
     * -1 marks an id not yet parsed. After a successful parse the value is fixed: a first preload
     * with "123" stores 123, and a later preload with "456" keeps 123.
     */
    private long mAppkey = -1, mBlockId = -1;
    private boolean isReward = false;
    private static final String VERSION = "5.1.2";

    @Override
    public String getPlatformName() {
        return NAME;
    }

    @Override
    public int getStatusCode() {
        Log.v(TAG, "Smaato getStatusCode: " + statusCode);
        return statusCode;
    }

    @Override
    public void preload(final Activity pActivity, String pAppkey, String pBlockId, String pAppSecret, VideoEventListener pVideoEventListener) {
        Log.v(TAG, "Smaato preload: " + pAppkey + " " + pBlockId);
        Class<?> clazz;
        try {
            clazz = Class.forName(CLASS_NAME);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (clazz != null) {
            // A null argument keeps the listener from an earlier preload instead of clearing it.
            if (pVideoEventListener != null) {
                mVideoEventListener = pVideoEventListener;
            }

            // With no activity there is nothing to build the RewardedVideo on, so only status 4 is
            // recorded.
            if (pActivity == null) {
                Log.v(TAG, "activity error");
                statusCode = 4;
            } else {
                mActivity = pActivity;
                mContext = mActivity.getApplicationContext();

                if (TextUtils.isEmpty(pAppkey)) {
                    Log.e(TAG, "pAppkey error");
                    statusCode = 4;
                } else {
                    if (-1 == mAppkey) {
                        try {
                            // Long.valueOf accepts decimal digits. Input such as "12a" throws
                            // NumberFormatException, which sets status 4 and leaves mAppkey at -1,
                            // so the next preload tries to parse again.
                            mAppkey = Long.valueOf(pAppkey);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                            statusCode = 4;
                        }
                    }
                    if (TextUtils.isEmpty(pBlockId)) {
                        Log.e(TAG, "pBlockId error");
                        statusCode = 4;
                    } else {
                        if (-1 == mBlockId) {
                            try {
                                // Same rule as the app key: a parse failure keeps -1 and retries
                                // on the next preload.
                                mBlockId = Long.valueOf(pBlockId);
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                statusCode = 4;
                            }
                        }
                        // Reached only when both id strings are non-empty; both the first build
                        // and reuse of the RewardedVideo post CACHE_START.
                        AnalysisBuilder.getInstance().postEvent(mContext, "", Config.CACHE_START, VERSION, NAME);
                        // The RewardedVideo and its listener are built only once. Later preloads
                        // apply the ids stored by then and start another load.
                        if (mRewardedVideo == null) {
                            // Built on the first valid activity; later preloads reuse it even if
                            // they pass a different activity.
                            mRewardedVideo = new RewardedVideo(mActivity);

                            mRewardedVideo.setRewardedVideoListener(new RewardedVideoListener() {

                                // Marks status 3, so show refuses to present again until a later
                                // onReadyToShow sets 2.
                                public void onRewardedVideoStarted() {
                                    Log.v(TAG, "onRewardedVideoStarted");
                                    statusCode = 3;
                                    AnalysisBuilder.getInstance().postEvent(mContext, mOurBlockId, Config.START_VIDEO, VERSION, NAME);
                                    if (mVideoEventListener != null) {
                                        mVideoEventListener.onVideoStarted(mActivity, mOurBlockId);
                                    }
                                }

                                public void onRewardedVideoCompleted() {
                                    Log.v(TAG, "onRewardedVideoCompleted");
                                    // The reward is only recorded here; it is reported and cleared
                                    // when onWillClose runs.
                                    isReward = true;
                                    AnalysisBuilder.getInstance().postEvent(mContext, mOurBlockId, Config.END_VIDEO, VERSION, NAME);
                                }

                                public void onReadyToShow() {
                                    Log.v(TAG, "onReadyToShow");
                                    statusCode = 2;
                                    AnalysisBuilder.getInstance().postEvent(mContext, "", Config.CACHE_READY, VERSION, NAME);
                                    if (mVideoEventListener != null) {
                                        mVideoEventListener.onVideoReady(mActivity, mOurBlockId);
                                    }
                                }

                                public void onWillShow() {
                                    Log.v(TAG, "onWillShow");
                                }

                                public void onWillOpenLandingPage() {
                                    Log.v(TAG, "onWillOpenLandingPage");
                                }

                                public void onWillClose() {
                                    Log.v(TAG, "onWillClose");
                                    // Reward analytics depend on onRewardedVideoCompleted having
                                    // come first. The flag is then reset so the next video starts
                                    // unrewarded.
                                    if (isReward) {
                                        AnalysisBuilder.getInstance().postEvent(mContext, mOurBlockId, Config.TYPE_REWARD, VERSION, NAME);
                                    }
                                    if (mVideoEventListener != null) {
                                        mVideoEventListener.onVideoFinished(mActivity, mOurBlockId, isReward);
                                    }
                                    isReward = false;
                                }

                                public void onFirstQuartileCompleted() {
                                    Log.v(TAG, "onFirstQuartileCompleted");
                                }

                                public void onSecondQuartileCompleted() {
                                    Log.v(TAG, "onSecondQuartileCompleted");
                                }

                                public void onThirdQuartileCompleted() {
                                    Log.v(TAG, "onThirdQuartileCompleted");
                                }

                                // Only a load failure moves status to 4 and notifies the listener;
                                // the quartile and landing-page callbacks just log.
                                public void onFailedToLoadAd() {
                                    Log.v(TAG, "onFailedToLoadAd");
                                    statusCode = 4;
                                    if (mVideoEventListener != null) {
                                        mVideoEventListener.onVideoFailed(mActivity, mOurBlockId);
                                    }
                                }
                            });


                            mRewardedVideo.disableAutoClose(true);

                            // The ids must be on the ad settings before asyncLoadNewBanner,
                            // because the load reads them from there.
                            mRewardedVideo.getAdSettings().setPublisherId(mAppkey);
                            mRewardedVideo.getAdSettings().setAdspaceId(mBlockId);

                            mRewardedVideo.asyncLoadNewBanner();
                        } else {
                            // Reuse path: the stored ids are re-applied before each new load, with
                            // no new listener.
                            mRewardedVideo.getAdSettings().setPublisherId(mAppkey);
                            mRewardedVideo.getAdSettings().setAdspaceId(mBlockId);
                            mRewardedVideo.asyncLoadNewBanner();
                        }
                    }
                }
            }
        }

    }

    @Override
    public void show(Activity pActivity, String pBlockId, String pOurBlockId) {
        Log.v(TAG, "Smaato show: " + pOurBlockId);
        if (!TextUtils.isEmpty(pOurBlockId)) {
            mOurBlockId = pOurBlockId;
        }
        // Both the RewardedVideo and status 2 are required. show leaves the status alone; it stays
        // 2 until onRewardedVideoStarted sets 3.
        if (mRewardedVideo != null && statusCode == 2) {
            AnalysisBuilder.getInstance().postEvent(mActivity, mOurBlockId, Config.SHOW_VIDEO, VERSION, NAME);
            mRewardedVideo.show();
        }
    }
}
