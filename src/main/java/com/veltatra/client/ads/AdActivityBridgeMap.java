/*
 * Receiving side of the activity bridge: a MapBridge that takes a function id with its arguments
 * and calls the matching ActivityBridge method. It pairs with AdActivityBridgeMapProxy, which
 * sends ids 1 to 9 in the same order, so both tables must change together.
 */
package com.veltatra.client.ads;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import java.util.Map;

/**
 * dispatches function-id calls to an ActivityBridge
 */
public class AdActivityBridgeMap extends MapBridge {

    private final ActivityBridge activityBridge;

    public AdActivityBridgeMap(ActivityBridge activityBridge) {
        this.activityBridge = activityBridge;
    }

    @Override
    public Object get(int funcId, BridgeArgs args) {

        switch (funcId){
            case 1:
                // The second argument is the super bridge's map that the other side calls back
                // into, wrapped again as an ActivityBridge.
                activityBridge.onCreate((Bundle)args.getArg(0), new AdActivityBridgeMapProxy((Map) args.getArg(1)));
                break;
            case 2:
                activityBridge.onDestroy();
                break;
            case 3:
                activityBridge.onStart();
                break;
            case 4:
                activityBridge.onStop();
                break;
            case 5:
                activityBridge.onPause();
                break;
            case 6:
                activityBridge.onResume();
                break;
            case 7:
                // Primitive ints arrive boxed, so they are cast back to Integer before being
                // unboxed into the call.
                activityBridge.onActivityResult((Integer)args.getArg(0), (Integer)args.getArg(1), (Intent)args.getArg(2));
                break;
            case 8:
                // Only key-down yields a value; every other id falls through to return null.
                return activityBridge.onKeyDown((Integer)args.getArg(0), (KeyEvent)args.getArg(1));
            case 9:
                activityBridge.onBackPressed();
                break;
            default:
                // An unknown id is logged with a fresh Throwable so the warning carries the
                // calling stack, then null is returned.
                Logger.w("unknown funId:"+funcId, new Throwable());
        }

        return null;
    }
}
