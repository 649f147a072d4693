/*
 * Coordinates video ad aggregation through a lazily created singleton. getInstance runs initFirst,
 * which checks the activity and appkey, starts analytics and checks external storage and the local
 * database. init then attaches the user listener and fetches configuration through
 * BlockConfigManager. Once configuration is in place, downloadAds asks each not-ready platform
 * from AdPlatformFactory to preload, and platform callbacks pass through an internal
 * VideoEventListener into the user's VideoAggregationEventListener. show filters a request through
 * limit, network and rate checks before handing it to a chosen platform, while a connectivity
 * receiver resumes syncing or preloading when the network returns.
 */
package com.nordezo.videoAdControlDemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.nordezo.analysis.AnalysisBuilder;
import com.nordezo.bean.GlobalConfig;
import com.nordezo.bean.ThirdPartyVideoPlatformInfo;
import com.nordezo.database.DatabaseManager;
import com.nordezo.database.VideoAggregationInfoDB;
import com.nordezo.lib.internal.ResourceLoader;
import com.nordezo.lib.utils.ContextUtil;
import com.nordezo.listener.VideoNordeZoInitListener;
import com.nordezo.listener.VideoNordeZoRequestStateListener;
import com.nordezo.listener.VideoAggregationEventListener;
import com.nordezo.listener.VideoEventListener;
import com.nordezo.platform.Adcolony;
import com.nordezo.platform.BasePlatform;
import com.nordezo.platform.DorraRexSDK;
import com.nordezo.platform.ChartboostSDK;
import com.nordezo.platform.Domob;
import com.nordezo.platform.HouseAdVideo;
import com.nordezo.platform.TapjoySDK;
import com.nordezo.platform.Vungle;
import com.nordezo.platform.Yezi;
import com.nordezo.platform.Yumi;
import com.nordezo.utils.PreferenceUtil;

import java.io.File;
import java.util.List;

/**
 * 视频聚合sdk总控制台，负责初始化、视频广告预加载、广告展示<br />
 * Global Control Panel of Video Aggregation SDK.
 * Responsible for initialization, preloading and showing of video ads
 */
@SuppressLint("LongLogTag")
public class VideoAdControlSdk {
    private final static String TAG = "VideoAd_VideoAdControlSdk";

    /**
     * Stays null until init succeeds; each forwarding call in downloadAd's callback checks for
     * null, so platform events that arrive before init are not passed on.
     */
    private VideoEventListener mVideoEventListener; // 内部回调接口，由内部平台调用，处理后由VideoAggregationEventListener返回到用户代码<br />
    // Internal callback interface, which is called by internal platform and returned to VideoAggregationEventListener after processing
    private VideoAggregationEventListener mVideoAggregationEventListener; // 视频聚合sdk回调接口，由用户代码设置，监听广告返回事件<br />
    // Video aggregation sdk callback interface, which is set by user code, listens for ad return events

    private static Context mAppContext;

    /**
     * Key for the stored global config lookups, and also passed to analytics and to config sync;
     * it is set in initFirst after the empty check, so it is non-empty once getInstance returns.
     */
    private String mAppkey; // 接入方传入的appkey
    // AppKey passed in by the host app

    private static boolean mInitFinish = false; // 标志位，确认initFirst()中的环境检查是否通过<br />
    // Indicator, confirms the environment checks in initFirst() passed

    private GlobalConfig mGlobalConfig;  // 完整配置文件的全局总配置<br />
    // Global configuration of complete configuration files

    private String mCacheChannel; // 渠道号，从资源配置中获取，如果失败则使用默认值，用作埋点及配置请求参数<br />
    // Channel number read from the resource config, falls back to a default value, used as analytics and config request parameter

    private Activity mActivity;

    /**
     * Null means no receiver is registered. Each registration site checks it first, and
     * unregisterReceiver resets it so a later call can register again.
     */
    private BroadcastReceiver mBroadcastReceiver; // 联网状态监控
    // Network Connection Status Monitoring

    // 单例对象
    // Singleton object
    @SuppressLint("StaticFieldLeak")
    private static VideoAdControlSdk sInstance;

    /**
     * 私有构造函数，单例设计模式，禁止外部调用new方法生成VideoAdControlSdk对象
     */
    private VideoAdControlSdk() {
    }

    /**
     * 获取VideoAdControlSdk单例
     *
     * @param activity        App的Activity对象
     * @param ourAppkey       接入方的appkey
     * @param listener        广告SDK初始化回调接口
     */
    public static VideoAdControlSdk getInstance(Activity activity, String ourAppkey, VideoNordeZoInitListener listener) {
        // The outer null check skips the class lock once an instance exists; the inner check stops
        // two threads that both saw null from each building an instance.
        if (sInstance == null) {
            synchronized (VideoAdControlSdk.class) {
                if (sInstance == null) {
                    // The instance is assigned before initFirst runs, and initFirst runs inside
                    // the class lock. Only the first caller's activity, appkey and listener are
                    // used; later calls ignore their arguments. A call that initFirst refuses
                    // leaves no instance behind.
                    sInstance = new VideoAdControlSdk();
                    try {
                        sInstance.initFirst(activity, ourAppkey, listener);
                    } catch (RuntimeException e) {
                        sInstance = null;
                        throw e;
                    }
                }
            }
        }
        // An instance is returned even when checkEnv failed inside initFirst; in that case
        // mInitFinish stays false and init later returns without doing anything.
        return sInstance;
    }


