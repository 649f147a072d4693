/*
 * Holds the SDK's shared constants and a few mutable static settings: event codes for analytics
 * posts, server hosts and API paths, database and table names, and the folder layout under
 * external storage. The hosts are chosen once, when the class loads, from appMode.
 * HouseAdVideoSDK.init may later overwrite CONFIG_HOST and POST_HOST with the test hosts, and
 * setDebugLog flips DEBUG_LOG, so every reader sees these changes through the static fields.
 */
package com.talvetro.ad.video.housead;

import android.os.Environment;

public class HouseAdVideoConfig {

    public static final String HouseAd = "HouseAd";

    /**
     * Two-digit string codes passed as the last argument of AnalysisBuilder.postEvent; for
     * example, HouseAdVideoSDK posts POST_CONFIG_FINISHED when a config request ends.
     */
    public static final String POST_REQUEST_CONFIG = "01";
    public static final String POST_CONFIG_FINISHED = "02";
    public static final String POST_REQUEST_AD = "03";
    public static final String POST_CACHE_READY = "04";
    public static final String POST_ONADSHOW = "05";
    public static final String POST_ONADCLICK = "06";
    public static final String POST_ONADCLOSE = "07";
    public static final String POST_ONADREWARD = "08";
    public static final String POST_ONADRETRY = "09";
    public static final String POST_SYSTEM_BROWSER = "10";
    public static final String POST_APP_BROWSER = "11";
    public static final String POST_APP_STORE = "12";
    public static final String POST_DOWNLOAD_APP = "41";
    public static final String POST_DOWNLOAD_APP_SUCCESS = "42";
    public static final String POST_INSTALL_APP = "43";
    public static final String POST_INSTALL_APP_SUCCESS = "44";

    /**
     * Read by the logging guards in the SDK; it is not final so setDebugLog can switch it at run
     * time.
     */
    public static boolean DEBUG_LOG = true;

    public static final String SDK_VERSION = "0.3.0";

    // HTTP API hosts
    public static String NOTIC_HOST = "https://api.adservice.example/";
    /**
     * init copies these two into CONFIG_HOST and POST_HOST when its marker file exists on external
     * storage.
     */
    public static final String TEST_HOST = "https://test-api.adservice.example/";
    public static final String TEST_POST_HOST = "https://test-stat.adservice.example/";

    public static final String GET_API = "api/adconfig/getAdList";
    public static final String POST_API = "Stat/Data/collect";

    // APP NAME
    public static final String GAME_NAME = "game_name";

    private static final String MODE_RELEASE = "Release";
    private static final String MODE_BETA = "Beta";
    private static final String MODE_TEST = "Test";

    /**
     * App模式
     */
    public static String appMode = MODE_RELEASE;

    /**
     * Computed only once, during class initialization, from appMode's starting value, so assigning
     * appMode later does not change this host. Release takes the first branch; Beta, Test and any
     * other value reach a test host.
     */
    public static String CONFIG_HOST = appMode.contentEquals(MODE_RELEASE) ? "https://config.adservice.example/" :
            appMode.contentEquals(MODE_BETA) ? "https://test-api.adservice.example/" :
            appMode.contentEquals(MODE_TEST) ? "https://test-api.adservice.example/":
                    "https://test-api.adservice.example/";

    /**
     * Chosen the same way as CONFIG_HOST and likewise fixed at class load unless init replaces it.
     */
    public static String POST_HOST = appMode.contentEquals(MODE_RELEASE) ? "https://stat.adservice.example/" :
            appMode.contentEquals(MODE_BETA) ? "https://test-stat.adservice.example/" :
            appMode.contentEquals(MODE_TEST) ? "https://test-stat.adservice.example/":
                    "https://test-stat.adservice.example/";



    public static final int DATABASE_VERSION = 2;
    /**
     * These paths are resolved through Environment when the class loads, so every path built from
     * them below is fixed from then on.
     */
    public static final String DATA_DIR = Environment.getDataDirectory().getPath();
    public static final String SDCARD_ROOT_DIR = Environment.getExternalStorageDirectory().getPath() + "/.skynet/v2/";

    public static final String AD_DATABASE_NAME = "house_ad_video.db";
    public static final String AD_CONFIG_TABLE = "ad_config_table";
    public static final String BLOCK_CONFIG_TABLE = "block_config_table";
    public static final String DOWNLOAD_TABLE = "download";
    public static final String SHORTCUT_TABLE = "shortcut_table";
    public static final String LAST_OPEN_TIME = "last_open_time";
    public static final String LIFE_CYCLE_TABLE = "life_cycle_table";
    public static final String FUNCTION_CONFIG_TABLE = "function_config";
    public static final String INSTALL_NOTICE_TABLE = "install_notice";
    public static final String INSTALL_NOTICE_CONFIG_TABLE = "install_notice_config";
    public static final String GAMES_LOG_TABLE = "games_log";

    public static final String AD_ROOT_PATH = SDCARD_ROOT_DIR + "housead/";

    public static final String AD_VIDEO_ROOT_PATH = AD_ROOT_PATH + "video/";
    public static final String AD_PICTURE_ROOT_PATH = AD_ROOT_PATH + "picture/";
    public static final String AD_HTML_ROOT_PATH = AD_VIDEO_ROOT_PATH + "html/";
    public static final String AD_DATABASE_ROOT_PATH = AD_ROOT_PATH + "database/";
    public static final String AD_APK_ROOT_PATH = AD_ROOT_PATH + "apk/";
    /**
     * Relative form of AD_APK_ROOT_PATH, without the external storage root in front.
     */
    public static final String AD_APK_ORIGINAL_PATH = ".skynet/v2/housead/apk/";
    public static final String AD_ICON_ROOT_PATH = AD_ROOT_PATH + "icon/";

    /**
     * Seven days in milliseconds: 7*24*60*60*1000 = 604,800,000, which fits in an int because the
     * int maximum is about 2.147e9; a span about four times longer would overflow int arithmetic.
     */
    public static final int LIFE_CYCLE = 7 * 24 * 60 * 60 * 1000;

    public static final String PKG = "targetPkg";

    public static final String CLOSE_BUTTON_DELAY_SHOW_TIME = "0";
}
