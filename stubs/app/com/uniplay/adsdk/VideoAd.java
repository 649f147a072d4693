// Stand-in for the Uniplay ad SDK's video ad (one shared instance): a load with an app id gets a
// video while a network is up; a play reports start, progress, completion and close. Callbacks
// come on the main thread.
package com.uniplay.adsdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class VideoAd {
    private static final int VIDEO_MILLIS = 15000;
    private static VideoAd instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Activity activity;
    private String appId;
    private VideoAdListener listener;
    private volatile boolean ready;

    public static synchronized VideoAd getInstance() {
        if (instance == null) instance = new VideoAd();
        return instance;
    }

    public VideoAd init(Activity activity, String appId, VideoAdListener listener) {
        this.activity = activity;
        this.appId = appId;
        this.listener = listener;
        return this;
    }

    public void loadVideoAd() {
        main.post(() -> {
            NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            ready = false;
            if (TextUtils.isEmpty(appId)) listener.onVideoAdFailed("app id missing");
            else if (info == null || !info.isConnected()) listener.onVideoAdFailed("network unavailable");
            else {
                ready = true;
                listener.onVideoAdReady();
            }
        });
    }

    public void playVideoAd() {
        main.post(() -> {
            if (!ready) {
                listener.onVideoAdFailed("no video loaded");
                return;
            }
            ready = false;
            listener.onVideoAdStart();
            main.post(() -> listener.onVideoAdProgress(VIDEO_MILLIS, VIDEO_MILLIS));
            main.post(listener::onVideoAdComplete);
            main.post(listener::onVideoAdClose);
        });
    }
}
