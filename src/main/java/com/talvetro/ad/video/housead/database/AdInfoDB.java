/*
 * Keeps the house-ad data in one SQLite file: block and ad configs, video life-cycle entries,
 * download records, game-open logs, install-notice config and records, feature flags and shortcut
 * records. Constructing an instance gets or starts the DatabaseOperationThread for its path,
 * publishes it in the static databaseHandler, and creates any missing tables. Every static method
 * below reads or writes through that shared handler, and does nothing or returns null or false
 * while it is unset. Upserts are a query followed by a separate update or insert, and whole-table
 * replacements are a delete followed by an insert, with no transaction around either pair. Most
 * errors are caught and printed rather than thrown.
 */
package com.talvetro.ad.video.housead.database;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.talvetro.ad.video.housead.HouseAdVideoConfig;
import com.talvetro.ad.video.housead.apk.download.DownloadUtils;
import com.talvetro.ad.video.housead.apk.installnotice.InstallNoticeConfig;
import com.talvetro.ad.video.housead.bean.AdConfig;
import com.talvetro.ad.video.housead.bean.BlockConfig;
import com.talvetro.ad.video.housead.bean.LifeCycleBean;
import com.talvetro.ad.video.housead.utils.ContextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Subclass of DatabaseHelper that owns the schema. The instance handles construction, table
 * creation, upgrade and handler lookup, while all data access is static and goes through
 * databaseHandler.
 */
public class AdInfoDB extends DatabaseHelper {
    private final static String TAG = "HouseAd_AdInfoDB";
    /**
     * Maps each database path to one operation thread, shared across instances. getHandler fills
     * it under the class lock, so two instances on the same path reuse one thread, and nothing in
     * this class removes an entry.
     */
    private static ConcurrentHashMap<String, DatabaseOperationThread> sThread = new ConcurrentHashMap<String, DatabaseOperationThread>();
    /**
     * Key under which getHandler stores and finds this database's thread in sThread.
     */
    private String dbFullPath;
    /**
     * Public and static, so each new AdInfoDB overwrites it, and every static method then works on
     * the file of the instance constructed last. It stays null until the first constructor runs,
     * and the static methods treat null as a closed database.
     */
    public static DatabaseHandler databaseHandler = null;


    /**
     * The order matters: databaseHandler must be assigned before checkTable, because checkTable
     * and tableExist read that static field and skip all their work while it is null.
     */
    public AdInfoDB(final String dbFullPath, final SQLiteDatabase.CursorFactory cursorFactory, final int dbVersion) {
        super(dbFullPath, cursorFactory, dbVersion);
        this.dbFullPath = dbFullPath;
        databaseHandler = getHandler();

        // The returned value is discarded. The call is made on the handler before checkTable
        // issues its first query.
        databaseHandler.getDatabase();
        checkTable();
    }

