// Stand-in for the Unity Ads SDK: initialize with a game id loads an ad for the stand-in's one
// placement while a network is up (each initialize loads again) and reports it ready; show plays
// it through, reporting start and a completed finish. Callbacks come on the main thread.
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public final class UnityAds {
    public enum UnityAdsError {
        INVALID_ARGUMENT, INITIALIZE_FAILED, SHOW_ERROR
    }

    public enum FinishState {
        SKIPPED, COMPLETED
    }

    private static final String PLACEMENT_ID = "rewardedVideo";
    private static volatile IUnityAdsListener listener;
    private static volatile boolean ready;

    private UnityAds() {
    }

    public static void setDebugMode(boolean debug) {
    }

    public static void initialize(final Activity activity, final String gameId, IUnityAdsListener adsListener) {
        listener = adsListener;
        post(() -> {
            NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (TextUtils.isEmpty(gameId)) {
                listener.onUnityAdsError(UnityAdsError.INVALID_ARGUMENT, "game id missing");
            } else if (info == null || !info.isConnected()) {
                listener.onUnityAdsError(UnityAdsError.INITIALIZE_FAILED, "network unavailable");
            } else {
                ready = true;
                listener.onUnityAdsReady(PLACEMENT_ID);
            }
        });
    }

    public static boolean isReady() {
        return ready;
    }

    public static void show(Activity activity) {
        post(() -> {
            if (!ready) {
                if (listener != null) listener.onUnityAdsError(UnityAdsError.SHOW_ERROR, "no ad ready");
                return;
            }
            ready = false;
            listener.onUnityAdsStart(PLACEMENT_ID);
            post(() -> listener.onUnityAdsFinish(PLACEMENT_ID, FinishState.COMPLETED));
        });
    }

    private static void post(Runnable step) {
        new Handler(Looper.getMainLooper()).post(step);
    }
}
