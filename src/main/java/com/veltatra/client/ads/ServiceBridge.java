/*
 * Declares the same signatures as the Android Service lifecycle methods, so a Service's callbacks
 * can be passed through one to one.
 */
package com.veltatra.client.ads;

import android.content.Intent;
import android.os.IBinder;

public interface ServiceBridge {
    void onCreate();

    void onDestroy();

    IBinder onBind(Intent intent);

    void onRebind(Intent intent);

    boolean onUnbind(Intent intent);

    int onStartCommand(Intent intent, int flags, int startId);
}
