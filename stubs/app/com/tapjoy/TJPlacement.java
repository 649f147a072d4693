// Stand-in for the Tapjoy SDK's placement: a request after a successful connect makes content
// available and then ready; showContent (from any thread) shows it once, reporting show, video
// start, video complete and dismissal on the main thread (with closedEarly set by a run, the user
// closes the video before its end: no video complete).
package com.tapjoy;

import android.content.Context;

public class TJPlacement {
    private static volatile boolean closedEarly;
    private final Context context;
    private final TJPlacementListener listener;
    private TJPlacementVideoListener videoListener;
    private volatile boolean available, ready;

    public TJPlacement(Context context, String placementName, TJPlacementListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setVideoListener(TJPlacementVideoListener listener) {
        videoListener = listener;
    }

    public boolean isContentAvailable() {
        return available;
    }

    public boolean isContentReady() {
        return ready;
    }

    public void requestContent() {
        Tapjoy.post(() -> {
            available = ready = false;
            if (!Tapjoy.connected || !Tapjoy.online(context)) {
                listener.onRequestFailure(this, new TJError(Tapjoy.connected ? "network unavailable" : "not connected"));
                return;
            }
            available = true;
            listener.onRequestSuccess(this);
            Tapjoy.post(() -> {
                ready = true;
                listener.onContentReady(this);
            });
        });
    }

    public void showContent() {
        Tapjoy.post(() -> {
            if (!ready) return;
            available = ready = false;
            listener.onContentShow(this);
            if (videoListener != null) {
                videoListener.onVideoStart(this);
                if (!closedEarly) Tapjoy.post(() -> videoListener.onVideoComplete(this));
            }
            Tapjoy.post(() -> listener.onContentDismiss(this));
        });
    }
}