    /**
     * 初始化操作，开发者不应该重复调用该初始化函数<br />
     * 具体包括环境检查、appkey检查、事件上传初始化<br />
     * Initialization operation, developers should not call the initialization function repeatedly<br>
     * Specific includes environment checking, appkey checking and event upload initialization
     *
     * @param pActivity      Activity对象
     *                       Activity object
     * @param pOurAppkey     接入方的appkey
     *                       appkey of the host app
     * @param pInitListener  广告SDK初始化回调接口
     *                       Advertising SDK Initialization Callback Interface
     */
    private void initFirst(Activity pActivity, String pOurAppkey, VideoNordeZoInitListener pInitListener) {
        // Steps run in a fixed order: test-host switch, argument checks, analytics start,
        // environment check, listener notice, then preference setup. An exception from either
        // argument check stops every later step.
        Log.v(TAG, "---------------VideoAdControlSdk initFirst---------------");
        Log.i("PRODUCT INFO", "author:Alex email:alex@mail.example version:0.16.0 product:VideoNordeZoSDK");

        // Environmental Configuration: Test or Formal Environment
        // 环境配置：测试或者正式环境
        try {
            // The mere presence of this file on external storage switches both request hosts to
            // their test values; any exception while probing is printed and the default hosts stay
            // in place.
            File adtest = new File(Environment.getExternalStorageDirectory().getPath() + "/videoadtest.txt");
            if (adtest.exists()) {
                Config.CONFIG_HOST = "http://test.api.adserver.example/";
                Config.POST_HOST = "http://test.stat.adserver.example/";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null activity throws before any field is set, and getInstance then discards the
        // half-built instance and rethrows.
        if (pActivity == null) {
            throw new IllegalArgumentException("Activity is expired!");
        }
        mActivity = pActivity;

        // Only the application context goes into the static field, so it outlives the activity. It
        // is assigned before the appkey check, so an empty appkey still leaves mAppContext set.
        mAppContext = pActivity.getApplicationContext();
        if (TextUtils.isEmpty(pOurAppkey)) {
            throw new IllegalArgumentException("Please fill in appkey,if you don't know about appkey,you can contact to us!");
        }
        mAppkey = pOurAppkey;
        //初始化埋点模块
        AnalysisBuilder analysisBuilder = AnalysisBuilder.getInstance();
        // getChannel reads resources through getApplicationContext, so mAppContext must already be
        // assigned here; the channel it returns is cached and reused later by syncConfig.
        analysisBuilder.initAnalysisBuilder(mAppContext, mAppkey, getChannel());
        //App启动中
        analysisBuilder.postEvent(mAppContext, "", Config.INIT_SDK, "", "");

        // checkEnv is the only code in this class that sets mInitFinish to true, and init refuses
        // to run without it.
        checkEnv(pInitListener); // 检查当前运行环境是否正常<br />
        // Check if the current operating environment is normal

        if (pInitListener != null) {
            pInitListener.onInitFinished();
        }

        //PrefernceUtil类，设置包名+.ad是sp文件名
        PreferenceUtil.getInstance(mAppContext, mAppContext.getPackageName() + ".ad");
    }

    /**
     * 获取上下文Context对象
     */
    public static Context getAppContext() {
        // Returns null until a getInstance call has reached the context assignment in initFirst.
        return mAppContext;
    }

    /**
     * 获取当前SDK中已接入的全部第三方平台名称，各个平台之间使用逗号分割<br />
     * To get all third-party platform names present in the current SDK, each platform is divided by commas.
     */
    public static String getPlatformList() {
        // Each block below probes one class by name through reflection. When the class loads, a
        // label and a trailing comma are appended; when it is absent, the ClassNotFoundException
        // is printed and the next probe runs. Probes run in a fixed order, so labels always appear
        // in that order.
        StringBuilder stringBuilder = new StringBuilder();
        try {
            Class dianview = Class.forName("com.zalbevo.video.DianViewVideo");
            if (dianview != null) {
                stringBuilder.append("Dianview").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class mobgi = Class.forName("com.talvetro.ad.video.housead.HouseAdVideoSDK");
            if (mobgi != null) {
                stringBuilder.append("Mobgi").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class yumi = Class.forName("com.yumi.android.sdk.ads.publish.YumiMedia");
            if (yumi != null) {
                stringBuilder.append("Yumi").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class yezi = Class.forName("com.veltatra.client.ads.ADSDK");
            if (yezi != null) {
                stringBuilder.append("Yezi").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class vungle = Class.forName("com.vungle.publisher.VunglePub");
            if (vungle != null) {
                stringBuilder.append("Vungle").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class domob = Class.forName("com.pad.android_independent_video_sdk.IndependentVideoManager");
            if (domob != null) {
                stringBuilder.append("Domob").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class dorraRex = Class.forName("com.dorrarex.SDK.Dorrarex");
            if (dorraRex != null) {
                stringBuilder.append("DorraRex").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class smaato = Class.forName("com.smaato.soma.video.RewardedVideo");
            if (smaato != null) {
                stringBuilder.append("Smaato").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class uniplay = Class.forName("com.uniplay.adsdk.VideoAd");
            if (uniplay != null) {
                stringBuilder.append("Uniplay").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class unity = Class.forName("com.unity3d.ads.UnityAds");
            if (unity != null) {
                stringBuilder.append("Unity").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class adcolony = Class.forName("com.jirbo.adcolony.AdColonyAd");
            if (adcolony != null) {
                stringBuilder.append("Adcolony").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class applovin = Class.forName("com.applovin.sdk.AppLovinAd");
            if (applovin != null) {
                stringBuilder.append("Applovin").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class chartboost = Class.forName("com.chartboost.sdk.Chartboost");
            if (chartboost != null) {
                stringBuilder.append("Chartboost").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        try {
            Class tapjoy = Class.forName("com.tapjoy.Tapjoy");
            if (tapjoy != null) {
                stringBuilder.append("Tapjoy").append(",");
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // Drops the final comma: labels X and Y give "X,Y," and then "X,Y". When no class is
        // found, the string stays empty and is returned as is.
        String adList = stringBuilder.toString();
        if (!TextUtils.isEmpty(adList)) {
            adList = adList.substring(0, adList.length() - 1);
        }
        return adList;
    }

    /**
     * Check environment, judging whether SDCARD status and database file are available.
     * If the check fails, do some processing according to the situation.
     *
     * @param videoNordeZoInitListener 广告SDK初始化回调接口<br />
     *                                       Advertising SDK Initialization Callback Interface
     */
    private static void checkEnv(VideoNordeZoInitListener videoNordeZoInitListener) {
        // Storage is checked before the database, so a missing mount reports failure without
        // touching the database. Either failure calls onInitFailed once and leaves mInitFinish
        // unchanged.
        if (!checkExternalStoreReady()) {
            Log.w(TAG, "SDcard is unmouted or is not writeable!");
            if (videoNordeZoInitListener != null) {
                videoNordeZoInitListener.onInitFailed();
            }
        } else if (!checkDatabase()) {
            Log.w(TAG, "DB file don't exist!");
            if (videoNordeZoInitListener != null) {
                videoNordeZoInitListener.onInitFailed();
            }
        } else {
            // The flag is static and nothing in this class resets it, so after one passing check,
            // instances created later also see it set.
            mInitFinish = true;
        }
    }

    /**
     * Check if the SDCARD is mounted.
     *
     * @return true or false
     */
    private static boolean checkExternalStoreReady() {
        // SDCARD是否已挂载
        // Is the SDCARD mounted?
        boolean sdMounted = Environment.getExternalStorageState().equals("mounted");
        // The literal matches Environment.MEDIA_MOUNTED; every other state, including a read-only
        // mount, yields false.
        return sdMounted;
    }

    /**
     * check local database
     *
     * @return true of false
     */
    private static boolean checkDatabase() {
        // A new DatabaseManager is created on each call, and its answer decides the second half of
        // checkEnv.
        return new DatabaseManager().checkDatabase();
    }


    /**
     * Get global policy information
     *
     * @return GlobalConfig
     */
    public synchronized GlobalConfig getConfig() {
        // Lazy cache: the first non-null result from the database is kept for the life of this
        // instance, while a null result makes the next call query again. Once cached, the object
        // is not reloaded from the database.
        if (mGlobalConfig == null) {
            mGlobalConfig = VideoAggregationInfoDB.queryGlobalConfig(mAppkey);
        }
        return mGlobalConfig;
    }

    /**
     * Check the parameters used to determine whether to request network etc.
     */
    private boolean checkGlobalEnv() {
        Log.v(TAG, "check network environment");

        // 检查网络是否支持预加载广告，supportNetworkType为0时仅在wifi环境预加载<br />
        GlobalConfig globalConfig = getConfig();
        // A supportNetworkType of 0 limits preloading to wifi: with value 0 and any network type
        // other than "wifi", the check fails. A missing config or any other value lets preloading
        // run on any network.
        if (globalConfig != null && globalConfig.supportNetworkType == 0) {
            if (!ContextUtil.getSimpleNetwork(mAppContext).equals("wifi")) {
                Log.w(TAG, "Preload does not support the cellular network");
                return false;
            }
        }
        return true;
    }

    /**
     * 执行流程中的下载广告功能，SDK主逻辑核心<br />
     * Download Advertising Functions in the Execution Process, SDK Main Logical Core
     */
    private void downloadAds() {

        // Preloading stops here when the network rule fails, before any platform is touched and
        // before the receiver is registered.
        if (!checkGlobalEnv()) {
            return;
        }

        // Only platforms that BlockConfigManager reports as not ready are requested; a null or
        // empty list skips both the preloads and the receiver registration.
        List<ThirdPartyVideoPlatformInfo> thirdPartyVideoPlatformInfoBeans = BlockConfigManager.getInstance().getNotReadyPlatforms();
        if (thirdPartyVideoPlatformInfoBeans != null && thirdPartyVideoPlatformInfoBeans.size() > 0) {
            Log.v(TAG, "thirdPartyVideoPlatformInfoBeans: " + thirdPartyVideoPlatformInfoBeans.size());
            for (ThirdPartyVideoPlatformInfo thirdPartyVideoPlatformInfoBean : thirdPartyVideoPlatformInfoBeans) {
                downloadAd(thirdPartyVideoPlatformInfoBean);
            }

            // Registered after the preloads so that a later connectivity change can restart
            // syncing or preloading.
            if (mBroadcastReceiver == null) {
                registerBroadcastReceiver(mAppContext);
            }
        }
    }

    /**
     * 抽象出的下载广告的方法
     */
    private void downloadAd(ThirdPartyVideoPlatformInfo pPlatform) {

        // 向第三方广告平台请求广告<br />
        //  - The block configs must be synchronized and the third-party platform name must not be empty.
        //  - The platform object is taken from the factory by name, and created there if it doesn't exist yet.
        //  - If its status code is 1 (loading) or 2 (ready), preloading is skipped.
        //  - Otherwise its preload method is called.
        if (BlockConfigManager.getInstance().getBlockConfigs() != null
                && TextUtils.isEmpty(pPlatform.thirdPartyName) == false) {

            if (AdPlatformFactory.getInstance().getPlatform(pPlatform.thirdPartyName) == null) {
                AdPlatformFactory.getInstance().createAdPlatform(pPlatform.thirdPartyName);
            }

            int code = AdPlatformFactory.getInstance().getPlatform(pPlatform.thirdPartyName).getStatusCode();
            if (code == Config.STATUS_CODE_LOADING) { // 1表示第三方平台视频广告正在加载，避免重复预加载<br />
                Log.v(TAG, pPlatform.thirdPartyName + "  loading，skip");
            } else if (code == Config.STATUS_CODE_READY) {
                Log.v(TAG, pPlatform.thirdPartyName + "  ready，skip");
            } else {
                // The anonymous listener passed to preload bridges a platform and this class. Each
                // callback logs, forwards to mVideoEventListener when init has set it, and two of
                // them also start another preload pass.
                AdPlatformFactory.getInstance().getPlatform(pPlatform.thirdPartyName).preload(mActivity, pPlatform.thirdPartyAppkey, pPlatform.thirdPartyBlockId, pPlatform.thirdPartyAppsecret, new VideoEventListener() {
                    @Override
                    public void onVideoStarted(Activity activity, String ourBlockId) {
                        Log.d(TAG, "onVideoStarted");
                        if (mVideoEventListener != null) {
                            mVideoEventListener.onVideoStarted(activity, ourBlockId);
                        }

                        // 将展示广告信息进行插入或更新操作<br />
                        // Insert or update display ad information
                        if (ourBlockId != null && !"".equals(ourBlockId)) {
                            // Null or empty block IDs are skipped, so only a named block has its
                            // show record inserted or updated in the database.
                            VideoAggregationInfoDB.updateShowLimitBean(ourBlockId);
                        }
                    }

                    @Override
                    public void onVideoReward(Activity activity, String ourBlockId) {
                        Log.d(TAG, "onVideoReward");
                        if (mVideoEventListener != null) {
                            mVideoEventListener.onVideoReward(activity, ourBlockId);
                        }
                    }

                    @Override
                    public void onVideoReady(Activity activity, String ourBlockId) {
                        Log.d(TAG, "onVideoReady");
                        if (mVideoEventListener != null) {
                            mVideoEventListener.onVideoReady(activity, ourBlockId);
                        }
                    }

                    @Override
                    public void onVideoPreloadAgain(Activity activity, String ourBlockId) {
                        Log.d(TAG, "onVideoPreloadAgain");
                        if (mVideoEventListener != null) {
                            mVideoEventListener.onVideoPreloadAgain(activity, ourBlockId);
                        }
                    }

                    @Override
                    public void onVideoFinished(Activity activity, String ourBlockId, boolean reward) {
                        Log.d(TAG, "onVideoFinished");
                        if (mVideoEventListener != null) {
                            mVideoEventListener.onVideoFinished(activity, ourBlockId, reward);
                        }
                        // Calling downloadAds after a finish requests new ads for platforms that
                        // are not ready, while platforms reporting loading or ready are skipped
                        // inside downloadAd.
                        downloadAds();
                    }

                    @Override
                    public void onVideoFailed(Activity activity, String ourBlockId) {
                        Log.d(TAG, "onVideoFailed");
                        if (mVideoEventListener != null) {
                            mVideoEventListener.onVideoFailed(activity, ourBlockId);
                        }
                    }

                    @Override
                    public void onVideoClick(Activity activity, String ourBlockId) {
                        Log.d(TAG, "onVideoClick");
                        if (mVideoEventListener != null) {
                            mVideoEventListener.onVideoClick(activity, ourBlockId);
                        }
                    }

                    @Override
                    public void onPlayFailed(Activity activity, String ourBlockId) {
                        if (mVideoEventListener != null) {
                            mVideoEventListener.onPlayFailed(activity, ourBlockId);
                        }
                        // A play failure also starts another preload pass, the same way a finished
                        // video does; onVideoFailed does not.
                        downloadAds();
                    }
                });
            }
        }
    }

    /**
     * 初始化广告平台的方法<br />
     * 设置回调接口；若网络可用则同步配置文件，否则注册网络变化监听器，待网络恢复后再同步<br />
     * Method of initializing advertising platform<br>
     * Sets the callbacks; if the network is available the configuration is synchronized, otherwise a network change receiver is registered to synchronize later.
     *
     * @param activity 视频播放的Activity类对象<br />
     *                 Activity class object for video playback
     * @param pListener 广告事件回调接口<br />
     *                  Advertising event callback interface
     */
    public void init(Activity activity, VideoAggregationEventListener pListener) {
        Log.v(TAG, "---------------VideoAggregationSDK init---------------");

        // Returns silently when checkEnv did not pass or when no listener is given. No callback
        // reports either case, and neither config sync nor the receiver is set up.
        if (mInitFinish == false) {
            return;
        }

        if (pListener == null) {
            return;
        }

        // The user listener is stored before the adapter below is built, because the adapter reads
        // this field each time an event arrives; calling init again replaces both listeners.
        this.mVideoAggregationEventListener = pListener;

        // Adapter between platform events and the user listener. Only ready, finished and
        // play-failed events reach the user, as onVideoReady, onAdClose and onPlayFailed; started,
        // reward, preload-again, failed and click events are only logged here.
        this.mVideoEventListener = new VideoEventListener() {
            @Override
            public void onVideoStarted(Activity activity, String ourBlockId) {
                Log.d(TAG, "VideoAggregationEventListener onVideoStarted");
            }

            @Override
            public void onVideoReward(Activity activity, String ourBlockId) {
                Log.d(TAG, "VideoAggregationEventListener onVideoReward");
            }

            @Override
            public void onVideoReady(Activity activity, String ourBlockId) {
                Log.d(TAG, "VideoAggregationEventListener onVideoReady");
                mVideoAggregationEventListener.onVideoReady();
            }

            @Override
            public void onVideoPreloadAgain(Activity activity, String ourBlockId) {
                Log.d(TAG, "VideoAggregationEventListener onVideoPreloadAgain");
            }

            @Override
            public void onVideoFinished(Activity activity, String ourBlockId, boolean reward) {
                Log.d(TAG, "VideoAggregationEventListener onVideoFinished reward-->" + reward);
                // The reward flag from the platform passes through unchanged, so the user learns
                // from onAdClose whether the video earned its reward.
                mVideoAggregationEventListener.onAdClose(activity, ourBlockId, reward);
            }

            @Override
            public void onVideoFailed(Activity activity, String ourBlockId) {
                Log.d(TAG, "VideoAggregationEventListener onVideoFailed");
            }

            @Override
            public void onVideoClick(Activity activity, String ourBlockId) {
                Log.d(TAG, "VideoAggregationEventListener onVideoClick");
            }

            @Override
            public void onPlayFailed(Activity activity, String ourBlockId) {
                Log.d(TAG, "VideoAggregationEventListener onPlayFailed");
                mVideoAggregationEventListener.onPlayFailed();
            }
        };

        // When offline, a receiver waits for connectivity and onMessageReceived calls syncConfig
        // later; when online, syncConfig runs right away.
        if (!ContextUtil.isNetworkConnected(mAppContext)) {
            if (mBroadcastReceiver == null) {
                registerBroadcastReceiver(mAppContext);
            }
        } else {
            syncConfig(mVideoAggregationEventListener);
        }
    }

    /**
     * 同步配置文件，执行完整的流程，连接网络请求预加载策略
     *
     * @param videoAggregationEventListener 配置请求成功时通知的回调接口
     */
    private void syncConfig(final VideoAggregationEventListener videoAggregationEventListener) {
        // Of the four request callbacks below, onRequestStart and onRequestSuccess are empty, so
        // the user hears of success from onConfigRequestFinished instead.
        Log.v(TAG, "start syncConfig");

        VideoNordeZoRequestStateListener videoNordeZoRequestStateListener = new VideoNordeZoRequestStateListener() {
            @Override
            public void onRequestStart() {
            }

            @Override
            public void onRequestFailed() {
                // Falls back to stored settings when the request fails. If a global config exists
                // for this appkey, its timestamp is set to now and saved, block configs are loaded
                // from the database when none are in memory, and preloading proceeds. With no
                // stored config, nothing is preloaded.
                Log.v(TAG, "onRequestFailed:refresh timestamp");
                // 延长预加载策略，记下当前请求时间的时间戳
                // Extending the Preloading Policy and Noting the Timestamp of the Current Requested Time
                if (VideoAggregationInfoDB.queryGlobalConfigIsExist(mAppkey)) {
                    GlobalConfig globalConfig = VideoAggregationInfoDB.queryGlobalConfig(mAppkey);
                    if (globalConfig != null) {
                        globalConfig.timeStamp = System.currentTimeMillis();
                        VideoAggregationInfoDB.insertOrUpdateGlobalConfig(mAppkey, globalConfig);
                    }
                    // Block configs are loaded from the database only when none are held in
                    // memory, so a set already in memory is not replaced.
                    if (BlockConfigManager.getInstance().getBlockConfigs() == null) {
                        BlockConfigManager.getInstance().setBlockConfigs(VideoAggregationInfoDB.queryBlockConfigs());
                    }
                    // Every path calls initThirdPartyList before downloadAds (here, after a
                    // successful config and on connectivity change). Keep that order.
                    BlockConfigManager.getInstance().initThirdPartyList();
                    downloadAds();
                }
                // The receiver is registered whether or not a stored config existed, so a later
                // connectivity change can retry the request.
                if (mBroadcastReceiver == null) {
                    registerBroadcastReceiver(mAppContext);
                }
            }

            @Override
            public void onRequestSuccess() {
            }

            @Override
            public void onConfigRequestFinished(String ourAppkey) {
                // The user hears of success before analytics and preloading start; a null listener
                // skips the notice but not the steps after it.
                if (videoAggregationEventListener != null) {
                    videoAggregationEventListener.onRequestSuccess();
                }
                //config配置文件请求成功
                AnalysisBuilder.getInstance().postEvent(mAppContext, "", Config.CONFIG_READY, "", "");
                //初始化第三方平台列表
                BlockConfigManager.getInstance().initThirdPartyList();
                //初始化各第三方联盟sdk，以及下载广告
                downloadAds();
                if (mBroadcastReceiver == null) {
                    registerBroadcastReceiver(mAppContext);
                }
            }
        };
        // The request uses the same appkey and cached channel as analytics, and its outcome
        // arrives through the listener built above.
        BlockConfigManager.getInstance().syncConfig(mAppContext, mAppkey, getChannel(), videoNordeZoRequestStateListener);

    }

    // 检查块block限制
    // check the block limit
    private boolean checkBlockLimit(String blockId) {
        // A false result means the block is outside its impression limit, which makes show report
        // onPlayFailed.
        return BlockConfigManager.getInstance().withinImpressionLimit(blockId);
    }

    /**
     * 从预加载成功的第三方列表中随机选择一种展示<br />
     * Choose one from the list of third-party platforms that have been pre-loaded successfully.
     *
     * @param activity  视频播放的Activity类对象<br />
     *                  Activity class object for video playback
     * @param ourBlockId 我方申请的块block的唯一标志ID<br />
     *                   Unique identification ID of our block
     */
    public void show(Activity activity, String ourBlockId) {
        Log.v(TAG, "---------------VideoAdControlSdk show---------------");

        // Guards run in order: arguments, impression limit, network, then block rate. The first
        // one that fails reports onPlayFailed when a user listener exists and returns; before init
        // the listener is null and failures are only logged.
        if (activity == null || TextUtils.isEmpty(ourBlockId)) {
            Log.e(TAG, "show param error");
            if (mVideoAggregationEventListener != null) {
                mVideoAggregationEventListener.onPlayFailed();
            }
            return;
        }

        if (!checkBlockLimit(ourBlockId)) {
            Log.w(TAG, "over than show limit");
            if (mVideoAggregationEventListener != null) {
                mVideoAggregationEventListener.onPlayFailed();
            }
            return;
        }

        // Network state is read here through the caller's activity rather than through
        // mAppContext.
        if (!ContextUtil.isNetworkConnected(activity.getApplicationContext())) {
            Log.w(TAG, "network connection failed");
            if (mVideoAggregationEventListener != null) {
                mVideoAggregationEventListener.onPlayFailed();
            }
            return;
        }

        // judgeBlockIsAllow applies the block's rate rule, so a block within its impression limit
        // can still be refused here.
        if (!BlockConfigManager.getInstance().judgeBlockIsAllow(ourBlockId)) {
            Log.w(TAG, "judge block rate not pass");
            if (mVideoAggregationEventListener != null) {
                mVideoAggregationEventListener.onPlayFailed();
            }
            return;
        }

        // BlockConfigManager picks the platform for this block; when none is picked, show ends
        // without any callback to the user.
        ThirdPartyVideoPlatformInfo thirdPartyVideoPlatformInfoBean = BlockConfigManager.getInstance().chooseLuckyPlatform(ourBlockId);
        Log.d(TAG, "thirdPartyVideoPlatformInfoBean-->" + thirdPartyVideoPlatformInfoBean);
        if (thirdPartyVideoPlatformInfoBean != null) {
            // The platform is looked up by the chosen name, the same name under which downloadAd
            // asked the factory to create it.
            AdPlatformFactory.getInstance().getPlatform(thirdPartyVideoPlatformInfoBean.thirdPartyName).show(activity, thirdPartyVideoPlatformInfoBean.thirdPartyBlockId, ourBlockId);
        }

    }

    /**
     * 检查我方申请的blockID是否已预加载完成，同时触发一次预加载<br />
     * Checks whether the given block ID has been preloaded, and triggers preloading again.
     *
     * @param activity  调用该函数的Activity对象<br />
     *                  Activity object calling this function
     * @param ourBlockId 我方申请的块block的唯一标志ID<br />
     *                   Unique identification ID of our block
     * @return 是否已预加载完成<br />
     * Whether the block is preloaded
     */
    public boolean getCacheReady(Activity activity, String ourBlockId) {
        Log.v(TAG, "---------------VideoAdControlSdk getCacheReady---------------");
        // Stays false for an empty block ID, before getInstance has set mAppContext, or when
        // offline; none of these cases starts a preload pass.
        boolean result = false;
        if (TextUtils.isEmpty(ourBlockId)) {
            Log.e(TAG, "getCacheReady param error");
        } else if (mAppContext != null) {
            if (!ContextUtil.isNetworkConnected(mAppContext)) {
                Log.w(TAG, "getCacheReady network connection failed");
            } else {
                // Readiness is read before downloadAds runs, so the result reflects the state
                // before this call's new preloads. Each call made while connected also starts a
                // preload pass.
                result = BlockConfigManager.getInstance().getCacheReady(ourBlockId);
                downloadAds();
                if (!result) {
                    Log.w(TAG, ourBlockId + " not cache ready");
                }
            }
        }
        return result;
    }

    /**
     * 从资源配置中获取渠道值，获取失败时使用默认值
     *
     * @return 返回渠道值
     */
    private String getChannel() {
        // Resources are read only while nothing is cached; an empty or missing value is replaced
        // by Config.DEFAULT_CHANNEL_ID, and later calls return the stored value directly.
        if (mCacheChannel == null) {
            mCacheChannel = ResourceLoader.getDefault(getApplicationContext()).getConfig("channel_id");
            if (TextUtils.isEmpty(mCacheChannel)) {
                mCacheChannel = Config.DEFAULT_CHANNEL_ID;
            }
        }
        return mCacheChannel;
    }

    /**
     * 获取应用程序上下文Context<br />
     * Get Applied Program Context Context
     */
    public Context getApplicationContext() {
        // Instance accessor for the same static context that getAppContext returns.
        return mAppContext;
    }

    /**
     * 注册系统网络变化的监听器，保证无网络连接时联网操作
     *
     * @param context Context对象
     */
    private void registerBroadcastReceiver(Context context) {
        Log.v(TAG, "registerBoardcastReceiver");
        // Registers at most one receiver per instance. Every caller in this class passes
        // mAppContext, which matches the context that unregisterReceiver uses.
        if (mBroadcastReceiver == null) {
            BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent != null) {
                        String action = intent.getAction();
                        if (action != null && !"".equals(action)) {
                            // Only the connectivity-change action is handled; an intent with a
                            // null or empty action is logged, and any other action is ignored.
                            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                                // 网络状态变化
                                onMessageReceived(context, action);
                            }
                        } else {
                            Log.w(TAG, "intent failed");
                        }
                    }
                }
            };
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            context.registerReceiver(broadcastReceiver, intentFilter);
            mBroadcastReceiver = broadcastReceiver;
        }
    }

    // 处理系统网络变化广播，网络恢复后同步配置或下载广告
    public void onMessageReceived(Context context, String action) {
        // When connected and either no global config is stored for the appkey or no block configs
        // are in memory, the full config is requested again. Otherwise the third-party list is
        // rebuilt from the block configs in memory and preloading starts. When disconnected
        // nothing happens, and a null context or action is only logged.
        if (action != null && context != null) {
            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {

                Log.e(TAG, "Broadcast Recived!");

                // 1.尚无全局配置时，网络恢复后请求完整配置文件
                // If there is no global config yet, the complete configuration file is requested when the network is restored.
                if (ContextUtil.isNetworkConnected(mAppContext) && VideoAggregationInfoDB.queryGlobalConfigIsExist(mAppkey) == false) {
                    syncConfig(mVideoAggregationEventListener);
                } else if (ContextUtil.isNetworkConnected(mAppContext)) {
                    if (BlockConfigManager.getInstance().getBlockConfigs() == null) {
                        syncConfig(mVideoAggregationEventListener);
                    } else {
                        // 2.之前请求过，进行正常的下载视频广告
                        // You requested it before, downloading video ads normally
                        BlockConfigManager.getInstance().initThirdPartyList();
                        downloadAds();
                    }
                }
            }
        } else {
            Log.w(TAG, "onMessageReceived params error!!!");
        }
    }

    // Unsubscribe to system network changes
    public void unregisterReceiver() {
        try {
            // Clearing the field lets init, downloadAds and the failed-request path register a new
            // receiver later. Exceptions from unregistering are printed and ignored.
            if (mBroadcastReceiver != null) {
                // 监听器是通过应用程序上下文注册的
                mAppContext.unregisterReceiver(mBroadcastReceiver);
                mBroadcastReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在Activity的onStart方法中调用该方法 For example: {@code Activity.onStart(){ VideoAdControlSdk.onStart() } }
     */
    public static void onStart() {
        // Each lifecycle hook looks up platforms by a fixed name and calls the matching method
        // only on platforms the factory already holds. Each cast requires the factory to map that
        // name to the listed class.
        BasePlatform chartboostPlatform = AdPlatformFactory.getInstance().getPlatform("Chartboost");
        if (chartboostPlatform != null) {
            ChartboostSDK chartboost = (ChartboostSDK) chartboostPlatform;
            chartboost.onStart();
        }
    }

    /**
     * 在Activity的onResume方法中调用该方法 For example: {@code Activity.onResume(){ VideoAdControlSdk.onResume() } }
     */
    public static void onResume() {
        // onResume and onPause reach the same seven platforms in the same order, so every platform
        // paused there is resumed here.
        BasePlatform houseadPlatform = AdPlatformFactory.getInstance().getPlatform("Mobgi");
        if (houseadPlatform != null) {
            HouseAdVideo houseAdVideo = (HouseAdVideo) houseadPlatform;
            houseAdVideo.onResume();
        }
        BasePlatform yumiPlatform = AdPlatformFactory.getInstance().getPlatform("Yumi");
        if (yumiPlatform != null) {
            Yumi yumi = (Yumi) yumiPlatform;
            yumi.onResume();
        }
        BasePlatform yeziPlatform = AdPlatformFactory.getInstance().getPlatform("Yezi");
        if (yeziPlatform != null) {
            Yezi yezi = (Yezi) yeziPlatform;
            yezi.onResume();
        }
        BasePlatform vunglePlatform = AdPlatformFactory.getInstance().getPlatform("Vungle");
        if (vunglePlatform != null) {
            Vungle vungle = (Vungle) vunglePlatform;
            vungle.onResume();
        }
        BasePlatform dorraRexPlatform = AdPlatformFactory.getInstance().getPlatform("DorraRex");
        if (dorraRexPlatform != null) {
            DorraRexSDK dorraRex = (DorraRexSDK) dorraRexPlatform;
            dorraRex.onResume();
        }
        BasePlatform adColonyPlatform = AdPlatformFactory.getInstance().getPlatform("Adcolony");
        if (adColonyPlatform != null) {
            Adcolony adcolony = (Adcolony) adColonyPlatform;
            adcolony.onResume();
        }
        BasePlatform chartboostPlatform = AdPlatformFactory.getInstance().getPlatform("Chartboost");
        if (chartboostPlatform != null) {
            ChartboostSDK chartboost = (ChartboostSDK) chartboostPlatform;
            chartboost.onResume();
        }
    }

    /**
     * 在Activity的onPause方法中调用该方法 For example: {@code Activity.onPause(){ VideoAdControlSdk.onPause() } }
     */
    public static void onPause() {
        BasePlatform houseadPlatform = AdPlatformFactory.getInstance().getPlatform("Mobgi");
        if (houseadPlatform != null) {
            HouseAdVideo houseAdVideo = (HouseAdVideo) houseadPlatform;
            houseAdVideo.onPause();
        }
        BasePlatform yumiPlatform = AdPlatformFactory.getInstance().getPlatform("Yumi");
        if (yumiPlatform != null) {
            Yumi yumi = (Yumi) yumiPlatform;
            yumi.onPause();
        }
        BasePlatform yeziPlatform = AdPlatformFactory.getInstance().getPlatform("Yezi");
        if (yeziPlatform != null) {
            Yezi yezi = (Yezi) yeziPlatform;
            yezi.onPause();
        }
        BasePlatform vunglePlatform = AdPlatformFactory.getInstance().getPlatform("Vungle");
        if (vunglePlatform != null) {
            Vungle vungle = (Vungle) vunglePlatform;
            vungle.onPause();
        }
        BasePlatform dorraRexPlatform = AdPlatformFactory.getInstance().getPlatform("DorraRex");
        if (dorraRexPlatform != null) {
            DorraRexSDK dorraRex = (DorraRexSDK) dorraRexPlatform;
            dorraRex.onPause();
        }
        BasePlatform adColonyPlatform = AdPlatformFactory.getInstance().getPlatform("Adcolony");
        if (adColonyPlatform != null) {
            Adcolony adcolony = (Adcolony) adColonyPlatform;
            adcolony.onPause();
        }
        BasePlatform chartboostPlatform = AdPlatformFactory.getInstance().getPlatform("Chartboost");
        if (chartboostPlatform != null) {
            ChartboostSDK chartboost = (ChartboostSDK) chartboostPlatform;
            chartboost.onPause();
        }
    }

    /**
     * 在Activity的onStop方法中调用该方法 For example: {@code Activity.onStop(){ VideoAdControlSdk.onStop() } }
     */
    public static void onStop() {
        // onStop reaches two platforms while onStart reaches one. These hooks are static, so they
        // run without an instance and touch only platforms already created.
        BasePlatform chartboostPlatform = AdPlatformFactory.getInstance().getPlatform("Chartboost");
        if (chartboostPlatform != null) {
            ChartboostSDK chartboost = (ChartboostSDK) chartboostPlatform;
            chartboost.onStop();
        }
        BasePlatform tapjoyPlatform = AdPlatformFactory.getInstance().getPlatform("Tapjoy");
        if (tapjoyPlatform != null) {
            TapjoySDK tapjoy = (TapjoySDK) tapjoyPlatform;
            tapjoy.onStop();
        }
    }

    /**
     * 在Activity的onDestroy方法中调用该方法 For example: {@code Activity.onDestroy(){ sdk.onDestroy() }}
     */
    public void onDestroy() {
        // The receiver is unregistered first, then each created platform is told to destroy in
        // turn.
        unregisterReceiver();

        BasePlatform houseAdPlatform = AdPlatformFactory.getInstance().getPlatform("Mobgi");
        if (houseAdPlatform != null) {
            HouseAdVideo houseAdVideo = (HouseAdVideo) houseAdPlatform;
            houseAdVideo.onDestroy();
        }

        BasePlatform yumiPlatform = AdPlatformFactory.getInstance().getPlatform("Yumi");
        if (yumiPlatform != null) {
            Yumi yumi = (Yumi) yumiPlatform;
            yumi.onDestroy();
        }
        BasePlatform vunglePlatform = AdPlatformFactory.getInstance().getPlatform("Vungle");
        if (vunglePlatform != null) {
            Vungle vungle = (Vungle) vunglePlatform;
            vungle.onDestroy();
        }
        BasePlatform yeziPlatform = AdPlatformFactory.getInstance().getPlatform("Yezi");
        if (yeziPlatform != null) {
            Yezi yezi = (Yezi) yeziPlatform;
            yezi.onDestroy();
        }
        BasePlatform domobPlatform = AdPlatformFactory.getInstance().getPlatform("Domob");
        if (domobPlatform != null) {
            Domob domob = (Domob) domobPlatform;
            domob.onDestroy();
        }
        BasePlatform dorraRexPlatform = AdPlatformFactory.getInstance().getPlatform("DorraRex");
        if (dorraRexPlatform != null) {
            DorraRexSDK dorraRex = (DorraRexSDK) dorraRexPlatform;
            dorraRex.onDestroy();
        }
        BasePlatform chartboostPlatform = AdPlatformFactory.getInstance().getPlatform("Chartboost");
        if (chartboostPlatform != null) {
            ChartboostSDK chartboost = (ChartboostSDK) chartboostPlatform;
            chartboost.onDestroy();
        }

        // Clearing the singleton makes the next getInstance build a new instance and run initFirst
        // with its new arguments. mInitFinish and mAppContext are static and keep their current
        // values.
        sInstance = null;
    }
}
