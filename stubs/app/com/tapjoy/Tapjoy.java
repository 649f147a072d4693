// Stand-in for the Tapjoy SDK: connect succeeds with an SDK key while a network is up; placements
// (TJPlacement) then request, cache and show content. Callbacks come on the main thread.
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.Hashtable;

public final class Tapjoy {
    static volatile boolean connected;

    private Tapjoy() {
    }

    public static void onActivityStart(Activity activity) {
    }

    public static void onActivityStop(Activity activity) {
    }

    public static void setDebugEnabled(boolean enabled) {
    }

    public static void connect(final Context context, final String sdkKey, Hashtable<String, Object> flags,
                               final TJConnectListener listener) {
        post(() -> {
            connected = !TextUtils.isEmpty(sdkKey) && online(context);
            if (connected) listener.onConnectSuccess();
            else listener.onConnectFailure();
        });
    }

    static boolean online(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    static void post(Runnable step) {
        new Handler(Looper.getMainLooper()).post(step);
    }
}
