package com.talvetro.ad.video.housead.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.talvetro.ad.video.housead.apk.download.DownloadManager;

/**
 * download service
 * 
 */
public class ServiceManager extends Service {
    
    //Log TAG
    private static final String TAG = "HouseAd_ServiceManager";
    
    /**
     * Started-only service; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent pIntent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per service creation, before the first onStartCommand, so the download manager
        // can resume earlier downloads.
        activeDownload(ServiceManager.this);
    }

    /**
     * Called by the system every time a client starts the service by calling
     * {@link android.content.Context#startService}, providing the arguments it
     * supplied and a unique integer token representing the start request. Do
     * not call this method directly.
     * 
     * @return a value indicating how the system should handle the service.
     */
    @Override
    public int onStartCommand(Intent pIntent, int pFlags, int pStartID) {
        
        // The system may deliver a null intent when it restarts the service; it is logged and
        // ignored.
        if(pIntent == null) {
            Log.e(TAG, "onStartCommand intent null");
            return super.onStartCommand(pIntent, pFlags, pStartID);
        }
        
        String action = pIntent.getStringExtra("action");
        if(action == null) {
            Log.e(TAG, "onStartCommand action null");
            return super.onStartCommand(pIntent, pFlags, pStartID);
        }
        
        Log.d(TAG, "onStartCommand---->");
        
        // Only the download action is handled; any other action falls through to the default
        // return.
        if(ServiceLauncher.ACTION_DOWNLOAD.equals(pIntent.getStringExtra("action"))) {// down load apk
            
            Bundle data = pIntent.getExtras();
            
            if(data != null) {
                // The whole intent is passed on; the bundle is only checked for null.
                DownloadManager.getDefault(ServiceManager.this).download(pIntent);
            }
            
        }
        
        return super.onStartCommand(pIntent, pFlags, pStartID);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * active Download manager to recovery download operation
     * @param pContext
     */
    private void activeDownload(Context pContext){
        DownloadManager dm = DownloadManager.getDefault(ServiceManager.this);
        dm.active();
    }
    
    
}
