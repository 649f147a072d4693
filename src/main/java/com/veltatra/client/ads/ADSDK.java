package com.veltatra.client.ads;

import android.app.Activity;

import java.util.Map;

/**
 * Entry point of the Ay SDK. init loads the plug-in factory named by InternalValues.FACTORY_PROXY
 * and hands it the checked init parameters; the other calls go to that factory and do nothing
 * before a successful init or after release.
 */
public class ADSDK {
    private static final ADSDK INSTANCE = new ADSDK();
    private AYFactory factory;

    public static ADSDK getInstance() {
        return INSTANCE;
    }

    /** A bad argument or a factory that cannot be loaded is logged, not thrown. */
    public void init(Activity activity, String appId, String adSlotId, AdEventListener listener) {
        try {
            Map<String, Object> params = new AYAdParams.InitParamsBuilder()
                    .buildInitParams(activity, new AYAdParams(listener, appId, adSlotId));
            factory = new AYFactoryMapProxy((Map) InternalValues.FACTORY_PROXY.newInstance());
            factory.initSdk(activity, params);
        } catch (Exception e) {
            Logger.w("init sdk failed: " + e.getMessage(), e);
        }
    }

    public void showAdVideo(Activity activity) {
        if (factory != null) {
            factory.showAdVideo(activity);
        }
    }

    public void onResume(Activity activity) {
        if (factory != null) {
            factory.onResume();
        }
    }

    public void onPause(Activity activity) {
        if (factory != null) {
            factory.onPause();
        }
    }

    public void release(Activity activity) {
        if (factory != null) {
            factory.release();
            factory = null;
        }
    }
}
