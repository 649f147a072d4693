/*
 * Checks whether the device has a connected network and whether the app holds the permissions its
 * requests need.
 */
package com.zalbevo.video;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkUtil {
    static boolean isNetworkAvailable(Context context) {
        try {
            // Without ACCESS_NETWORK_STATE this call can throw SecurityException, which the catch
            // below reads as no network.
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * null when the app may use the network, else the reason it may not.
     */
    static String getErrorMessage(Context context) {
        // The permissions are checked in order, so when both are missing only INTERNET is named.
        for (String p : new String[]{Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE}) {
            if (context.checkCallingOrSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                return "Permission " + p + " is not granted";
            }
        }
        return null;
    }
}
