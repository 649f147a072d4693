// Stand-in for the DianView video SDK's engine: init asks its server (here: answers from whether a
// network is up and an app key is given) and replies with the raw JSON; a video is buffered after
// a good init and again after each show; a show reports start, reward and close. A run may set
// reply, the server's raw reply to init (null: the answer above; a reply set buffers nothing).
package com.zalbevo.video;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.text.TextUtils;

public class DianViewVideo {
    private static boolean buffered;
    private static String reply;

    public static void init(final Activity activity, final String appKey, final DianViewListener listener) {
        new Handler(activity.getMainLooper()).post(() -> {
            NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (info == null || !info.isConnected()) {
                listener.onVideoError("network unavailable");
                return;
            }
            buffered = !TextUtils.isEmpty(appKey) && reply == null;
            listener.onComplete(new VideoCommon(reply != null ? reply : "{\"status\":" + (buffered ? 1 : 0) + "}"));
        });
    }

    public static boolean canShowBuffer(Activity activity, String blockId) {
        return buffered;
    }

    public static void playBuffer(Activity activity, String blockId, ScreenOrientationTpye orientation,
                                  final DianViewVideoPlayListener listener) {
        Handler main = new Handler(activity.getMainLooper());
        if (!buffered) {
            main.post(listener::onVideoPlayFail);
            return;
        }
        buffered = false;
        main.post(listener::onVideoPlaySuccess);
        main.post(() -> {
            listener.onVideoPlayAwardSuccess();
            listener.onVideoPlayClose();
            buffered = true;
        });
    }
}
