/*
 * Implements AYFactory by turning each method into a numbered call on a BridgeMapProxy over the
 * supplied map, so the factory's real implementation sits behind a plain Map. The two bridge
 * getters wrap the map returned for ids 6 and 7 in the matching proxy type.
 */
package com.veltatra.client.ads;

import android.app.Activity;
import android.app.Service;
import android.content.Context;

import java.util.Map;

public class AYFactoryMapProxy implements AYFactory {

    private final BridgeMapProxy proxy;

    public AYFactoryMapProxy(Map map) {
        this.proxy = new BridgeMapProxy(map);
    }

    @Override
    public void initSdk(Context context, Map params) {
        proxy.invoke(1, context, params);
    }

    @Override
    public void onResume() {
        // Ids here differ from the activity bridge's table: in this factory pause is 3 and resume
        // is 4.
        proxy.invoke(4);
    }

    @Override
    public void onPause() {
        proxy.invoke(3);
    }

    @Override
    public void release() {
        proxy.invoke(2);
    }

    @Override
    public void showAdVideo(Activity activity) {
        proxy.invoke(5, activity);
    }

    @Override
    public ActivityBridge getActivityBridge(Activity activity) {
        return new AdActivityBridgeMapProxy(proxy.invoke(6, activity));
    }

    @Override
    public ServiceBridge getServiceBridge(Service service) {
        return new ServiceBridgeMapProxy(proxy.invoke(7, service));
    }
}
