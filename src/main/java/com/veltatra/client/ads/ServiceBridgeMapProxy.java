/*
 * Turns each Service callback into a call on a function-id map through BridgeMapProxy. The
 * callback's arguments follow the id, and the answer is converted back to the callback's return
 * type.
 */
package com.veltatra.client.ads;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Map;

/**
 * forwards ServiceBridge calls to a function-id map: 1 onCreate, 2 onDestroy, 3 onBind, 4
 * onRebind, 5 onUnbind, 6 onStartCommand. A missing answer gives the Service defaults.
 */
public class ServiceBridgeMapProxy implements ServiceBridge {

    private final BridgeMapProxy proxy;

    public ServiceBridgeMapProxy(Map bridgeMap) {
        this.proxy = new BridgeMapProxy(bridgeMap);
    }

    @Override
    public void onCreate() {
        proxy.invoke(1);
    }

    @Override
    public void onDestroy() {
        proxy.invoke(2);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return proxy.invoke(3, intent);
    }

    @Override
    public void onRebind(Intent intent) {
        proxy.invoke(4, intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Boolean result = proxy.invoke(5, intent);
        // A null answer, such as from a map that does not handle id 5, counts as false, so the
        // system will not call onRebind.
        return result != null && result;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Integer result = proxy.invoke(6, intent, flags, startId);
        // flags and startId travel as Integer arguments, and a null answer falls back to
        // START_STICKY.
        return result != null ? result : Service.START_STICKY;
    }
}
