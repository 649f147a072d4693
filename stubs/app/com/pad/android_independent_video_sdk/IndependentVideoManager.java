// Stand-in for the Domob independent video SDK (one shared instance from newInstance()): init with
// a publisher id loads a video after the call returns (listeners added right after init hear of
// it), while a network is up, reporting the load (a video cached before is reported available at
// once); a present plays it (will present, complete, closed) and loads the next one by itself. A
// check reports the state and loads when nothing is cached or loading. Callbacks come on the main
// thread.
package com.pad.android_independent_video_sdk;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IndependentVideoManager {
    private static IndependentVideoManager instance;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<IndependentVideoListener> listeners = new CopyOnWriteArrayList<>();
    private Context context;
    private String publisherId;
    private boolean loading, cached;

    public static synchronized IndependentVideoManager newInstance() {
        if (instance == null) instance = new IndependentVideoManager();
        return instance;
    }

    public void init(Context context, String publisherId) {
        this.context = context.getApplicationContext();
        this.publisherId = publisherId;
        main.post(this::load);
    }

    /** The stand-in shows no alert either way. */
    public void disableShowAlert(Context context, boolean disable) {
    }

    public void addIndependentVideoListener(IndependentVideoListener listener) {
        listeners.add(listener);
    }

    public void removeIndependentVideoListener(IndependentVideoListener listener) {
        listeners.remove(listener);
    }

    private void load() {
        if (loading) return;
        if (cached) {
            for (IndependentVideoListener l : listeners) l.videoVailable(state());
            return;
        }
        loading = true;
        for (IndependentVideoListener l : listeners) {
            l.videoDidStartLoad();
            l.videoVailable(IndependentVideoAvailableState.VideoStateDownloading);
        }
        main.post(() -> {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            loading = false;
            cached = !TextUtils.isEmpty(publisherId) && info != null && info.isConnected();
            for (IndependentVideoListener l : listeners) {
                if (cached) l.videoDidFinishLoad(true);
                else l.videoDidLoadError(TextUtils.isEmpty(publisherId) ? "publisher id missing" : "network unavailable");
            }
        });
    }

    private IndependentVideoAvailableState state() {
        return cached ? IndependentVideoAvailableState.VideoStateFinishedCache
                : loading ? IndependentVideoAvailableState.VideoStateDownloading : IndependentVideoAvailableState.VideoStateNoExist;
    }

    public void checkVideoAvailable(Context context) {
        main.post(() -> {
            if (!cached && !loading && this.context != null) load();
            else for (IndependentVideoListener l : listeners) l.videoVailable(state());
        });
    }

    public void presentIndependentVideo(Activity activity) {
        main.post(() -> {
            if (!cached) {
                for (IndependentVideoListener l : listeners) l.videoPlayError("no video cached");
                return;
            }
            cached = false;
            for (IndependentVideoListener l : listeners) l.videoWillPresent();
            main.post(() -> {
                for (IndependentVideoListener l : listeners) l.videoCompletePlay();
            });
            main.post(() -> {
                for (IndependentVideoListener l : listeners) l.videoDidClosed();
                load();
            });
        });
    }
}
