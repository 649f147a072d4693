package com.talvetro.ad.video.housead.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;

public class ContextUtil {

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        if (context == null) {
            return false;
        }
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * 1 Wi-Fi (or another unmetered link such as Ethernet), 0 mobile data, -1 no connection.
     */
    public static int getNetworkTypeInt(Context context) {
        if (!isNetworkConnected(context)) {
            return -1;
        }
        return activeNetwork(context).getType() == ConnectivityManager.TYPE_MOBILE ? 0 : 1;
    }

    /**
     * "wifi", "2g", "3g", "4g", "5g", or "none" without a connection; InstallNoticeConfig's
     * network_type lists the ones that get reminders.
     */
    public static String getSimpleNetwork(Context context) {
        if (!isNetworkConnected(context)) {
            return "none";
        }
        NetworkInfo info = activeNetwork(context);
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "wifi";
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            default:
                return "3g";
        }
    }

    /**
     * Checked on the main thread when a paused download is resumed, so it asks only whether a
     * connection is up; the download itself reports an unreachable server.
     */
    public static boolean isServerReachable(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isApplicationInstalled(Context context, String packageName) {
        if (context == null || TextUtils.isEmpty(packageName)) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the file is there and the package manager can read it as an APK.
     */
    public static boolean verifyApkAvailability(Context context, String apkPath) {
        return archiveInfo(context, apkPath) != null;
    }

    private static PackageInfo archiveInfo(Context context, String apkPath) {
        if (context == null || TextUtils.isEmpty(apkPath) || !new File(apkPath).isFile()) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Opens the system installer for the APK, through the app's FileProvider from Android 7 on.
     */
    public static void installPackage(Context context, File apk) {
        context.startActivity(installIntent(context, apk));
    }

    /** The intent that installPackage starts, also held by the install notifications. */
    public static Intent installIntent(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= 24) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", apk);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apk);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return intent;
    }

    /**
     * The app's own label.
     */
    public static String getLabel(Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /**
     * The icon of an APK that is not installed, or null when the file cannot be read.
     */
    public static BitmapDrawable loadUninstallAPKIcon(Context context, String apkPath) {
        PackageInfo info = archiveInfo(context, apkPath);
        if (info == null || info.applicationInfo == null) {
            return null;
        }
        try {
            ApplicationInfo appInfo = info.applicationInfo;
            appInfo.sourceDir = apkPath;
            appInfo.publicSourceDir = apkPath;
            Drawable icon = appInfo.loadIcon(context.getPackageManager());
            if (icon instanceof BitmapDrawable) {
                return (BitmapDrawable) icon;
            }
            return new BitmapDrawable(context.getResources(), BitmapUtil.drawable2Bitmap(icon));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
