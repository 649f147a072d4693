// Stand-in for the Yumi ads SDK's rewarded media: a request with a slot id prepares a video while
// a network is up (else it tries again later); readiness is polled through isMediaPrepared.
// showMedia reports exposure, the incentive and the close on the main thread, then prepares the
// next video by itself (with closedEarly set by a run, the user closes the video before its end:
// no incentive).
package com.yumi.android.sdk.ads.publish;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.yumi.android.sdk.ads.publish.listener.IYumiMediaListener;

public class YumiMedia {
    private static final long RETRY_MILLIS = 30000;
    private static volatile boolean closedEarly;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final String slotId;
    private IYumiMediaListener listener;
    private volatile boolean prepared;

    public YumiMedia(Activity activity, String slotId) {
        this.activity = activity;
        this.slotId = slotId;
    }

    public void setMediaEventListner(IYumiMediaListener listener) {
        this.listener = listener;
    }

    public void requestYumiMedia() {
        main.post(this::load);
    }

    private void load() {
        NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (TextUtils.isEmpty(slotId)) return;
        if (info == null || !info.isConnected()) main.postDelayed(this::load, RETRY_MILLIS);
        else prepared = true;
    }

    public boolean isMediaPrepared() {
        return prepared;
    }

    public void showMedia() {
        main.post(() -> {
            if (!prepared || listener == null) return;
            prepared = false;
            listener.onMediaExposure();
            if (!closedEarly) main.post(listener::onMediaIncentived);
            main.post(listener::onMediaClosed);
            main.post(this::load);
        });
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestory() {
        main.removeCallbacksAndMessages(null);
    }
}
