// Stand-in for the Chartboost SDK: a session started with an app id and signature caches a
// rewarded video for a location while a network is up, and shows it, reporting display,
// completion and dismissal to the delegate, all on the main thread.
package com.chartboost.sdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.chartboost.sdk.Model.CBError.CBImpressionError;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class Chartboost {
    /**
     * The reward is fixed at 1 in this stub, while the real SDK reports the amount configured for
     * the app.
     */
    private static final int REWARD_AMOUNT = 1;
    private static final Set<String> cached = Collections.synchronizedSet(new HashSet<String>());
    private static ChartboostDelegate delegate = new ChartboostDelegate();
    private static Activity activity;
    private static boolean started;

    private Chartboost() {
    }

    public static void startWithAppId(Activity host, String appId, String appSignature) {
        activity = host;
        started = !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appSignature);
        if (started) post(() -> delegate.didInitialize());
    }

    /** The stand-in registers no activity callbacks either way; the host forwards them. */
    public static void setActivityCallbacks(boolean enabled) {
    }

    public static void setDelegate(ChartboostDelegate d) {
        delegate = d != null ? d : new ChartboostDelegate();
    }

    public static void onCreate(Activity host) {
        activity = host;
    }

    public static void onStart(Activity host) {
        activity = host;
    }

    public static void onResume(Activity host) {
        activity = host;
    }

    public static void onPause(Activity host) {
    }

    public static void onStop(Activity host) {
    }

    public static boolean hasRewardedVideo(String location) {
        return cached.contains(location);
    }

    public static void cacheRewardedVideo(final String location) {
        post(() -> {
            if (!started) delegate.didFailToLoadRewardedVideo(location, CBImpressionError.SESSION_NOT_STARTED);
            else if (!online(activity)) delegate.didFailToLoadRewardedVideo(location, CBImpressionError.INTERNET_UNAVAILABLE);
            else {
                cached.add(location);
                delegate.didCacheRewardedVideo(location);
            }
        });
    }

    public static void showRewardedVideo(final String location) {
        post(() -> {
            if (!cached.contains(location)) {
                delegate.didFailToLoadRewardedVideo(location, CBImpressionError.NO_AD_FOUND);
            } else if (delegate.shouldDisplayRewardedVideo(location)) {
                cached.remove(location);
                delegate.didDisplayRewardedVideo(location);
                // Completion and dismissal are posted right after display with no video playing,
                // unlike the real SDK, where they come after the user watches and closes the ad.
                post(() -> delegate.didCompleteRewardedVideo(location, REWARD_AMOUNT));
                post(() -> delegate.didDismissRewardedVideo(location));
            }
        });
    }

    private static boolean online(Context context) {
        NetworkInfo info = context == null ? null
                : ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static void post(Runnable step) {
        new Handler(Looper.getMainLooper()).post(step);
    }
}