    /**
     * All nine statements share one try, so an exception in any of them skips the ones after it
     * and is only printed. The caller sees a normal return with some tables missing.
     */
    @Override
    protected void onCreate(SQLiteDatabase db) {
        try {
            Log.d(TAG, "onCreate");
            // The first three tables use a plain CREATE TABLE, which throws if the table already
            // exists, and that would skip every later statement. The remaining six use IF NOT
            // EXISTS.
            db.execSQL("CREATE TABLE ad_config_table (" +
                                            "requestId VARCHAR NOT NULL, " +
                                            "adUnitId VARCHAR, " +
                                            "adId VARCHAR, " +
                                            "adName VARCHAR, " +
                                            "originalityId VARCHAR, " +
                                            "targetUrl VARCHAR, " +
                                            "adType VARCHAR, " +
                                            "jumpType VARCHAR, " +
                                            "imgUrl VARCHAR, " +
                                            "iconUrl VARCHAR, videoUrl VARCHAR, htmlUrl VARCHAR, " +
                                            "muteButton VARCHAR, closeButton VARCHAR, downloadButton VARCHAR, progressButton VARCHAR, " +
                                            "closeButtonDelayShow VARCHAR, " +
                                            "closeButtonDelayShowTimes VARCHAR" +
                                            ")");

            Log.d(TAG, "onCreate1");
            db.execSQL("CREATE TABLE block_config_table (" +
                                            "appkey VARCHAR NOT NULL, " +
                                            "configList VARCHAR" +
                                            ")");

            Log.d(TAG, "onCreate2");
            db.execSQL("CREATE TABLE life_cycle_table (" +
                                            "videoName VARCHAR NOT NULL, " +
                                            "timeStamp VARCHAR" +
                                            ")");

            Log.d(TAG, "onCreate3");

            // A row that leaves _size out gets -1, and one that leaves _status out gets 1.
            // updateDownloadLog never sets _size, so new download rows start at -1.
            db.execSQL("CREATE TABLE IF NOT EXISTS download(" +
                                            "productId VARCHAR NOT NULL, " +
                                            "jumpUrl VARCHAR, " +
                                            "packagePath VARCHAR, " +
                                            "packageName VARCHAR, " +
                                            "iconUrl VARCHAR, " +
                                            "adName VARCHAR," +
                                            "productName VARCHAR, " +
                                            "_size INTEGER DEFAULT -1, " +
                                            "_status INTEGER DEFAULT 1, " +
                                            "timeStamp VARCHAR, " +
                                            "adId VARCHAR, " +
                                            "originalityId VARCHAR, " +
                                            "adUnitId VARCHAR" +
                                            ")");

            // From here on, each table has an autoincrement _id that none of the readers in this
            // class read. Their rows are found by columns such as targetPkg, notice_key or name.
            db.execSQL("CREATE TABLE IF NOT EXISTS games_log(_id INTEGER PRIMARY KEY autoincrement, targetPkg TEXT NOT NULL, game_name TEXT , last_open_time INTEGER , appkey TEXT NOT NULL, channel TEXT )");
            db.execSQL("CREATE TABLE IF NOT EXISTS install_notice_config(_id INTEGER PRIMARY KEY autoincrement, config TEXT NOT NULL, timeStamp INTEGER)");
            db.execSQL("CREATE TABLE IF NOT EXISTS install_notice(_id INTEGER PRIMARY KEY autoincrement, notice_key TEXT NOT NULL, times INTEGER DEFAULT 0,timestamp INTEGER,path TEXT,targetPkg TEXT)");
            // The column defaults, voice 1 and the other two flags 0, match the fallback values
            // that queryFunConfig uses when the table is empty.
            db.execSQL("CREATE TABLE IF NOT EXISTS function_config(_id INTEGER PRIMARY KEY autoincrement, allow_install_notice_voice INTEGER DEFAULT 1, allow_download_pause INTEGER DEFAULT 0,allow_quit_valid INTEGER DEFAULT 0)");
            db.execSQL("CREATE TABLE IF NOT EXISTS shortcut_table(_id INTEGER PRIMARY KEY autoincrement, type INTEGER DEFAULT 0, name TEXT,url TEXT,pkg TEXT,icon TEXT,extras TEXT)");

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any difference between the two versions drops all nine tables, so every stored config,
     * download row, log and record is lost and the schema is rebuilt empty.
     */
    @Override
    protected void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        if(oldVersion != newVersion) {
            try {
                db.execSQL("DROP TABLE IF EXISTS block_config_table");
                db.execSQL("DROP TABLE IF EXISTS ad_config_table");
                db.execSQL("DROP TABLE IF EXISTS life_cycle_table");
                db.execSQL("DROP TABLE IF EXISTS download");
                db.execSQL("DROP TABLE IF EXISTS games_log");
                db.execSQL("DROP TABLE IF EXISTS install_notice_config");
                db.execSQL("DROP TABLE IF EXISTS install_notice");
                db.execSQL("DROP TABLE IF EXISTS function_config");
                db.execSQL("DROP TABLE IF EXISTS shortcut_table");
                // setVersion is inside the try, so a failed DROP skips it. onCreate below still
                // runs because it sits outside the try.
                db.setVersion(newVersion);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The drops above removed the three tables that onCreate creates without IF NOT
            // EXISTS, so they do not collide here unless a drop failed.
            onCreate(db);
        }
    }

    /**
     * Uses block_config_table as the only marker. If it is missing, every table is created. Each
     * CREATE has its own try, so one failure does not stop the rest. The ad_config_table built
     * here has the same columns as the onCreate version.
     */
    private void checkTable(){
        if(databaseHandler != null) {
            if (!tableExist("block_config_table")) {
                try {
                    databaseHandler.execSQL("CREATE TABLE ad_config_table (requestId VARCHAR NOT NULL, adUnitId VARCHAR, adId VARCHAR, adName VARCHAR," +
                            "originalityId VARCHAR, targetUrl VARCHAR, adType VARCHAR, jumpType VARCHAR, imgUrl VARCHAR, iconUrl VARCHAR," +
                            "videoUrl VARCHAR, htmlUrl VARCHAR, muteButton VARCHAR, closeButton VARCHAR, downloadButton VARCHAR," +
                            "progressButton VARCHAR,closeButtonDelayShow VARCHAR, closeButtonDelayShowTimes VARCHAR)",null);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    databaseHandler.execSQL("CREATE TABLE block_config_table (appkey VARCHAR NOT NULL, configList VARCHAR)",null);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                try {
                    databaseHandler.execSQL("CREATE TABLE life_cycle_table (videoName VARCHAR NOT NULL, timeStamp VARCHAR)",null);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                try {
                    databaseHandler.execSQL("CREATE TABLE IF NOT EXISTS download(productId VARCHAR NOT NULL, jumpUrl VARCHAR, packagePath VARCHAR, packageName VARCHAR," +
                            "iconUrl VARCHAR,adName VARCHAR, productName VARCHAR, _size INTEGER DEFAULT -1, _status INTEGER DEFAULT 1, timeStamp VARCHAR, adId VARCHAR," +
                            " originalityId VARCHAR, adUnitId VARCHAR)",null);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                try {
                    databaseHandler.execSQL("CREATE TABLE IF NOT EXISTS games_log(_id INTEGER PRIMARY KEY autoincrement, targetPkg TEXT NOT NULL, game_name TEXT , last_open_time INTEGER , appkey TEXT NOT NULL, channel TEXT )",null);
                }catch (Exception e){
                    e.printStackTrace();
                }


                try {
                    databaseHandler.execSQL("CREATE TABLE IF NOT EXISTS install_notice_config(_id INTEGER PRIMARY KEY autoincrement, config TEXT NOT NULL, timeStamp INTEGER)",null);
                }catch (Exception e){
                    e.printStackTrace();
                }


                try {
                    databaseHandler.execSQL("CREATE TABLE IF NOT EXISTS install_notice(_id INTEGER PRIMARY KEY autoincrement, notice_key TEXT NOT NULL, times INTEGER DEFAULT 0,timestamp INTEGER,path TEXT,targetPkg TEXT)",null);
                }catch (Exception e){
                    e.printStackTrace();
                }

                try {
                    databaseHandler.execSQL("CREATE TABLE IF NOT EXISTS function_config(_id INTEGER PRIMARY KEY autoincrement, allow_install_notice_voice INTEGER DEFAULT 1, allow_download_pause INTEGER DEFAULT 0,allow_quit_valid INTEGER DEFAULT 0)",null);
                }catch (Exception e){
                    e.printStackTrace();
                }

                try {
                    databaseHandler.execSQL("CREATE TABLE IF NOT EXISTS shortcut_table(_id INTEGER PRIMARY KEY autoincrement, type INTEGER DEFAULT 0, name TEXT,url TEXT,pkg TEXT,icon TEXT,extras TEXT)",null);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        }
    }


    /**
     * Counts the sqlite_master entries of type table whose name equals the trimmed argument, so
     * "download " matches download. It returns false for a missing handler, a null name or a
     * failed query, and in each case checkTable goes on to attempt creation.
     */
    private boolean tableExist(String table){
        if(databaseHandler == null || table == null)
            return false;

        boolean exist = false;
        Cursor cursor = null;
        try {
            String sql = "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name = '"+table.trim()+"'";
            cursor = databaseHandler.query(sql , null);
            // count(*) always produces exactly one row, so a single moveToNext is enough, and any
            // value above zero means the table is present.
            if(cursor.moveToNext()){
                int count = cursor.getInt(0);
                if(count > 0){
                    exist = true;
                }
            }

        }catch (Exception e) {
            e.printStackTrace();
        }finally {
            if(cursor != null){
                cursor.close();
                cursor = null;
            }
        }
        return exist;
    }

    /**
     * Returns the thread stored for dbFullPath, creating it and calling activeSelf on the first
     * request for that path. Holding the AdInfoDB class lock makes the check and the put one step,
     * so two instances on the same file cannot start two threads.
     */
    public DatabaseHandler getHandler() {
        synchronized (AdInfoDB.class) {
            DatabaseOperationThread thread = sThread.get(dbFullPath);
            if (thread == null) {
                thread = new DatabaseOperationThread(this);
                thread.activeSelf();
                sThread.put(dbFullPath, thread);
            }
            return thread;
        }
    }


    /*****************************BlockConfig*****************************/

    public static void insertOrUpdateBlockConfig(BlockConfig blockConfigBean){
        // blockConfigBean must not be null, because its appkey is read directly. The existence
        // check and the write are separate handler calls. A stored row is matched by text, and
        // String.valueOf turns a null appkey into the text "null".
        if(databaseHandler != null) {
            ContentValues values = generateBlockConfigContentValues(blockConfigBean);
            if (queryBlockConfigIsExist(blockConfigBean.appkey)) {
                databaseHandler.update("block_config_table", values, "appkey = ?", new String[]{String.valueOf(blockConfigBean.appkey)});
            } else {
                databaseHandler.insert("block_config_table", values);
            }
        }
    }


    /**
     * Returns the first row for appkey as a new BlockConfig. It returns null when no row matches,
     * the handler is unset or the query throws. With a null appkey the bound text is "null", so
     * only a row stored with that literal text matches.
     */
    public static BlockConfig queryBlockConfigBean(String appkey){

        if(databaseHandler == null)
            return null;

        BlockConfig blockConfigBean = null;
        Cursor cursor = null;

        try{
            cursor = databaseHandler.query("SELECT * FROM block_config_table WHERE appkey = ?" , new String[]{String.valueOf(appkey)});
            if (cursor != null && cursor.moveToFirst()){
                blockConfigBean = new BlockConfig();
                blockConfigBean.appkey = cursor.getString(cursor.getColumnIndex("appkey"));
                blockConfigBean.configList = cursor.getString(cursor.getColumnIndex("configList"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null){
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return blockConfigBean;
    }


    /**
     * True as soon as the cursor has a first row. insertOrUpdateBlockConfig uses this result to
     * choose between update and insert, so a failed query here returns false and makes that caller
     * insert.
     */
    public static boolean queryBlockConfigIsExist(String appkey){

        if(databaseHandler == null)
            return false;

        boolean isExist = false;
        Cursor cursor = null;

        try{
            cursor = databaseHandler.query("SELECT * FROM block_config_table WHERE appkey = ?" , new String[]{String.valueOf(appkey)});

            if (cursor != null && cursor.moveToFirst()){
                isExist = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null){
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return isExist;
    }


    /**
     * Returns every stored ad: ad_config_table has no appkey column, so appkey does not filter.
     * The list is empty when there is none or the read throws. It returns null only when there
     * is no handler.
     */
    public static List<AdConfig>queryAdConfigConfig(String appkey){

        if(databaseHandler == null)
            return null;

        List<AdConfig> list = new ArrayList<>();
        Cursor cursor = null;

        try{
            cursor = databaseHandler.query("SELECT * FROM ad_config_table" , null);
            if (cursor != null && cursor.moveToFirst()){
                do {
                    AdConfig adConfigBean = new AdConfig();
                    adConfigBean.requestId = cursor.getString(cursor.getColumnIndex("requestId"));
                    adConfigBean.adUnitId = cursor.getString(cursor.getColumnIndex("adUnitId"));
                    adConfigBean.adId = cursor.getString(cursor.getColumnIndex("adId"));
                    adConfigBean.adName = cursor.getString(cursor.getColumnIndex("adName"));
                    adConfigBean.originalityId = cursor.getString(cursor.getColumnIndex("originalityId"));
                    adConfigBean.targetUrl = cursor.getString(cursor.getColumnIndex("targetUrl"));
                    adConfigBean.adType = cursor.getString(cursor.getColumnIndex("adType"));
                    // jumpType is kept in a VARCHAR column but read with getInt, so the stored
                    // text is converted to a number on the way out.
                    adConfigBean.jumpType = cursor.getInt(cursor.getColumnIndex("jumpType"));
                    adConfigBean.imgUrl = cursor.getString(cursor.getColumnIndex("imgUrl"));
                    adConfigBean.videoUrl = cursor.getString(cursor.getColumnIndex("videoUrl"));
                    adConfigBean.htmlUrl = cursor.getString(cursor.getColumnIndex("htmlUrl"));

                    adConfigBean.muteButton = cursor.getString(cursor.getColumnIndex("muteButton"));
                    adConfigBean.closeButton = cursor.getString(cursor.getColumnIndex("closeButton"));
                    adConfigBean.downloadButton = cursor.getString(cursor.getColumnIndex("downloadButton"));
                    adConfigBean.progressButton = cursor.getString(cursor.getColumnIndex("progressButton"));
                    adConfigBean.closeButtonDelayShow = cursor.getString(cursor.getColumnIndex("closeButtonDelayShow"));
                    adConfigBean.closeButtonDelayShowTimes = cursor.getString(cursor.getColumnIndex("closeButtonDelayShowTimes"));
                    list.add(adConfigBean);
                }while (cursor.moveToNext());

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null){
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }







    /**
     * A null bean gives an empty ContentValues rather than null. The two keys match the two
     * columns of block_config_table one to one.
     */
    private static ContentValues generateBlockConfigContentValues(BlockConfig blockConfigBean) {
        ContentValues values = new ContentValues();
        if(blockConfigBean != null) {
            try {
                values.put("appkey", blockConfigBean.appkey);
                values.put("configList", blockConfigBean.configList);
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return values;
    }


    /**
     * Maps the bean's fields to columns of the same names. A null bean gives an empty
     * ContentValues.
     */
    private static ContentValues generateAdConfigContentValues(AdConfig adConfigBean) {
        ContentValues values = new ContentValues();
        if(adConfigBean != null) {
            try {
                values.put("requestId", adConfigBean.requestId);
                values.put("adUnitId", adConfigBean.adUnitId);
                values.put("adName", adConfigBean.adName);
                values.put("adId", adConfigBean.adId);
                values.put("originalityId", adConfigBean.originalityId);
                values.put("targetUrl", adConfigBean.targetUrl);
                values.put("adType", adConfigBean.adType);
                values.put("jumpType", adConfigBean.jumpType);
                values.put("packageName", adConfigBean.packageName);
                values.put("imgUrl", adConfigBean.imgUrl);
                values.put("iconUrl", adConfigBean.iconUrl);
                values.put("videoUrl", adConfigBean.videoUrl);
                values.put("htmlUrl", adConfigBean.htmlUrl);

                values.put("muteButton", adConfigBean.muteButton);
                values.put("closeButton", adConfigBean.closeButton);
                values.put("downloadButton", adConfigBean.downloadButton);
                values.put("progressButton", adConfigBean.progressButton);
                values.put("closeButtonDelayShow", adConfigBean.closeButtonDelayShow);
                values.put("closeButtonDelayShowTimes", adConfigBean.closeButtonDelayShowTimes);


            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return values;
    }





     /**************************life_cycle*********************************/


    public static List<LifeCycleBean>queryAllLifeCycle(){

        // Reads every life_cycle_table row in the order the database returns them. The list is
        // empty when the table has no rows. If the read throws partway, the rows already added are
        // still returned.
        if(databaseHandler == null)
            return null;

        List<LifeCycleBean> list = new ArrayList<>();
        Cursor cursor = null;

        try{
            cursor = databaseHandler.query("SELECT * FROM life_cycle_table" , null);
            if (cursor != null && cursor.moveToFirst()){
                do {
                    LifeCycleBean lifeCycleBean = new LifeCycleBean();
                    lifeCycleBean.videoName = cursor.getString(cursor.getColumnIndex("videoName"));
                    lifeCycleBean.timeStamp = cursor.getString(cursor.getColumnIndex("timeStamp"));
                    list.add(lifeCycleBean);
                }while (cursor.moveToNext());

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null){
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }

    /**
     * Keyed by videoName: when a row with that name exists, its values are replaced, and otherwise
     * a new row is added. lifeCycleBean must not be null, because videoName is read before the
     * values are used.
     */
    public static void insertOrUpdateLifeCycle(LifeCycleBean lifeCycleBean){
        if(databaseHandler != null) {
            ContentValues values = generateLifeCycleContentValues(lifeCycleBean);
            if (queryLifeCycleIsExist(lifeCycleBean.videoName)) {
                databaseHandler.update("life_cycle_table", values, "videoName = ?", new String[]{String.valueOf(lifeCycleBean.videoName)});
            } else {
                databaseHandler.insert("life_cycle_table", values);
            }
        }
    }



    /**
     * True when at least one row has this videoName. String.valueOf makes a null name match only
     * the literal text "null".
     */
    public static boolean queryLifeCycleIsExist(String videoName){

        if(databaseHandler == null)
            return false;

        boolean isExist = false;
        Cursor cursor = null;

        try{
            cursor = databaseHandler.query("SELECT * FROM life_cycle_table WHERE videoName = ?" , new String[]{String.valueOf(videoName)});

            if (cursor != null && cursor.moveToFirst()){
                isExist = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null){
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return isExist;
    }


    /**
     * The existence check only skips the delete when nothing matches. The delete itself removes
     * every row with that videoName, including duplicates.
     */
    public static void deleteLifeCycle(String videoName){
        if(databaseHandler != null) {
            if (queryLifeCycleIsExist(videoName)) {
                databaseHandler.delete("life_cycle_table", "videoName = ?", new String[]{String.valueOf(videoName)});
            }
        }
    }


    /**
     * A null bean gives an empty ContentValues. The two keys are the only columns of
     * life_cycle_table.
     */
    private static ContentValues generateLifeCycleContentValues(LifeCycleBean lifeCycle) {
        ContentValues values = new ContentValues();
        if(lifeCycle != null) {
            try {
                values.put("videoName", lifeCycle.videoName);
                values.put("timeStamp", lifeCycle.timeStamp);
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        }
        return values;
    }


    /**
     * In-memory copy of one download row, built by readItemFromCursor. targetSize comes from _size
     * and status from _status. The other fields use the column names as they are.
     */
    public static class Item {

        /**
         * These equal download column names, so they can serve as keys in a ContentValues passed
         * to updateDownloadLog(productId, values).
         */
        public static final String KEY_PACKAGE_NAME = "packageName";
        public static final String KEY_ICON_URL = "iconUrl";
        public static final String KEY_AD_NAME = "adName";

        public String jumpUrl;
        public String packagePath;
        public String productId;
        /**
         * Holds _size, which reads -1 until some update stores a real value, because the insert in
         * updateDownloadLog leaves it at the column default.
         */
        public long targetSize;
        /**
         * Raw _status value. The queries in this class test for 1 (set on insert), 2 or 3 (by
         * URL), 3, 4 and 5, and none of these values is given a name here.
         */
        public int status;
        public String productName;
        public String packageName;
        public String iconUrl;
        public String adName;
        public String timeStamp;
        public String adId;
        public String originalityId;
        public String adUnitId;

        public Item(String productId, String jumpUrl, String packagePath, String packageName, String pIconUrl, String pAdName, String productName, long targetSize, int status, String timeStamp, String adId, String originalityId, String adUnitId) {

            this.productId = productId;
            this.jumpUrl = jumpUrl;
            this.packagePath = packagePath;
            this.productName = productName;
            this.packageName = packageName;
            this.iconUrl = pIconUrl;
            this.adName = pAdName;
            this.targetSize = targetSize;
            this.status = status;
            this.timeStamp = timeStamp;
            this.adId = adId;
            this.originalityId = originalityId;
            this.adUnitId = adUnitId;
        }

        @Override
        public String toString() {
            return "Item{" +
                    "jumpUrl='" + jumpUrl + '\'' +
                    ", packagePath='" + packagePath + '\'' +
                    ", productId='" + productId + '\'' +
                    ", targetSize=" + targetSize +
                    ", status=" + status +
                    ", productName='" + productName + '\'' +
                    ", packageName='" + packageName + '\'' +
                    ", iconUrl='" + iconUrl + '\'' +
                    ", adName='" + adName + '\'' +
                    ", timeStamp='" + timeStamp + '\'' +
                    ", adId='" + adId + '\'' +
                    ", originalityId='" + originalityId + '\'' +
                    ", adUnitId='" + adUnitId + '\'' +
                    '}';
        }


        public String toShortString(){
            return "[productId="+productId+", packagePath="+packagePath+"]";
        }
    }

    /**
     * True when any download row for jumpUrl has _status 2 or 3. The match is exact, and
     * updateDownloadLog stores the URL trimmed, so a URL passed with surrounding spaces finds
     * nothing. A null URL, a null cursor or any failure gives false.
     */
    public static boolean queryDownloadItemByUrl(String jumpUrl) {
        if(databaseHandler == null)
            return false;

        boolean isExist = false;
        Cursor cursor = null;
        try {
            cursor = databaseHandler.query("SELECT * FROM download WHERE jumpUrl=? and  (_status = 3 or _status = 2)", new String[]{jumpUrl});

            if (cursor.getCount() > 0)
                isExist = true;
        } catch (Exception e) {
            if (HouseAdVideoConfig.DEBUG_LOG)
                e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return isExist;
    }

    /**
     * Inserts a download row only when queryDownloadItem finds none for productId. An existing
     * row, a null jumpUrl or an unset handler leaves the table unchanged. An empty productName is
     * replaced by DownloadUtils.getApkName(jumpUrl) before it is stored.
     */
    public static void updateDownloadLog(Context context, String productId, String jumpUrl, String packagePath, String packageName, String pIconUrl, String pAdName, String productName, String adId, String originalityId, String adUnitId) {
        if (jumpUrl == null)
            return;
        String storedProductName = productName;
        if (TextUtils.isEmpty(storedProductName))
            storedProductName = DownloadUtils.getApkName(jumpUrl);
        if (databaseHandler != null && queryDownloadItem(productId) == null) {
            try {
                ContentValues values = new ContentValues();
                values.put("productId", productId);
                values.put("jumpUrl", jumpUrl.trim());
                values.put("packagePath", packagePath);
                values.put("productName", storedProductName);
                // This second put under the same key replaces the caller's packagePath from a few
                // lines above, so the stored path is the one DownloadUtils.getApkPath derives from
                // jumpUrl.
                values.put("packagePath", DownloadUtils.getApkPath(jumpUrl));
                values.put("_status", 1);
                // The timeStamp column is VARCHAR, so this millisecond count is stored as text.
                // The ordering and comparisons on timeStamp further down therefore work on text.
                values.put("timeStamp", System.currentTimeMillis());
                values.put("adId", adId);
                values.put("originalityId", originalityId);
                values.put("adUnitId", adUnitId);
                values.put("packageName", packageName);
                values.put("iconUrl", pIconUrl);
                values.put("adName", pAdName);
                databaseHandler.insertAndWait("download", values);
            } catch (Exception e) {
                if (HouseAdVideoConfig.DEBUG_LOG)
                    Log.e(TAG, "inserDownloadLog fail", e);
            }
        }
    }


    /**
     * Writes only the columns present in values to every row with that productId. When no row
     * matches, nothing is inserted. Errors print only when DEBUG_LOG is on.
     */
    public static void updateDownloadLog(String productId, ContentValues values) {
        if (databaseHandler != null) {
            try {
                databaseHandler.update("download", values, "productId = ?", new String[]{String.valueOf(productId)});
            } catch (Exception e) {
                if (HouseAdVideoConfig.DEBUG_LOG)
                    e.printStackTrace();
            }
        }
    }

    /**
     * Returns at most the two newest rows with _status 3, newest first. An empty list means there
     * are no such rows or the query failed, and null means the handler is unset.
     */
    public static ArrayList<Item> queryUnExpectedItems() {

        if(databaseHandler == null)
            return null;

        ArrayList<Item> items = new ArrayList<Item>();
        Cursor cursor = null;
        try {
            cursor = databaseHandler.query("SELECT * FROM download WHERE _status=? order by timeStamp desc limit 2", new String[]{String.valueOf(3)});

            while (cursor != null && cursor.moveToNext()) {
                items.add(readItemFromCursor(cursor));
            }
        } catch (Exception e) {
            if (HouseAdVideoConfig.DEBUG_LOG)
                e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return items;
    }


    /**
     * Returns the first row for productId, or null. updateDownloadLog treats null as "absent", so
     * a failed query here leads it to attempt an insert.
     */
    public static Item queryDownloadItem(String productId) {

        if(databaseHandler == null)
            return null;
        Cursor cursor = null;
        Item tempItem = null;
        try {
            cursor = databaseHandler.query("SELECT * FROM download WHERE productId=?", new String[]{productId});

            if (cursor.moveToNext()) {
                tempItem = readItemFromCursor(cursor);
            }
        } catch (Exception e) {
            if (HouseAdVideoConfig.DEBUG_LOG)
                e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
            }
        }
        return tempItem;
    }

    /**
     * 返回count个状态为_status==5的数据
     */
    public static ArrayList<Item> queryExceptionDownload(int count) {

        if(databaseHandler == null)
            return null;

        Cursor cursor = null;
        ArrayList<Item> reportItems = new ArrayList<Item>();
        try {
            // count is bound as a string for LIMIT. For example, count 3 returns up to the three
            // newest rows with status 5, and count 0 returns an empty list.
            cursor = databaseHandler.query("SELECT * FROM download WHERE _status = ? ORDER BY timeStamp desc limit ?",
                    new String[]{Integer.toString(5),
                            Integer.toString(count)}
            );
            while (cursor != null && cursor.moveToNext()) {

                Item item = readItemFromCursor(cursor);
                if (item != null)
                    reportItems.add(item);
            }
        } catch (Exception e) {
            if (HouseAdVideoConfig.DEBUG_LOG)
                e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }

        return reportItems;
    }

    /**
     * 获取状态为_status==4且晚于timeStamp的最新一条数据
     */
    public static ArrayList<Item> queryCompDownloadItems(long timeStamp){

        if(databaseHandler == null)
            return null;

        Cursor cursor = null;
        ArrayList<Item> reportItems = new ArrayList<Item>();
        try {
            // timeStamp is a VARCHAR column and the bound value is a string, so both '>' and ORDER
            // BY compare text. For equal digit counts this matches numeric order ('205' > '199'),
            // but across lengths it does not ('99' > '100' holds as text). The limit keeps the
            // returned list to at most one item.
            String sql = "SELECT * FROM download WHERE _status = ? and timeStamp > ? ORDER BY timeStamp desc limit 1";
            cursor = databaseHandler.query(sql,
                    new String[]{Integer.toString(4),
                            Long.toString(timeStamp)}
            );
            while (cursor != null && cursor.moveToNext()) {

                Item item = readItemFromCursor(cursor);
                if (item != null)
                    reportItems.add(item);
            }
        } catch (Exception e) {
            if (HouseAdVideoConfig.DEBUG_LOG)
                e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
            }
        }

        return reportItems;

    }




    /**
     * Returns the first row for packageName in whatever order the database yields, not by time.
     * The loop stops at the first non-null item, and readItemFromCursor returns null only when the
     * handler is unset.
     */
    public static Item queryDownloadedItemByPackageName(String packageName){

        if(databaseHandler == null)
            return null;

        Cursor cursor = null;
        Item tempItem = null;
        try {
            Log.d(TAG, "---");
            cursor = databaseHandler.query("SELECT * FROM download WHERE packageName = ?" , new String[]{packageName});
            Log.d(TAG, "aaa");
            while (cursor.moveToNext()) {
                Log.d(TAG, "bbb");
                Item item = readItemFromCursor(cursor);
                if (item != null) {
                    tempItem = item;
                    break;
                }
            }
        } catch (Exception e) {
            if (HouseAdVideoConfig.DEBUG_LOG)
                e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
            }
        }
        return tempItem;
    }






    /**
     * Reads the row at the cursor's current position, so callers must move the cursor first.
     * Columns are found by name, so their order in the table does not matter. A missing column
     * makes getColumnIndex return -1 and the getter throw, and every caller catches that.
     */
    static Item readItemFromCursor(Cursor cursor) {
        if(databaseHandler == null)
            return null;

        String productid = cursor.getString(cursor.getColumnIndex("productId"));
        String url = cursor.getString(cursor.getColumnIndex("jumpUrl"));
        String packagePath = cursor.getString(cursor.getColumnIndex("packagePath"));
        String packageName = cursor.getString(cursor.getColumnIndex("packageName"));
        String iconUrl = cursor.getString(cursor.getColumnIndex("iconUrl"));
        String adName = cursor.getString(cursor.getColumnIndex("adName"));
        String productName = cursor.getString(cursor.getColumnIndex("productName"));
        long size = cursor.getLong(cursor.getColumnIndex("_size"));
        int status = cursor.getInt(cursor.getColumnIndex("_status"));
        String timeStamp = cursor.getString(cursor.getColumnIndex("timeStamp"));
        Log.d(TAG, "cursor-->"+cursor.toString());
        String adId = cursor.getString(cursor.getColumnIndex("adId"));
        String originalityId = cursor.getString(cursor.getColumnIndex("originalityId"));
        String adUnitId = cursor.getString(cursor.getColumnIndex("adUnitId"));
        return new Item(productid, url, packagePath, packageName, iconUrl, adName, productName, size, status, timeStamp, adId, originalityId, adUnitId);
    }

    /**
     * 根据包名获得此包名的应用在下载管理系统中的信息
     */
    public static Item getLatestItemByPackageName(String packageName) {

        if(databaseHandler == null)
            return null;

        Item latestItem = null;
        Cursor cursor = null;
        // The descending sort puts the most recent row first, with the text ordering of timeStamp
        // described at queryCompDownloadItems. A package with no rows gives null.
        String sql = "select * from download where packageName = ? order by timeStamp desc";
        try {
            cursor = databaseHandler.query(sql, new String[]{packageName});
            if (cursor.moveToFirst())
                latestItem = readItemFromCursor(cursor);
        } catch (Exception e) {
            if (HouseAdVideoConfig.DEBUG_LOG)
                e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
            }
        }
        return latestItem;
    }

    /**
     * Removes every download row for the package, whatever its status. The handler's execSQL
     * receives the name as a bound argument.
     */
    public static void deleteDownloadByPackage(String pkgName) {
        if (databaseHandler != null) {
            try {
                databaseHandler.execSQL("delete from download where packageName = ?", new String[]{String.valueOf(pkgName)});
            } catch (Exception e) {
                if (HouseAdVideoConfig.DEBUG_LOG)
                    e.printStackTrace();
            }
        }
    }

    /**
     * Removes every row with this productId. After this, queryDownloadItem returns null, and the
     * next updateDownloadLog for the same id inserts again.
     */
    public static void deleteDownload(String productId) {
        if (databaseHandler != null) {
            try {
                databaseHandler.execSQL("delete from download where productId = ?", new String[]{String.valueOf(productId)});
            } catch (Exception e) {
                if (HouseAdVideoConfig.DEBUG_LOG)
                    e.printStackTrace();
            }
        }
    }



    /**
     * One games_log row: pkg comes from targetPkg, channelId from channel and timestamp from
     * last_open_time.
     */
    public static class GameLog {
        public String pkg;
        public String gameName;
        public long timestamp;
        public String appkey;
        public String channelId;
    }


    /**
     * getColumnIndexOrThrow throws on a missing column. The catch then ends the loop, and the logs
     * read so far are returned. An empty list means the table has no rows.
     */
    public static ArrayList<GameLog> queryGameLogs() {

        if(databaseHandler == null)
            return null;

        Cursor cursor = null;
        ArrayList<GameLog> gameLogs = new ArrayList<GameLog>();
        try {
            cursor = databaseHandler.query("select * from games_log", null);
            while (cursor != null && cursor.moveToNext()) {
                GameLog gameLog = new GameLog();
                gameLog.appkey = cursor.getString(cursor.getColumnIndexOrThrow("appkey"));
                gameLog.channelId = cursor.getString(cursor.getColumnIndexOrThrow("channel"));
                gameLog.pkg = cursor.getString(cursor.getColumnIndexOrThrow("targetPkg"));
                gameLog.gameName = cursor.getString(cursor.getColumnIndexOrThrow("game_name"));
                gameLog.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("last_open_time"));
                gameLogs.add(gameLog);
            }
        } catch (Exception e) {
            if (HouseAdVideoConfig.DEBUG_LOG)
                e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
            }
        }
        return gameLogs;
    }

    /**
     * last_open_time is an INTEGER column, so the descending order is numeric and the single row
     * kept is the most recent open. A package with no rows gives null.
     */
    public static GameLog queryLatestLogByPkg(String pkg) {
        if(databaseHandler == null){
            return null;
        }
        Cursor cursor = null;
        GameLog gameLog = null;
        String sql = "select * from games_log where targetPkg=? order by last_open_time desc limit 1";
        try {
            cursor = databaseHandler.query(sql, new String[]{pkg});
            if (cursor != null && cursor.moveToNext()) {
                gameLog = new GameLog();
                gameLog.appkey = cursor.getString(cursor.getColumnIndexOrThrow("appkey"));
                gameLog.channelId = cursor.getString(cursor.getColumnIndexOrThrow("channel"));
                gameLog.pkg = cursor.getString(cursor.getColumnIndexOrThrow("targetPkg"));
                gameLog.gameName = cursor.getString(cursor.getColumnIndexOrThrow("game_name"));
                gameLog.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("last_open_time"));
            }
        } catch (Exception e) {
            if (HouseAdVideoConfig.DEBUG_LOG)
                e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
            }
        }
        return gameLog;
    }

    /**
     * Walks games_log from the oldest last_open_time. It returns the first game that was last
     * opened more than seven whole days ago and is still installed, as a map with pkgName and
     * gameName. It returns null when none qualifies or the query fails.
     */
    public static HashMap<String, String> getOneInactiveGame(Context context) {

        if(databaseHandler == null)
            return null;

        Cursor cursor = null;
        String sql = "SELECT * FROM games_log order by last_open_time";
        HashMap<String, String> hashMap = null;
        try {
            cursor = databaseHandler.query(sql, null);
            long curTime = System.currentTimeMillis();
            while (cursor.moveToNext()) {
                long time = cursor.getLong(cursor.getColumnIndex("last_open_time"));
                // Integer division by AlarmManager.INTERVAL_DAY, which is milliseconds per day,
                // drops the fraction. A game opened 8.5 days ago gives 8 and qualifies, while 7.9
                // days gives 7 and does not.
                long interval = (curTime - time) / AlarmManager.INTERVAL_DAY;
                if (interval > 7) {
                    String pkgName = cursor.getString(cursor.getColumnIndex("targetPkg"));
                    if (ContextUtil.isApplicationInstalled(context, pkgName)) {
                        hashMap = new HashMap<String, String>();
                        hashMap.put("pkgName", cursor.getString(cursor.getColumnIndex("targetPkg")));
                        hashMap.put("gameName", cursor.getString(cursor.getColumnIndex("game_name")));
                        // Returning from inside the try still runs the finally block, so the
                        // cursor is closed on this path too.
                        return hashMap;
                    }
                }
            }
        } catch (Exception e) {
            if (HouseAdVideoConfig.DEBUG_LOG)
                e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                }
            }
        }
        return hashMap;
    }

    /**
     * 插入或者更新安装提示配置
     */

    public static void insertConfig(InstallNoticeConfig config) {
        // config must not be null. The delete and the insert keep the table at one row at most.
        // They are separate calls without a transaction, so if the insert fails the table is left
        // empty.
        if (databaseHandler != null) {
            try {
                databaseHandler.execSQL("DELETE FROM install_notice_config", null);
                ContentValues cv = new ContentValues();
                // encode receives null. If it returns null, configStr stays null, and the NOT NULL
                // config column then rejects the insert after the delete has already cleared the
                // table.
                JSONObject jsonObject = config.encode(null);
                String configStr = null;
                if (jsonObject != null)
                    configStr = jsonObject.toString();
                cv.put("config", configStr);
                cv.put("timeStamp", System.currentTimeMillis());
                databaseHandler.insert("install_notice_config", cv);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 更新安装提示配置的时间戳
     */
    public static void updateInstallNoticeTimestamp() {
        // A null where clause updates every row, and insertConfig keeps the table to at most one.
        // When no row is stored, nothing changes and no row is created.
        if (databaseHandler != null) {
            try {
                ContentValues cv = new ContentValues();
                cv.put("timeStamp", System.currentTimeMillis());
                databaseHandler.update("install_notice_config", cv, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取安装提示配置
     */
    public static InstallNoticeConfig getInstallNoticeConfig() {

        // Uses only the first row. It returns null when the table is empty, the handler is unset
        // or the stored config text is empty. The early return inside the try still closes the
        // cursor in the finally block.
        if(databaseHandler == null)
            return null;

        InstallNoticeConfig config = null;
        Cursor cursor = null;
        String sql = "SELECT * FROM install_notice_config";
        try {
            cursor = databaseHandler.query(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                String configStr = cursor.getString(cursor.getColumnIndex("config"));
                if (TextUtils.isEmpty(configStr))
                    return null;
                config = new InstallNoticeConfig();
                // If configStr is not valid JSON, the exception is caught after config was
                // created, so a fresh InstallNoticeConfig without decoded fields or timestamp is
                // returned instead of null.
                JSONObject jsonObject = new JSONObject(configStr);
                config.decode(jsonObject);
                // Set after decode, so the column value replaces any timestamp that decode may
                // have set. The column is the one written by insertConfig and
                // updateInstallNoticeTimestamp.
                config.timestamp = cursor.getLong(cursor.getColumnIndex("timeStamp"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return config;
    }

    /**
     * 删除一条安装提示记录
     */
    public static void deleteInstallNotice(String notice_key) {
        // Deletes every row with this key. A key that is not stored leaves the table unchanged.
        if (databaseHandler != null) {
            try {
                databaseHandler.execSQL("DELETE FROM install_notice WHERE notice_key=?", new String[]{notice_key});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 插入一条资源
     */
    public static void insertInstallNotice(String notice_key, String path, String pkg) {
        // Replaces any record for notice_key with a fresh one whose times is 0 and whose timestamp
        // is now. The lookup, delete and insert are three separate handler calls.
        if (databaseHandler != null) {
            String sql = "SELECT * FROM install_notice WHERE notice_key = ?";
            Cursor cursor = null;
            try {
                cursor = databaseHandler.query(sql, new String[]{notice_key});
                if (cursor != null && cursor.getCount() > 0) {
                    databaseHandler.execSQL("DELETE FROM install_notice where notice_key = ?", new String[]{notice_key});
                }
                ContentValues cv = new ContentValues();
                cv.put("times", 0);
                cv.put("timestamp", System.currentTimeMillis());
                cv.put("path", path);
                cv.put("targetPkg", pkg);
                cv.put("notice_key", notice_key);
                databaseHandler.insert("install_notice", cv);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    /**
     * 每使用一次，更新使用的次数
     */
    public static void updateInstallNotice(String notice_key) {
        // Reads times from the first matching row and writes times + 1 with a new timestamp to
        // every row with that key, so times 2 becomes 3. A key with no row stays absent rather
        // than being created.
        if (databaseHandler != null) {
            Cursor cursor = null;
            String sql = "SELECT * FROM install_notice WHERE notice_key = ?";
            try {
                cursor = databaseHandler.query(sql, new String[]{notice_key});
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int times = cursor.getInt(cursor.getColumnIndex("times"));
                    ContentValues cv = new ContentValues();
                    cv.put("times", times + 1);
                    cv.put("timestamp", System.currentTimeMillis());
                    databaseHandler.update("install_notice", cv, "notice_key = ?", new String[]{notice_key});
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    /**
     * One install_notice row. pkg holds the targetPkg column.
     */
    public static class InstallNoticeRecord {
        public String notice_key;
        public int times;
        public long timestamp;
        public String path;
        public String pkg;
    }

    /**
     * 获取资源情况
     */
    public static ArrayList<InstallNoticeRecord> getNoticeRecords() {

        // A failure returns null rather than a partial list, because the list is returned only
        // from inside the try. An empty table gives an empty list.
        if(databaseHandler == null)
            return null;

        Cursor cursor = null;
        String sql = "SELECT * FROM install_notice";
        try {
            cursor = databaseHandler.query(sql, null);
            ArrayList<InstallNoticeRecord> list = new ArrayList<>();
            while (cursor != null && cursor.moveToNext()) {
                InstallNoticeRecord record = new InstallNoticeRecord();
                record.notice_key = cursor.getString(cursor.getColumnIndex("notice_key"));
                record.times = cursor.getInt(cursor.getColumnIndex("times"));
                record.timestamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
                record.path = cursor.getString(cursor.getColumnIndex("path"));
                record.pkg = cursor.getString(cursor.getColumnIndex("targetPkg"));
                list.add(record);
            }
            return list;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Boolean view of the integer flag columns of function_config.
     */
    public static class FunConfig {
        public boolean allow_install_notice_voice;
        public boolean allow_download_pause;
        public boolean allow_quit_valid;
    }

    /**
     * 查询FUN配置
     */
    public static FunConfig queryFunConfig() {

        // Once the handler is set, a config object is always returned. It holds the first row's
        // values, or voice on and the other two flags off when the table is empty or the read
        // throws. A flag is true only when stored as exactly 1, so a stored 2 reads as false.
        if(databaseHandler == null){
            Log.w(TAG,"queryFunConfig the DB is not open!");
            return null;
        }
        Cursor cursor = null;
        FunConfig config = new FunConfig();
        try {
            cursor = databaseHandler.query("select * from function_config limit 1", null);
            if (cursor != null && cursor.moveToNext()) {
                config.allow_install_notice_voice = cursor.getInt(cursor.getColumnIndexOrThrow("allow_install_notice_voice")) == 1;
                config.allow_download_pause = cursor.getInt(cursor.getColumnIndexOrThrow("allow_download_pause")) == 1;
                config.allow_quit_valid = cursor.getInt(cursor.getColumnIndexOrThrow("allow_quit_valid")) == 1;
            } else {
                config.allow_install_notice_voice = true;
                config.allow_download_pause = false;//默认关闭
                config.allow_quit_valid = false;
            }
        } catch (Exception e){
            if (HouseAdVideoConfig.DEBUG_LOG)
                e.printStackTrace();
            config.allow_install_notice_voice = true;
            config.allow_download_pause = false;//默认关闭
            config.allow_quit_valid = false;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
            }
        }
        return config;
    }

    /**
     * 更新FUN配置
     */
    public static void updateFunConfig(FunConfig funConfig) {
        // Keeps function_config to one row by deleting all rows and then inserting one. funConfig
        // must not be null. If the insert fails, the table is empty and queryFunConfig falls back
        // to its defaults.
        if (databaseHandler != null) {
            Cursor cursor = null;
            try {
                databaseHandler.execSQL("delete from function_config", null);
                ContentValues cv = new ContentValues();
                cv.put("allow_install_notice_voice", funConfig.allow_install_notice_voice ? 1 : 0);
                cv.put("allow_download_pause", funConfig.allow_download_pause ? 1 : 0);
                cv.put("allow_quit_valid", funConfig.allow_quit_valid ? 1 : 0);
                databaseHandler.insert("function_config", cv);
            } catch (Exception e) {
                if (HouseAdVideoConfig.DEBUG_LOG) {
                    e.printStackTrace();
                }
            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e) {

                    }
                }
            }
        }
    }


    public static class ShortcutRecord {
        public int type;
        public String name;
        public String url;
        public String pkg;
        public String icon;
        public String extras;
    }

    /**
     * Appends a row on every call with no duplicate check, so the same name can be stored several
     * times, and deleteShortcutRecord removes all of them. A null record or an unset handler is
     * ignored.
     */
    public static void insertShortcutRecord(ShortcutRecord sr){
        if (databaseHandler != null && sr != null) {
            ContentValues values = new ContentValues();
            values.put("type",sr.type);
            values.put("name",sr.name);
            values.put("url",sr.url);
            values.put("pkg",sr.pkg);
            values.put("extras",sr.extras);
            values.put("icon",sr.icon);
            databaseHandler.insert("shortcut_table",values);
        }
    }

    /**
     * The query runs outside the try, and there is no catch. Any exception, including a missing
     * column from getColumnIndexOrThrow, reaches the caller, and the finally block still closes
     * the cursor. Null is returned only when the handler is unset.
     */
    public static ArrayList<ShortcutRecord> queryShortcutRecords() {
        ArrayList<ShortcutRecord> records = null;
        if (databaseHandler != null) {
            String sql = "SELECT * FROM shortcut_table";
            Cursor cursor = databaseHandler.query(sql, null);
            records = new ArrayList<>();
            try {
                while (cursor != null && cursor.moveToNext()) {
                    ShortcutRecord sr = new ShortcutRecord();
                    sr.type = cursor.getInt(cursor.getColumnIndexOrThrow("type"));
                    sr.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    sr.pkg = cursor.getString(cursor.getColumnIndexOrThrow("pkg"));
                    sr.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                    sr.extras = cursor.getString(cursor.getColumnIndexOrThrow("extras"));
                    sr.icon = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
                    records.add(sr);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return records;
    }

    /**
     * Deletes every shortcut row with that name. The handler's delete is called without a catch,
     * so its exceptions reach the caller.
     */
    public static void deleteShortcutRecord(String name) {
        if(databaseHandler != null){
            databaseHandler.delete("shortcut_table","name = ?",new String[]{name});
        }
    }


}
