package com.veltatra.client.ads;

import android.app.Activity;
import android.app.Service;
import android.content.Context;

import java.util.Map;

/**
 * Host-side contract of the Ay SDK. The map proxy implementation gives each method a fixed
 * function id.
 */
public interface AYFactory {

    /**
     * init Ay sdk
     * @param context  Application or root activity
     * @param params   init parameters
     */
    void initSdk(Context context, Map params);

    /**
     * onResume Ay sdk
     */
    void onResume();

    /**
     * onPause Ay sdk
     */
    void onPause();

    /**
     * release Ay sdk
     */
    void release();

    /**
     * show advertisement
     * @param activity caller activity
     */
    void showAdVideo(Activity activity);


    /**
     * get the activity bridge for the given activity
     * @param activity host activity
     * @return activity bridge
     */
    ActivityBridge getActivityBridge(Activity activity);

    /**
     * Returns a bridge that a Service forwards its lifecycle calls to.
     */
    ServiceBridge getServiceBridge(Service service);
}
