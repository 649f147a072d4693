// Stand-in for the Vungle publisher SDK: init with an app id loads an ad after the call returns
// (listeners set right after init hear of it), while a network is up, else it reports the ad
// unavailable and tries again later; playAd plays it through (start, view, end) and caches the
// next one. Callbacks come on the main thread.
package com.vungle.publisher;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VunglePub {
    private static final int VIDEO_MILLIS = 15000;
    private static final long RETRY_MILLIS = 30000;
    private static VunglePub instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private Context context;
    private String appId;
    private volatile boolean playable;

    public static synchronized VunglePub getInstance() {
        if (instance == null) instance = new VunglePub();
        return instance;
    }

    public void init(Context context, String appId) {
        this.context = context.getApplicationContext();
        this.appId = appId;
        main.post(this::load);
    }

    private void load() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (TextUtils.isEmpty(appId) || info == null || !info.isConnected()) {
            for (EventListener l : listeners) l.onAdUnavailable(TextUtils.isEmpty(appId) ? "app id missing" : "network unavailable");
            main.postDelayed(this::load, RETRY_MILLIS);
            return;
        }
        playable = true;
        for (EventListener l : listeners) l.onAdPlayableChanged(true);
    }

    public void setEventListeners(EventListener... eventListeners) {
        listeners.clear();
        listeners.addAll(Arrays.asList(eventListeners));
    }

    public void removeEventListeners(EventListener... eventListeners) {
        listeners.removeAll(Arrays.asList(eventListeners));
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public boolean isAdPlayable() {
        return playable;
    }

    @SuppressWarnings("deprecation")
    public void playAd() {
        main.post(() -> {
            if (!playable) {
                for (EventListener l : listeners) l.onAdUnavailable("no ad playable");
                return;
            }
            playable = false;
            for (EventListener l : listeners) l.onAdStart();
            main.post(() -> {
                for (EventListener l : listeners) {
                    l.onVideoView(true, VIDEO_MILLIS, VIDEO_MILLIS);
                    l.onAdEnd(true, false);
                }
                main.post(this::load);
            });
        });
    }
}
