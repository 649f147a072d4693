/*
 * A singleton that starts an ad's APK download through ServiceLauncher and owns two receivers
 * registered on the application context. The package-added receiver is registered by every
 * getInstance call if absent and forwards each install broadcast to
 * DownloadManager.onPackageAdded. The completion receiver shows a toast on CB_ACTION_COMPLETED and
 * is toggled by registerCompleteReceiver and unregisterCompleteReceiver. Each register method does
 * nothing when its receiver is already set, so repeated calls never register twice.
 */
package com.talvetro.ad.video.housead.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.Toast;

import com.talvetro.ad.video.housead.apk.download.DownloadManager;
import com.talvetro.ad.video.housead.bean.AdConfig;
import com.talvetro.ad.video.housead.service.ServiceLauncher;

/**
 * The ad screen's way into the APK download (ServiceLauncher -> ServiceManager -> DownloadManager),
 * with a receiver that hands installed packages to the DownloadManager and, while the ad screen is
 * in front, one that announces a finished download.
 */
public class HouseAdDownloadManager {

    private static HouseAdDownloadManager sInstance;
    private Context mContext;
    private BroadcastReceiver mApkInstallReceiver;
    private BroadcastReceiver mCompleteReceiver;

    private HouseAdDownloadManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized HouseAdDownloadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new HouseAdDownloadManager(context);
        }
        // Runs on every call, so a receiver removed by unregisterApkInstallReceiver is registered
        // again at the next getInstance.
        sInstance.registerApkInstallReceiver();
        return sInstance;
    }

    public void enqueue(AdConfig config) {
        // The config's own jumpType is passed on as the download mode.
        ServiceLauncher.getInstance().download(mContext, config, config.jumpType);
    }

    private void registerApkInstallReceiver() {
        if (mApkInstallReceiver == null) {
            mApkInstallReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    DownloadManager.getDefault(context).onPackageAdded(context, intent);
                }
            };
            IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            // ACTION_PACKAGE_ADDED carries a package: URI, so without this scheme the filter would
            // match no broadcast.
            filter.addDataScheme("package");
            mContext.registerReceiver(mApkInstallReceiver, filter);
        }
    }

    public void unregisterApkInstallReceiver(Context context) {
        if (mApkInstallReceiver != null) {
            // Unregisters through the application context, the same context mContext holds for
            // registration.
            context.getApplicationContext().unregisterReceiver(mApkInstallReceiver);
            mApkInstallReceiver = null;
        }
    }

    public void registerCompleteReceiver() {
        if (mCompleteReceiver == null) {
            mCompleteReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Toast.makeText(context, "Download finished", Toast.LENGTH_SHORT).show();
                }
            };
            mContext.registerReceiver(mCompleteReceiver, new IntentFilter(DownloadManager.CB_ACTION_COMPLETED));
        }
    }

    public void unregisterCompleteReceiver() {
        if (mCompleteReceiver != null) {
            mContext.unregisterReceiver(mCompleteReceiver);
            mCompleteReceiver = null;
        }
    }
}
