/*
 * Callbacks a platform adapter uses to report one rewarded video's load, play, click, reward and
 * end, each carrying an activity and the ourBlockId it was shown with; onVideoFinished also says
 * whether the reward was earned.
 */
package com.nordezo.listener;

import android.app.Activity;

/**
 * Events of one platform's rewarded video, reported by the platform adapters.
 */
public interface VideoEventListener {

    void onVideoStarted(Activity activity, String ourBlockId);

    void onVideoReward(Activity activity, String ourBlockId);

    void onVideoReady(Activity activity, String ourBlockId);

    void onVideoPreloadAgain(Activity activity, String ourBlockId);

    void onVideoFinished(Activity activity, String ourBlockId, boolean reward);

    void onVideoFailed(Activity activity, String ourBlockId);

    void onVideoClick(Activity activity, String ourBlockId);

    void onPlayFailed(Activity activity, String ourBlockId);
}
