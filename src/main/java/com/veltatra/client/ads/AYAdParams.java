package com.veltatra.client.ads;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Fluent init settings: every setter returns this, so calls can be chained. Nothing is checked
 * until InitParamsBuilder turns the settings into a map.
 */
public class AYAdParams {
    private boolean logSwitch = false;
    private boolean debug = false;
    private String adSlotId;
    private String appId;
    private AdEventListener eventListener;

    /**
     * set adEventListener
     *
     * @param adEventListener ad event listener
     * @return self
     */
    public AYAdParams setAdEventListener(AdEventListener adEventListener) {
        this.eventListener = adEventListener;
        return this;
    }

    /**
     * set app id
     *
     * @param mAppId application id
     * @return self
     */
    public AYAdParams setmAppId(String mAppId) {
        this.appId = mAppId;
        return this;
    }

    /**
     * set adSlot id
     *
     * @param mAdSlotId advertisement slot id
     * @return self
     */
    public AYAdParams setmAdSlotId(String mAdSlotId) {
        this.adSlotId = mAdSlotId;
        return this;
    }

    /**
     * enable or disable debug mode
     *
     * @param mDebug enable debug mode or not
     * @return self
     */
    public AYAdParams setmDebug(boolean mDebug) {
        this.debug = mDebug;
        return this;
    }

    /**
     * enable or disable log
     *
     * @param logSwitch Log output switch
     * @return self
     */
    public AYAdParams setLogSwitch(boolean logSwitch) {
        this.logSwitch = logSwitch;
        return this;
    }

    /**
     * constructor for AYAdParams without event listener
     *
     * @param appId            app id
     * @param adSlotId         Advertisement Slot Id
     */
    public AYAdParams(String appId, String adSlotId) {
        this.appId = appId;
        this.adSlotId = adSlotId;
    }

    /**
     * constructor for AYAdParams with event listener
     * @param adEventListener ad event listener
     * @param appId app id
     * @param adSlotId Advertisement Slot Id
     */
    public AYAdParams(AdEventListener adEventListener, String appId, String adSlotId) {
        this.eventListener = adEventListener;
        this.appId = appId;
        this.adSlotId = adSlotId;
    }

    static class InitParamsBuilder {
        /**
         * Throws IllegalArgumentException for a null context, an empty app id or slot id, or a
         * null listener. On any failure no map is returned.
         */
        public Map<String, Object> buildInitParams(Context activity, AYAdParams params) throws Exception {
            if (activity == null) {
                Logger.e("init sdk activity is null, please check!");

                throw new IllegalArgumentException("no activity");
            }

            Map<String, Object> initParams = new HashMap<>();

            String appId = params.appId;
            // TextUtils.isEmpty also covers null, so both null and "" are rejected.
            if (appId == null || TextUtils.isEmpty(appId)) {
                throw new IllegalArgumentException("no app id");
            }

            String adSlotId = params.adSlotId;
            if (adSlotId == null || TextUtils.isEmpty(adSlotId)) {
                throw new IllegalArgumentException("no ad SlotId");
            }

            initParams.put("appId", appId);
            initParams.put("adSlotId", adSlotId);

            // Both flags are autoboxed and stay false unless their setters were called.
            initParams.put("logSwitch", params.logSwitch);
            initParams.put("debug", params.debug);

            AdEventListener eventListener = params.eventListener;

            // The listener is wrapped so the other side can call it by function id. The
            // two-argument constructor leaves it null, so init fails unless setAdEventListener was
            // called.
            if (eventListener != null) {
                initParams.put("sdkListener", new AdEventListenterBridgeMap(eventListener));
            } else {
                Logger.e("ad sdk listener is null, please check!");
                throw new IllegalArgumentException("ad sdk listener is null, please check!");
            }

            return initParams;
        }
    }
}
