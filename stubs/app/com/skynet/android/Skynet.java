// Stand-in for the sign-in SDK: initialize completes on the main thread with no user signed in.
package com.skynet.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Skynet {

    public interface SkynetInterface {
        void onUserLoggedIn(SkynetUser user);

        void onSdkInitializeCompleted();
    }

    public static void initialize(Activity activity, SkynetSettings settings, final SkynetInterface listener, boolean autoLogin) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSdkInitializeCompleted();
            }
        });
    }

    public static void onActivityCreate(Activity activity) {
    }
}
