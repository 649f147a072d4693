// Stand-in for the Smaato SOMA SDK's rewarded video: a load with a publisher id and an adspace id
// set (positive) gets a video while a network is up; show plays it through (start, quartiles,
// completion) and closes it, reporting each on the main thread.
package com.smaato.soma.video;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class RewardedVideo {
    public static class AdSettings {
        private long publisherId, adspaceId;

        public void setPublisherId(long id) {
            publisherId = id;
        }

        public void setAdspaceId(long id) {
            adspaceId = id;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final AdSettings adSettings = new AdSettings();
    private final Context context;
    private RewardedVideoListener listener;
    private volatile boolean ready;

    public RewardedVideo(Context context) {
        this.context = context;
    }

    public void setRewardedVideoListener(RewardedVideoListener listener) {
        this.listener = listener;
    }

    /** With auto close off the user closes the ended video; the stand-in closes it for the user. */
    public void disableAutoClose(boolean disable) {
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public void asyncLoadNewBanner() {
        main.post(() -> {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            ready = adSettings.publisherId > 0 && adSettings.adspaceId > 0 && info != null && info.isConnected();
            if (listener == null) return;
            if (ready) listener.onReadyToShow();
            else listener.onFailedToLoadAd();
        });
    }

    public void show() {
        main.post(() -> {
            if (!ready || listener == null) return;
            ready = false;
            listener.onWillShow();
            listener.onRewardedVideoStarted();
            main.post(listener::onFirstQuartileCompleted);
            main.post(listener::onSecondQuartileCompleted);
            main.post(listener::onThirdQuartileCompleted);
            main.post(listener::onRewardedVideoCompleted);
            main.post(listener::onWillClose);
        });
    }
}
