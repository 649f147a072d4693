/*
 * Packs an ad's fields into a Bundle and starts the ServiceManager service with it as Intent
 * extras. One shared instance holds the application context that init stores; download builds the
 * bundle and startService sends it. init must run before download, or startService returns without
 * starting anything.
 */
package com.talvetro.ad.video.housead.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.talvetro.ad.video.housead.bean.AdConfig;

/**
 * download service launcher
 * 
 */
public class ServiceLauncher {

    //Launcher instance
    private static ServiceLauncher sInstance;
    //Application context
    private Context mContext;
    //Log TAG
    private static final String TAG = "HouseAd_ServiceLauncher";
    //Download action  
    public static final String ACTION_DOWNLOAD = "action_download";
    
    /**
     * Private, so getInstance is the only way to obtain the launcher.
     */
    private ServiceLauncher() {
        
    }
    
    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized ServiceLauncher getInstance() {
        if (sInstance == null) {
            sInstance = new ServiceLauncher();
        }
        return sInstance;
    }
    
    public void init(Activity pActivity) {
        if(pActivity != null) {
            // Keeps the application context rather than the Activity, so the long-lived singleton
            // holds no reference to the Activity.
            mContext = pActivity.getApplicationContext();
        }
    }
    
    /**
     * download 
     * @param pContext
     * @param pAdConfigBean
     * @param pType
     */
    public void download(Context pContext, AdConfig pAdConfigBean, int pType) {
        Log.d(TAG, "ServiceLauncher download");
        
        // pContext only gates the call; the service is started from mContext set by init.
        // pAdConfigBean must not be null, since its fields are read directly.
        if(pContext != null) {
            Bundle data = new Bundle();
            // ServiceManager reads the "action" key to choose the download path.
            data.putString("action", ACTION_DOWNLOAD);
            data.putString("adId", pAdConfigBean.adId);
            data.putString("adName", pAdConfigBean.adName);
            // productId is filled from requestId, and productName is always empty.
            data.putString("productId", pAdConfigBean.requestId);
            data.putString("productName", "");
            data.putString("packageName", pAdConfigBean.packageName);
            data.putString("iconUrl", pAdConfigBean.iconUrl);
            data.putString("jumpUrl", pAdConfigBean.targetUrl);
            data.putString("originalityId", pAdConfigBean.originalityId);
            data.putInt("jumpType",pAdConfigBean.jumpType);
            data.putString("adUnitId", pAdConfigBean.adUnitId);
            // The whole config is also attached as a Parcelable under "data".
            data.putParcelable("data", pAdConfigBean);
            startService(data);
        }
    }
   
    /**
     * start Service
     * @param pData
     */
    public void startService(Bundle pData) {
        Log.d(TAG, "download startService");
        
        // Returns quietly when init never ran or had a null Activity.
        if(pData == null || mContext == null) {
            return;
        }
        Intent intent = new Intent(mContext, ServiceManager.class);
        intent.putExtras(pData);
        mContext.startService(intent);
    }
    
}
