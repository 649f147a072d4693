/*
 * Exposes a process-wide singleton that the host app drives. init checks its arguments, sets up
 * storage, the database and the cache once, and then either fetches the ad configuration or waits
 * for connectivity; show launches HouseAdVideoActivity with the cached AdConfig. Config sync and
 * ad download run through BlockConfigManager and CacheManager, and their callbacks report
 * onAdLoaded or onAdFailed codes to the listener stored by init. init must run before show,
 * getCacheReady or getConfig, because those rely on the mAppContext and mAppkey it sets.
 */
package com.talvetro.ad.video.housead;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.talvetro.ad.video.housead.bean.AdConfig;
import com.talvetro.ad.video.housead.bean.BlockConfig;
import com.talvetro.ad.video.housead.cache.CacheManager;
import com.talvetro.ad.video.housead.database.AdInfoDB;
import com.talvetro.ad.video.housead.database.DatabaseManager;
import com.talvetro.ad.video.housead.download.HouseAdDownloadManager;
import com.talvetro.ad.video.housead.listener.HouseAdDownloadListener;
import com.talvetro.ad.video.housead.listener.HouseAdListener;
import com.talvetro.ad.video.housead.listener.HouseAdVideoRequestStateListener;
import com.talvetro.ad.video.housead.service.ServiceLauncher;
import com.talvetro.ad.video.housead.utils.ContextUtil;

import java.io.File;

public class HouseAdVideoSDK {
    private final static String TAG = "HouseAD_HouseAdVideoAdSDK";

    /**
     * Non-null only after the one-time setup in init has succeeded; it is reset to null when the
     * storage or database check fails, so the next init call repeats the setup.
     */
    private ServiceLauncher mServiceLauncher;
    private Activity mActivity;
    /**
     * Kept across init calls: passing a null listener leaves the earlier one in place.
     */
    private HouseAdListener mHouseAdVideoListener;
    private String mAppkey;
    private Context mAppContext;
    private String mBlockId;
    /**
     * Filled lazily by getConfig and reused afterwards.
     */
    private BlockConfig mBlockConfigBean;
    /**
     * Set once the connectivity receiver has been registered, so repeated init calls made without
     * a network register it only once.
     */
    private BroadcastReceiver mBroadcastReceiver;

    private static HouseAdVideoSDK sInstance;

    private HouseAdVideoSDK() {

    }

    /**
     * The outer check skips the lock once an instance exists; the inner check keeps two threads
     * that both saw null from each creating an instance.
     */
    public static HouseAdVideoSDK getInstance() {
        if (sInstance == null) {
            synchronized (HouseAdVideoSDK.class) {
                if (sInstance == null) {
                    sInstance = new HouseAdVideoSDK();
                }
            }
        }
        return sInstance;
    }

