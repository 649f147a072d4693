/*
 * Sending side of the activity bridge: each ActivityBridge callback becomes a BridgeMapProxy call
 * with ids 1 to 9, matching AdActivityBridgeMap's switch. If the wrapped map is null, the void
 * calls do nothing.
 */
package com.veltatra.client.ads;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.Map;

/**
 * forwards ActivityBridge calls to a function-id map
 */

public class AdActivityBridgeMapProxy implements ActivityBridge {

    private final BridgeMapProxy proxy;

    public AdActivityBridgeMapProxy(Map bridgeMap) {
        this.proxy = new BridgeMapProxy(bridgeMap);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, ActivityBridge superBridge) {
        // The super bridge is wrapped as a map bridge so it can be called back through ids;
        // AdActivityBridgeMap case 1 turns such a map back into an ActivityBridge.
        proxy.invoke(1, savedInstanceState, new AdActivityBridgeMap(superBridge));
    }

    @Override
    public void onDestroy() {
        proxy.invoke(2);
    }

    @Override
    public void onStart() {
        proxy.invoke(3);
    }

    @Override
    public void onStop() {
        proxy.invoke(4);
    }

    @Override
    public void onPause() {
        proxy.invoke(5);
    }

    @Override
    public void onResume() {
        proxy.invoke(6);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        proxy.invoke(7, requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return proxy.invoke(8, keyCode, event);
    }

    @Override
    public void onBackPressed() {
        proxy.invoke(9);
    }
}
