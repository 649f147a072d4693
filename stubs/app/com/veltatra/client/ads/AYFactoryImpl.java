// Stand-in for the Ay ad SDK plug-in (the ad network's engine, loaded by class name through
// InternalValues.FACTORY_PROXY): answers the factory's function ids 1-7, caches an ad when the
// device is online and plays it on show, reporting through the "sdkListener" map on the main thread.
package com.veltatra.client.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.Map;

public class AYFactoryImpl extends MapBridge {
    private final Handler main = new Handler(Looper.getMainLooper());
    private Context context;
    private BridgeMapProxy listener;
    private boolean cached, showing;

    @Override
    public Object get(int funcId, BridgeArgs args) {
        switch (funcId) {
            case 1:
                context = ((Context) args.getArg(0)).getApplicationContext();
                listener = new BridgeMapProxy((Map) ((Map) args.getArg(1)).get("sdkListener"));
                report(1, true, System.currentTimeMillis());
                cache();
                break;
            case 2:
                listener = null;
                cached = showing = false;
                break;
            case 3:
            case 4:
                // pause/resume: the ad has no running state of its own between calls
                break;
            case 5:
                show();
                break;
            case 6:
                return new ActivityBridgeMap();
            case 7:
                return new MapBridge() {
                    @Override
                    public Object get(int id, BridgeArgs a) {
                        return id == 5 ? Boolean.FALSE : id == 6 ? (Object) android.app.Service.START_NOT_STICKY : null;
                    }
                };
            default:
                Logger.w("unknown funId:" + funcId, new Throwable());
        }
        return null;
    }

    // Posted to the main thread; dropped once released.
    private void report(int id, Object... args) {
        main.post(() -> {
            if (listener != null) listener.invoke(id, args);
        });
    }

    private void cache() {
        main.post(() -> {
            if (listener == null) return;
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            cached = info != null && info.isConnected();
            if (cached) listener.invoke(2, true);
            else listener.invoke(9, "network error");
        });
    }

    // start, completion, landing page close; then the next ad is cached. A back press between show
    // and completion closes the video early (id 5 with its progress, then 7) without a reward.
    private void show() {
        if (listener == null) return;
        if (!cached) {
            report(6, "no ad cached");
            return;
        }
        cached = false;
        showing = true;
        report(3);
        main.post(() -> {
            if (!showing) return;
            showing = false;
            report(4, true);
            report(7, false);
            cache();
        });
    }

    private boolean closeEarly() {
        if (!showing) return false;
        showing = false;
        report(5, 0);
        report(7, false);
        cache();
        return true;
    }

    // Takes the activity's calls; whatever the ad does not handle goes back to the activity's own
    // implementation through the super bridge map given to onCreate.
    private class ActivityBridgeMap extends MapBridge {
        private BridgeMapProxy superBridge = new BridgeMapProxy(null);

        @Override
        public Object get(int funcId, BridgeArgs args) {
            switch (funcId) {
                case 1:
                    superBridge = new BridgeMapProxy((Map) args.getArg(1));
                    return superBridge.invoke(1, args.getArg(0), null);
                case 7:
                    return superBridge.invoke(7, args.getArg(0), args.getArg(1), args.getArg(2));
                case 8:
                    if ((Integer) args.getArg(0) == KeyEvent.KEYCODE_BACK && closeEarly()) return true;
                    Boolean handled = superBridge.invoke(8, args.getArg(0), args.getArg(1));
                    return handled != null && handled;
                case 9:
                    return closeEarly() ? null : superBridge.invoke(9);
                default:
                    return superBridge.invoke(funcId);
            }
        }
    }
}