    @SuppressLint("LongLogTag")
    public void init(Activity activity, String appkey, String blockId, HouseAdListener pHouseAdVideoListener) {
        Log.v(TAG, "----------HouseAdVideoSDK init----------");

        // A marker file at the external storage root switches both hosts to the test servers for
        // this process. Any exception from the storage lookup is printed and ignored, and init
        // continues with the current hosts.
        try {
            File adtest = new File(Environment.getExternalStorageDirectory().getPath() + "/houseadvideotest.txt");
            if (adtest.exists()) {
                HouseAdVideoConfig.CONFIG_HOST = HouseAdVideoConfig.TEST_HOST;
                HouseAdVideoConfig.POST_HOST = HouseAdVideoConfig.TEST_POST_HOST;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (pHouseAdVideoListener != null) {
            mHouseAdVideoListener = pHouseAdVideoListener;
        }

        // Arguments are checked in the order activity, blockId, appkey. The first failure reports
        // its own code (103, 108 or 109) and ends init, so fields that come later keep the values
        // from any earlier call. On a null activity the callback receives the previously stored
        // activity, which is null on a first call.
        if (activity == null) {
            if (HouseAdVideoConfig.DEBUG_LOG) {
                Log.e(TAG, "activity error!!!");
            }
            if (mHouseAdVideoListener != null) {
                mHouseAdVideoListener.onAdFailed(mActivity, "", 103);
            }
            return;
        } else {
            mActivity = activity;
            mAppContext = mActivity.getApplicationContext();
        }

        if (TextUtils.isEmpty(blockId)) {
            if (HouseAdVideoConfig.DEBUG_LOG) {
                Log.e(TAG, "blockId error!!!");
            }

            if (mHouseAdVideoListener != null) {
                mHouseAdVideoListener.onAdFailed(mActivity, "", 108);
            }
            return;
        } else {
            mBlockId = blockId;
        }

        if (TextUtils.isEmpty(appkey)) {
            if (HouseAdVideoConfig.DEBUG_LOG) {
                Log.e(TAG, "appkey error!!!");
            }

            if (mHouseAdVideoListener != null) {
                mHouseAdVideoListener.onAdFailed(mActivity, "", 109);
            }
            return;
        } else {
            mAppkey = appkey;
        }


        // One-time setup guarded by mServiceLauncher; a later init after a successful setup goes
        // straight to the network step.
        if (mServiceLauncher == null) {
            mServiceLauncher = ServiceLauncher.getInstance();
            mServiceLauncher.init(mActivity);

            // PRT SDK PORDUCT INFO
            Log.i("PRODUCT INFO", "author:" + "SdkAuthor" + " email:" + "sdk.author@mail.example" + " version:" + HouseAdVideoConfig.SDK_VERSION + " " + "productName:" + "InterstitalHouseAdSDK");
            //初始化AnalysisBuilder
            AnalysisBuilder.getInstance().initAnalysisBuilder(mAppContext, mAppkey);
            // Runs after the launcher and AnalysisBuilder have been initialized. A failure here
            // clears only mServiceLauncher, so the next init repeats this whole block, including
            // those calls.
            if (!checkExternalStoreReady()) {
                Log.w(TAG, "SDcard is unmouted or is not writeable!");
                if (mHouseAdVideoListener != null) {
                    mHouseAdVideoListener.onAdFailed(mActivity, "", 110);
                }
                mServiceLauncher = null;
                return;
            }

            // A missing database file ends init without telling the listener, whereas the storage
            // check reports 110.
            if (!checkDatabase()) {
                Log.w(TAG, "DB file don't exist!");
                mServiceLauncher = null;
                return;
            }
            cleanCache();
        }

        // Without a network the config request is left to the connectivity receiver, which calls
        // onMessageReceived when connectivity changes; with a network the request starts at once.
        if (!ContextUtil.isNetworkConnected(mAppContext)) {
            if (mBroadcastReceiver == null) {
                registerBroadcastReceiver(mAppContext);
            }
        } else {
            syncConfig();
        }
    }

    /**
     * True only in the MEDIA_MOUNTED state; read-only mounts and every other state count as not
     * ready.
     */
    private static boolean checkExternalStoreReady() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private static boolean checkDatabase() {
        return new DatabaseManager().checkDatabase();
    }

    private void cleanCache() {
        CacheManager.getInstance().cleanCache();
    }

    @SuppressLint("LongLogTag")
    public void show(final Activity activity) {
        // show tests the network here and again inside getCacheReady. If the cache check returns
        // false, show returns without calling the listener.
        long showStartTime = System.currentTimeMillis();
        Log.v(TAG, "----------HouseAdVideoSDK show----------");

        if (activity == null) {
            if (mHouseAdVideoListener != null) {
                mHouseAdVideoListener.onAdFailed(null, "", 103);
            }
            return;
        }

        if (!ContextUtil.isNetworkConnected(mAppContext)) {
            Log.w(TAG, "getCacheReady network connection failed");
            if (mHouseAdVideoListener != null) {
                mHouseAdVideoListener.onAdFailed(activity, "", 105);
            }
            return;
        }

        // startActivity is issued on the UI thread: directly when already on the main looper, and
        // otherwise posted with runOnUiThread, where the cache is read again when the task runs.
        if (getCacheReady(activity)) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                AdConfig adConfigBean = CacheManager.getInstance().getAdConfigCache();
                // getCacheReady can return true while the cache holds no AdConfig; in that case
                // 106 is reported instead of launching.
                if (adConfigBean == null) {
                    if (mHouseAdVideoListener != null) {
                        mHouseAdVideoListener.onAdFailed(activity, "", 106);
                    }
                    return;
                }

                Log.d(TAG, "main looper");
                activity.startActivity(new Intent(activity.getApplicationContext(), HouseAdVideoActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                        .putExtra(HouseAdVideoActivity.EXTRA_DATA, adConfigBean));
            } else {
                Log.d(TAG, "other looper");
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AdConfig adConfigBean = CacheManager.getInstance().getAdConfigCache();
                        if (adConfigBean == null) {
                            if (mHouseAdVideoListener != null) {
                                mHouseAdVideoListener.onAdFailed(activity, "", 106);
                            }
                            return;
                        }

                        activity.startActivity(new Intent(activity.getApplicationContext(), HouseAdVideoActivity.class).
                                putExtra(HouseAdVideoActivity.EXTRA_DATA, adConfigBean));
                    }
                });
            }
        }

        // Times only the synchronous part; when the launch is posted to the UI thread, it happens
        // after this log line.
        long showEndTime = System.currentTimeMillis();
        Log.d(TAG, "show time 1-->" + (showEndTime - showStartTime));
    }

    @SuppressLint("LongLogTag")
    public boolean getCacheReady(Activity activity) {
        Log.v(TAG, "----------HouseAdVideoSDK getCacheReady----------");
        // Stays false when init never stored a context or when the network is down;
        // BlockConfigManager is consulted only when both conditions are met.
        boolean result = false;
        if (mAppContext != null) {
            if (!ContextUtil.isNetworkConnected(mAppContext)) {
                Log.w(TAG, "getCacheReady network connection failed");
            } else {
                result = BlockConfigManager.getInstance().getCacheReady(activity);

                if (HouseAdVideoConfig.DEBUG_LOG)
                    Log.v(TAG, "getCacheReady result: " + result);
            }
        }
        return result;
    }

    public void setDebugLog(boolean debug) {
        if (debug) {
            HouseAdVideoConfig.DEBUG_LOG = true;
        } else {
            HouseAdVideoConfig.DEBUG_LOG = false;
        }
    }

    /**
     * Synchronized so concurrent callers share one lookup. A null result from AdInfoDB is not
     * kept, so the query runs again on the next call. The query uses mAppkey, which init sets.
     */
    public synchronized BlockConfig getConfig() {
        if (mBlockConfigBean == null) {
            mBlockConfigBean = AdInfoDB.queryBlockConfigBean(mAppkey);
        }
        return mBlockConfigBean;
    }

    /**
     * Builds a callback that reports to this instance's listener and passes it to
     * BlockConfigManager; only the failure and finished events do work, while start and success
     * are ignored.
     */
    private void syncConfig() {
        HouseAdVideoRequestStateListener listener = new HouseAdVideoRequestStateListener() {
            @Override
            public void onRequestStart() {
            }

            @Override
            public void onRequestSuccess() {
            }

            @SuppressLint("LongLogTag")
            @Override
            public void onRequestFailed(int errorCode) {
                if (HouseAdVideoConfig.DEBUG_LOG) Log.v(TAG, "config request failed");
                if (mHouseAdVideoListener != null) {
                    mHouseAdVideoListener.onAdFailed(mActivity, "", 101);
                }
            }

            // When the config request finishes, POST_CONFIG_FINISHED is posted and then the
            // download starts; its result becomes onAdLoaded or a 104 failure.
            @Override
            public void onConfigRequestFinished(String appkey) {
                AnalysisBuilder.getInstance().postEvent(mAppContext, "", "", "", "", HouseAdVideoConfig.POST_CONFIG_FINISHED);
                downloadAd();
            }
        };

        BlockConfigManager.getInstance().syncConfig(mAppContext, mAppkey, mBlockId, listener);
    }

    private void downloadAd() {
        // Downloads whatever ad configs BlockConfigManager holds in memory at this moment, so it
        // relies on a sync having filled them.
        CacheManager.getInstance().startDownload(mAppkey, mAppContext, BlockConfigManager.getInstance().getAdConfigs(), new HouseAdDownloadListener() {
            @Override
            public void onDownloadStart() {

            }

            @Override
            public void onDownloadSuccess() {
                if (mHouseAdVideoListener != null) {
                    mHouseAdVideoListener.onAdLoaded(mActivity, "");
                }
            }

            @Override
            public void onDownloadFailed() {
                if (mHouseAdVideoListener != null) {
                    mHouseAdVideoListener.onAdFailed(mActivity, "", 104);
                }
            }
        });
    }

    @SuppressLint("LongLogTag")
    private void registerBroadcastReceiver(Context context) {
        Log.v(TAG, "registerBroadcastReceiver");
        // The receiver is created and registered at most once per instance; the field is assigned
        // only after registerReceiver returns.
        if (mBroadcastReceiver == null) {
            BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String action = intent.getAction();
                        // Intents with a null or empty action are logged and dropped, and actions
                        // other than CONNECTIVITY_ACTION are ignored.
                        if (action == null || "".equals(action)) {
                            if (HouseAdVideoConfig.DEBUG_LOG) Log.w(TAG, "intent failed");
                        } else {
                            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                                onMessageReceived(context, action);
                            }
                        }
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(broadcastReceiver, intentFilter);
            mBroadcastReceiver = broadcastReceiver;
        }
    }

    @SuppressLint("LongLogTag")
    public void onMessageReceived(final Context context, final String action) {

        if (action != null && context != null) {
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Log.e(TAG, "Boardcast Receiver!");

                // A connectivity change leads to one of three outcomes. With a network and no
                // stored block config for the appkey, the config is synced. With a network and a
                // stored config but none in BlockConfigManager's memory, the config is also
                // synced. With a network and configs in memory, only the download runs. Without a
                // network nothing happens.
                if (ContextUtil.isNetworkConnected(context) && !AdInfoDB.queryBlockConfigIsExist(mAppkey)) {
                        Log.v(TAG, "Have network, database no config, syncConfig");
                        syncConfig();

                } else if (ContextUtil.isNetworkConnected(context)) {
                    if (BlockConfigManager.getInstance().getAdConfigs() == null) {
                        Log.v(TAG, "Have network, database have config, memory no config，syncConfig");
                        syncConfig();
                    } else {
                        Log.v(TAG, "Have network, database have config, memory have config，download");
                        downloadAd();
                    }
                }

            }
        } else {
            if (HouseAdVideoConfig.DEBUG_LOG) Log.w(TAG, "onMessageReceived params error!!!");
        }
    }

    /**
     * Forwards a playback event to the listener stored by init, and does nothing when no listener
     * was given.
     */
    protected void onAdShow(Activity pActivity, String pBlockId) {
        if (mHouseAdVideoListener != null) {
            mHouseAdVideoListener.onAdShow(pActivity, pBlockId);
        }
    }

    protected void onAdReward(Activity pActivity, String pBlockId) {
        if (mHouseAdVideoListener != null) {
            mHouseAdVideoListener.onAdReward(pActivity, pBlockId);
        }
    }

    protected void onAdClick(Activity pActivity, String pBlockId) {
        if (mHouseAdVideoListener != null) {
            mHouseAdVideoListener.onAdClick(pActivity, pBlockId);
        }
    }

    protected void onAdClose(Activity pActivity, String pBlockId) {
        if (mHouseAdVideoListener != null) {
            mHouseAdVideoListener.onAdClose(pActivity, pBlockId);
        }
    }

    protected void onPlayFailed(Activity pActivity, String pBlockId) {
        if (mHouseAdVideoListener != null) {
            mHouseAdVideoListener.onPlayFailed(pActivity, pBlockId);
        }
    }

    /**
     * Unregisters the APK install receiver held by HouseAdDownloadManager, using the application
     * context stored by init.
     */
    public void onDestory(){
        HouseAdDownloadManager.getInstance(mAppContext).unregisterApkInstallReceiver(mAppContext);
    }
}
