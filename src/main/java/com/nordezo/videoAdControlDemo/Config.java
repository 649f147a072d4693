/*
 * Holds the SDK's constants and mode-dependent settings: server hosts and API paths, the config
 * refresh interval, platform status codes and string event codes, storage paths, and database and
 * table names. The hosts are chosen from appMode when the class is first loaded.
 */
package com.nordezo.videoAdControlDemo;

import android.os.Environment;

/*default configs*/
public final class Config {

    public static final boolean DEBUG_VERSION = true;

    /**
     * CONFIG_HOST and POST_HOST are worked out from this value once, when the class loads, so
     * changing it later does not move them unless they are reassigned too.
     */
    public static String appMode = "Release";

    private static final String MODE_RELEASE = "Release";
    private static final String MODE_BETA = "Beta";
    public static final String MODE_TEST = "Test";

    public static final String SDK_NAME = "VideoNordeZoSDK";
    public static final String SDK_VERSION = "0.16.0";

    /**
     * Only the Release mode picks the production host, and every other value, known or not, falls
     * through to the test host.
     */
    public static String CONFIG_HOST = (Config.appMode.contentEquals(MODE_RELEASE)) ? "http://api.adnetwork.example/"
            : ((Config.appMode.contentEquals(MODE_BETA)) ? "http://test.api.adnetwork.example/"
            : ((Config.appMode.contentEquals(MODE_TEST)) ? "http://test.api.adnetwork.example/"
            : "http://test.api.adnetwork.example/"));
    public static final String GET_API = "VideoAds/getPicAdList";

    public static String POST_HOST = (Config.appMode.contentEquals(MODE_RELEASE)) ? "http://stat.adnetwork.example/"
            : ((Config.appMode.contentEquals(MODE_BETA)) ? "http://test.stat.adnetwork.example/"
            : ((Config.appMode.contentEquals(MODE_TEST)) ? "http://test.stat.adnetwork.example/"
            : "http://test.stat.adnetwork.example/"));
    public static final String POST_API = "stat";

    //1800000
    public static final long CONFIG_LIFECYCLE = 1800000;
    /**
     * Compared with BasePlatform.getStatusCode() in BlockConfigManager, where only
     * STATUS_CODE_READY counts as ready.
     */
    public static final int STATUS_CODE_INIT = 0;
    public static final int STATUS_CODE_LOADING = 1;
    public static final int STATUS_CODE_READY = 2;
    public static final int STATUS_CODE_FINISHED = 3;
    public static final int STATUS_CODE_FAILED = 4;
    public static final String CONFIG_READY = "5";
    public static final String CACHE_START = "6";
    public static final String CACHE_READY = "7";

    public static final String START_VIDEO = "1";
    public static final String END_VIDEO = "2";
    public static final String TYPE_REWARD = "3";
    public static final String TYPE_CLICK = "4";
    public static final String INIT_SDK = "15";
    public static final String SHOW_VIDEO = "16";

    public static final String UNIPLAY = "Uniplay";
    public static final String UNITY = "Unity";
    public static final String UNIPLAYVERSION = "3.8.2";
    public static final String UNITYVERSION = "2.1.0";

    /**
     * Evaluated once when the class loads, from the external storage root, and each later path
     * below builds on it.
     */
    public static final String SDCARD_ROOT_DIR = Environment.getExternalStorageDirectory().getPath() + "/.skynet/v2/";
    public static final String AD_ROOT_PATH = SDCARD_ROOT_DIR + "adsdk/";
    public static final String AD_VIDEO_ROOT_PATH = AD_ROOT_PATH + "videos/";
    public static final String AD_VIDEO_DATABASE_ROOT_PATH = AD_VIDEO_ROOT_PATH + "database/";

    public static final String DEFAULT_CHANNEL_ID = "CURRENT00000";

    public static final int DATABASE_VERSION = 3;
    public static final String VIDEO_AGGREGATION_DATABASE = "video_aggregation_database.db";
    public static final String VIDEO_AGGREGATION_INFO_TABLE = "video_aggregation_info_table";
    public static final String GLOBAL_CONFIG_TABLE = "global_config_table";
    public static final String BLOCK_CONFIG_TABLE = "block_config_table";
    public static final String SHOW_LIMIT_TABLE = "shwo_limit_info_table";
    public static final String SP_FILE = "platformConfig_sp";

    public static final int RETRY_LIMIT = 3;
}
