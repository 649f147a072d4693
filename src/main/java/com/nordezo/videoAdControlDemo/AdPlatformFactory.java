/*
 * Keeps a registry of platform adapters keyed by config name: createAdPlatform maps a known name
 * to a new adapter once, getPlatform looks it up, and getCacheReady asks that adapter whether it
 * is ready. Config names need not match class names, e.g. "Mobgi" creates a HouseAdVideo. The
 * registry is a ConcurrentHashMap inside a synchronized lazy singleton, so every thread sees one
 * set of adapters.
 */
package com.nordezo.videoAdControlDemo;

import com.nordezo.platform.Adcolony;
import com.nordezo.platform.BasePlatform;
import com.nordezo.platform.ChartboostSDK;
import com.nordezo.platform.DianView;
import com.nordezo.platform.Domob;
import com.nordezo.platform.DorraRexSDK;
import com.nordezo.platform.HouseAdVideo;
import com.nordezo.platform.Smaato;
import com.nordezo.platform.TapjoySDK;
import com.nordezo.platform.Uniplay;
import com.nordezo.platform.Unity;
import com.nordezo.platform.Vungle;
import com.nordezo.platform.Yezi;
import com.nordezo.platform.Yumi;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one adapter per platform name, the name used in the config (each adapter's NAME).
 */
public class AdPlatformFactory {

    private static AdPlatformFactory sInstance;
    private final ConcurrentHashMap<String, BasePlatform> mPlatforms = new ConcurrentHashMap<>();

    private AdPlatformFactory() {
    }

    public static synchronized AdPlatformFactory getInstance() {
        if (sInstance == null) {
            sInstance = new AdPlatformFactory();
        }
        return sInstance;
    }

    public BasePlatform getPlatform(String name) {
        // Null is checked first because ConcurrentHashMap.get throws on a null key.
        return name == null ? null : mPlatforms.get(name);
    }

    /** Creates the adapter of that name unless one exists; an unknown name creates nothing. */
    public void createAdPlatform(String name) {
        // Names already present are skipped, so an adapter and its state survive repeated config
        // syncs.
        if (name == null || mPlatforms.containsKey(name)) {
            return;
        }
        BasePlatform platform;
        switch (name) {
            case "Chartboost": platform = new ChartboostSDK(); break;
            case "Dianview": platform = new DianView(); break;
            case "Domob": platform = new Domob(); break;
            case "Mobgi": platform = new HouseAdVideo(); break;
            case "Smaato": platform = new Smaato(); break;
            case "Tapjoy": platform = new TapjoySDK(); break;
            case "Uniplay": platform = new Uniplay(); break;
            case "Unity": platform = new Unity(); break;
            case "Vungle": platform = new Vungle(); break;
            case "Yezi": platform = new Yezi(); break;
            case "Yumi": platform = new Yumi(); break;
            case "DorraRex": platform = new DorraRexSDK(); break;
            case "Adcolony": platform = new Adcolony(); break;
            default: return;
        }
        // putIfAbsent keeps the first adapter if two threads pass the containsKey check together;
        // the other new adapter is dropped.
        mPlatforms.putIfAbsent(name, platform);
    }

    /** The platform exists and reports Config.STATUS_CODE_READY. */
    public boolean getCacheReady(String name) {
        BasePlatform platform = getPlatform(name);
        // An unknown or never-created name counts as not ready.
        return platform != null && platform.getStatusCode() == Config.STATUS_CODE_READY;
    }
}
