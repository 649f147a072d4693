/*
 * Reminds the user, through notifications, to install downloaded APKs whose package is not yet
 * installed. addNotice posts a record to a main-looper Handler, which stores it and requests a
 * shortcut. active starts a config sync that repeats every 12 hours and, after the first sync
 * ends, a check that repeats every 5 minutes. Each check takes the stored or bundled config and
 * walks all stored records, applying a matching config item's rules or a fixed default schedule. A
 * posted notification updates the record, and an installed package deletes it.
 */
package com.talvetro.ad.video.housead.apk.installnotice;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talvetro.ad.video.housead.HouseAdVideoConfig;
import com.talvetro.ad.video.housead.database.AdInfoDB;
import com.talvetro.ad.video.housead.listener.HouseAdVideoInstallNoticeListener;
import com.talvetro.ad.video.housead.network.NetworkExecute;
import com.talvetro.ad.video.housead.utils.ContextUtil;
import com.talvetro.ad.video.housead.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机有已下载完成但仍未安装的应用时，进行安装提醒。
 * 默认提醒机制：第一次记录后，在24小时后才会发送安装提醒，之后按间隔再次提醒，提醒4次后删除记录。
 */
public class InstallNoticeManager {
    private static final String TAG = "InstallNoticeManager";

    private static final int INTERVAL_CHECK_NOTICE = 5 * 60 * 1000;
    /**
     * 12 hours in milliseconds (43,200,000). It is both the age after which a stored config is
     * stale and the delay between syncs.
     */
    private static final long PUSH_CONFIG_INTERVAL = 12 * 60 * 60 * 1000L;

    /**
     * Config intervals are given in hours and compared with millisecond differences by multiplying
     * with HOUR; for example, 24 hours becomes 86,400,000 ms.
     */
    private static final long HOUR = 60 * 60 * 1000L;
    private static final long DAY = 24 * 60 * 60 * 1000L;

    /**
     * The sync and check cases first remove any queued message of their own kind, so each
     * repeating loop never has two copies pending.
     */
    private static final byte MSG_SYN_CONFIG = 1;
    private static final byte MSG_CHECK_NOTICE = 2;
    private static final byte MSG_ADD_NOTICE = 3;

    /**
     * Created on the first getDefault call; later calls return the same instance whatever context
     * they pass.
     */
    private static InstallNoticeManager sInstance = null;

    /**
     * Set by the first active call so that the loops are started once.
     */
    private boolean mActive;
    private Context mContext;

    /**
     * Bound to the main looper, so every case below runs on the main thread, one message at a
     * time.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SYN_CONFIG:
                    removeMessages(MSG_SYN_CONFIG);
                    synInstallNoticeConfig(null);
                    break;

                case MSG_CHECK_NOTICE:
                    removeMessages(MSG_CHECK_NOTICE);
                    InstallNoticeConfig config = getConfig();

                    Log.v(TAG, "当前的安装提示配置为: " + config);

                    // A null config means neither the database nor the bundled asset supplied one.
                    // A sync is requested, and checking resumes on the next tick.
                    if (null == config) {
                        sendEmptyMessage(MSG_SYN_CONFIG);
                    } else {
                        checkNotice(config);
                    }
                    // Rescheduling after every run keeps a single 5-minute loop going whether or
                    // not the check did anything.
                    sendEmptyMessageDelayed(MSG_CHECK_NOTICE, INTERVAL_CHECK_NOTICE);
                    break;

                case MSG_ADD_NOTICE:
                    AdInfoDB.InstallNoticeRecord inr = (AdInfoDB.InstallNoticeRecord) msg.obj;
                    // A package that is already installed is not recorded, so no reminder or
                    // shortcut is made for it.
                    if (!ContextUtil.isApplicationInstalled(mContext, inr.pkg)) {
                        AdInfoDB.insertInstallNotice(inr.notice_key, inr.path, inr.pkg);
                        PushShortcutManager.getDefault(mContext).createShortcut(
                                2, null, null, null,
                                inr.pkg, inr.path);
                    }
                    break;

                default:
                    break;
            }
        }
    };

    private InstallNoticeManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static InstallNoticeManager getDefault(Context context) {
        if (null == sInstance) {
            sInstance = new InstallNoticeManager(context);
        }
        return sInstance;
    }

    /**
     * Only the first call does anything; the check loop starts once the first sync ends, with the
     * synced config or, when it failed, with the stored or bundled one.
     */
    public void active() {
        if (!mActive) {
            mActive = true;

            Log.i(TAG, "InstallNotice RUN!");
            Log.v(TAG, "启用同步配置监听");
            // 启动配置定时拉取机制
            synInstallNoticeConfig(new SynConfigListener() {
                @Override
                public void onConfigSynSuccess(InstallNoticeConfig config) {

                    Log.v(TAG, "同步配置成功");
                    // 启动检查提示机制
                    mHandler.sendEmptyMessage(MSG_CHECK_NOTICE);
                }

                @Override
                public void onConfigSynFailed() {
                    Log.v(TAG, "同步配置失败");
                    if (HouseAdVideoConfig.DEBUG_LOG) {
                        Log.d(TAG, "synInstallNoticeConfig failed");
                    }
                    // Failure still starts checking, because getConfig falls back to the stored or
                    // bundled config.
                    mHandler.sendEmptyMessage(MSG_CHECK_NOTICE);
                }
            });
        }
    }

    /**
     * A stored config younger than 12 hours is used as is. Otherwise the network is asked. Either
     * path schedules the next sync 12 hours later.
     */
    private void synInstallNoticeConfig(final SynConfigListener listener) {
        Log.v(TAG, "同步安装提示配置");
        // 获取当前的安装提示配置
        InstallNoticeConfig config = AdInfoDB.getInstallNoticeConfig();
        // 判断配置是否有效
        if (null == config
                || (System.currentTimeMillis() - config.timestamp > PUSH_CONFIG_INTERVAL)) {// 配置不可用，从网络请求
            NetworkExecute.getInstance().executorInstallNoticeConfigRequest(new HouseAdVideoInstallNoticeListener() {
                @Override
                public void onInstallNoticeRequestFinished(String response) {
                    Log.v(TAG, "安装提示配置请求成功: " + response);

                    // This block only logs the data field. Bad JSON here is printed, and the full
                    // parse below still runs on the whole response.
                    try {
                        JSONObject temp = new JSONObject(response);
                        String data =  temp.getString("data");

                        Log.v(TAG, "data值为："+data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // getLong and getString throw on any missing field, so such a response, like
                    // an empty one, stores nothing and the listener is told of the failure.
                    try {
                        if (response != null && !"".equals(response)) {
                            JSONObject jsonObject = new JSONObject(response);
                            InstallNoticeConfig config = new InstallNoticeConfig();
                            config.min_download_interval = jsonObject.getLong("min_download_interval");
                            config.min_notice_interval = jsonObject.getLong("min_notice_interval");
                            config.network_type = jsonObject.getString("network_type");
                            config.notice_msg = jsonObject.getString("notice_msg");
                            config.notice_title = jsonObject.getString("notice_title");

                            List<InstallNoticeItem> list = new ArrayList<InstallNoticeItem>();
                            // The list values are read as text and parsed again as JSON arrays.
                            // Every field is required here, unlike decode, which tolerates missing
                            // keys.
                            JSONArray jsonArray_item = new JSONArray(jsonObject.getString("notice_list"));
                            for (int i = 0; i < jsonArray_item.length(); i++) {
                                InstallNoticeItem installNoticeItem = new InstallNoticeItem();
                                JSONObject temp_item = jsonArray_item.getJSONObject(i);
                                installNoticeItem.game_name = temp_item.getString("game_name");
                                installNoticeItem.min_download_interval = temp_item.getLong("min_download_interval");
                                installNoticeItem.notice_key = temp_item.getString("notice_key");
                                installNoticeItem.notice_msg = temp_item.getString("notice_msg");
                                installNoticeItem.notice_title = temp_item.getString("notice_title");

                                List<InstallNoticeSchedule> installNoticeSchedules = new ArrayList<>();
                                JSONArray jsonArray_InstallNoticeSchedule = new JSONArray((temp_item.getString("schedule_list")));
                                for (int j = 0; j < jsonArray_InstallNoticeSchedule.length(); j++) {
                                    InstallNoticeSchedule installNoticeSchedule = new InstallNoticeSchedule();
                                    JSONObject temp_InstallNoticeSchedule = jsonArray_InstallNoticeSchedule.getJSONObject(j);
                                    installNoticeSchedule.start = temp_InstallNoticeSchedule.getString("start");
                                    installNoticeSchedule.end = temp_InstallNoticeSchedule.getString("end");
                                    installNoticeSchedules.add(installNoticeSchedule);
                                }
                                installNoticeItem.schedule_list = installNoticeSchedules;

                                list.add(installNoticeItem);
                            }
                            config.notice_list = list;

                            Log.v(TAG, "请求来的安装提示配置： " + config);

                            if (null != config) {
                                // 将config信息插入到数据库
                                AdInfoDB.insertConfig(config);
                                if (null != listener) {
                                    listener.onConfigSynSuccess(config);
                                }
                            }
                        } else if (null != listener) {
                            listener.onConfigSynFailed();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (null != listener) {
                            listener.onConfigSynFailed();
                        }
                    }

                    // 消息重发
                    mHandler.sendEmptyMessageDelayed(MSG_SYN_CONFIG, PUSH_CONFIG_INTERVAL);
                }
            });
        } else {// 配置可用，不从网络请求
            // A fresh stored config is reported synchronously, before this method returns.
            if (null != listener)
                listener.onConfigSynSuccess(config);
            mHandler.sendEmptyMessageDelayed(MSG_SYN_CONFIG, PUSH_CONFIG_INTERVAL);
        }
    }

    private void checkNotice(InstallNoticeConfig config) {
        Log.v(TAG, "检查提示");

        ArrayList<AdInfoDB.InstallNoticeRecord> records = AdInfoDB.getNoticeRecords();

        // With no stored records there is nothing to remind about, so the config is not consulted.
        if (null == records || records.size() <= 0) {
            Log.w(TAG, "no record in DB");
            return;
        }

        Log.v(TAG,"当前安装提示记录表长度为： "+ records.size());
        Log.v(TAG, records+"");
        // Records are handled only when the config has at least one notice item; a record whose
        // key matches no item then gets the default schedule.
        if (null != config && null != config.notice_list && config.notice_list.size() > 0) { // 使用拉取的配置
            for (AdInfoDB.InstallNoticeRecord record : records) {
                boolean found = false;
                InstallNoticeItem installItem = null;

                // The loop does not stop at a match, so if two items share a notice_key, the last
                // one wins.
                for (InstallNoticeItem item : config.notice_list) {
                    if (record.notice_key.equals(item.notice_key)) { // found
                        found = true;
                        installItem = item;
                    }
                }

                if (found) {
                    configNotice(record, config, installItem);
                } else {
                    defaultNotice(record);
                }
            }
        }
    }

    private void defaultNotice(AdInfoDB.InstallNoticeRecord record) {
        Log.v(TAG, "默认提示配置");
        long now = System.currentTimeMillis();
        // Each step waits longer after record.timestamp: more than 1 day for times 0, 3 days for
        // times 1, and 5 days for times 2 and 3. For example, a record with times 1 and a
        // timestamp 2 days old is skipped; at 4 days old it is notified.
        switch (record.times) {
            case 0:
                if (now - record.timestamp > DAY) { // first notify
                    makeNotify(mContext, record);
                }
                break;

            case 1:
                if (now - record.timestamp > 3 * DAY) { // second notify
                    makeNotify(mContext, record);
                }
                break;

            case 2:
                if (now - record.timestamp > 5 * DAY) { // third notify
                    makeNotify(mContext, record);
                }
                break;

            case 3:
                if (now - record.timestamp > 5 * DAY) { // fourth notify
                    makeNotify(mContext, record);
                }
                break;

            default:
                // A count of 4 or more deletes the record, so no further reminder follows; a
                // negative count does nothing.
                if (record.times >= 4) { // do NOT notify anymore
                    // delete from DB
                    AdInfoDB.deleteInstallNotice(record.notice_key);
                }
                break;
        }
    }

    private void configNotice(AdInfoDB.InstallNoticeRecord record, InstallNoticeConfig config,
                              InstallNoticeItem item) {
        Log.v(TAG, "配置提示");
        AdInfoDB.Item downloaditem = AdInfoDB.queryDownloadItem(record.notice_key);
        // With no download entry the download time is 0, so the download-interval test always
        // passes.
        long downloadtime = downloaditem == null ? 0 : Long.valueOf(downloaditem.timeStamp);
        // Zero or null item values are filled from the config-wide ones. The item object itself is
        // changed, so the filled values stay on the config passed in. An empty title or message is
        // kept, because only null triggers the fallback.
        item.min_download_interval = item.min_download_interval == 0 ? config.min_download_interval : item.min_download_interval;
        item.notice_title = item.notice_title == null ? config.notice_title : item.notice_title;
        item.notice_msg = item.notice_msg == null ? config.notice_msg : item.notice_msg;


        long now = System.currentTimeMillis();
        // Before the first reminder the last-notice time counts as 0, so the minimum notice
        // interval cannot hold it back.
        long lastNoticeTimestamp = (record.times == 0) ? 0 : record.timestamp;
        // All four conditions must hold: the current network is listed in network_type, schedules
        // exist, more than min_download_interval hours have passed since download, and more than
        // min_notice_interval hours have passed since the last reminder. For example, with
        // intervals of 24 and 6, a download 30 hours ago and a reminder 7 hours ago pass both time
        // tests.
        if (targetItByNetwork(config.network_type) && item.schedule_list != null
                && now - downloadtime > item.min_download_interval * HOUR
                && now - lastNoticeTimestamp > config.min_notice_interval * HOUR) {

            // Each schedule whose window contains now posts a notification. Overlapping windows
            // post more than once, but they share one notification id, so the later one replaces
            // the earlier.
            for (InstallNoticeSchedule schedule : item.schedule_list) {
                if (targetIt(schedule))
                    makeNotify(mContext, record.pkg, record.path, record.notice_key, item.notice_title, item.notice_msg);
            }
        }


    }

    private void makeNotify(Context context, AdInfoDB.InstallNoticeRecord record) {
        // Default reminders use this fixed title and message instead of any config text.
        makeNotify(context, record.pkg, record.path, record.notice_key, "有未安装的应用", "您的设备上发现已下载完成，但仍未安装的应用，点击安装");
    }

    private void makeNotify(Context context, String pkg, String path, String notice_key, String notice_title, String notice_msg) {
        Log.v(TAG, "生成通知");

        try {
            // If getPackageInfo succeeds, the package is installed, so the record is deleted and
            // nothing is shown. Only NameNotFoundException leads to a reminder.
            context.getPackageManager().getPackageInfo(pkg, 0);
            if (HouseAdVideoConfig.DEBUG_LOG) {
                Log.i(TAG, "found package " + pkg + " installed, stop notifying");
            }

            // installed, so delete the record
            AdInfoDB.deleteInstallNotice(notice_key);
        } catch (PackageManager.NameNotFoundException e) {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
            builder.setSmallIcon(android.R.drawable.stat_sys_download);
            builder.setTicker("有未安装的应用");

            // Tapping the notification opens the install intent for the APK at path; the
            // notification then cancels itself.
            Intent installIntent = ContextUtil.installIntent(context, new File(path));
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, installIntent, PendingIntent.FLAG_IMMUTABLE);
            builder.setContentTitle(notice_title).setContentText(notice_msg).setContentIntent(pIntent).setAutoCancel(true);
            AdInfoDB.FunConfig config = AdInfoDB.queryFunConfig();

            // Sound plays unless a stored feature config exists and turns install-reminder sound
            // off.
            if (null == config || config.allow_install_notice_voice) {
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }

            // The APK's icon, when it can be read, is the notification's large icon.
            BitmapDrawable icon = ContextUtil.loadUninstallAPKIcon(context, path);
            if (icon != null) {
                Bitmap bitmap = icon.getBitmap();
                if (bitmap != null) {
                    builder.setLargeIcon(bitmap);
                }
            }

            // Because the id is notice_key.hashCode(), a new reminder for the same key replaces
            // the one already shown.
            mNotificationManager.notify(notice_key.hashCode(), builder.build());

            AdInfoDB.Item item = AdInfoDB.queryDownloadItem(notice_key);
            if (null == item && HouseAdVideoConfig.DEBUG_LOG) {
                Log.w(TAG, "install notify md5:-->" + notice_key + " don't exsit in download db!");
            }

            // The record is updated only after a notification has been posted; an installed
            // package takes the delete path instead.
            AdInfoDB.updateInstallNotice(notice_key);
        }
    }

    /**
     * Depth-first search for the first ImageView. It returns the view itself if it is one,
     * otherwise it checks children in index order and descends into nested groups. It returns null
     * when nothing matches or when the view is neither an ImageView nor a ViewGroup.
     */
    protected static ImageView findIconView(View view) {
        Log.v(TAG, "拿图标");
        View localView = null;

        if (view instanceof ImageView) {
            localView = view;
        } else {
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                    localView = ((ViewGroup) view).getChildAt(i);
                    if (localView instanceof ImageView) {
                        return (ImageView) localView;
                    } else {
                        if (localView instanceof ViewGroup) {
                            ImageView found = findIconView(localView);
                            if (found != null) {
                                return found;
                            }
                        }
                    }
                }
            }
            // Reached only when no child matched, so the result is null.
            localView = null;
        }

        return (ImageView) localView;
    }

    @SuppressLint("SimpleDateFormat")
    private boolean targetIt(InstallNoticeSchedule schedule) {
        long now = System.currentTimeMillis();
        // Schedule times are parsed in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            Date start = sdf.parse(schedule.start);
            Date end = sdf.parse(schedule.end);
            // Both bounds are exclusive. An unparseable start or end is printed, and the schedule
            // does not match.
            if (start.getTime() < now && end.getTime() > now) {
                return true;
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return false;
    }

    private boolean targetItByNetwork(String network_type) {
        // An empty or missing network_type turns off all config-driven reminders.
        if (network_type == null || "".equals(network_type)) {
            return false;
        }

        String nw = ContextUtil.getSimpleNetwork(mContext);

        // The config value is lowercased and searched as plain text for the current network name.
        // For example, if that name is wifi, a value of WIFI,4G matches.
        return network_type.toLowerCase().contains(nw);
    }

    public void addNotice(String notice_key, String pkg, String path) {
        Log.v(TAG, "添加提示，下载完成后进入");
        AdInfoDB.InstallNoticeRecord inr = new AdInfoDB.InstallNoticeRecord();
        inr.notice_key = notice_key;
        inr.pkg = pkg;
        inr.path = path;
        // The record goes through the Handler, so its database insert and shortcut request run on
        // the main thread in order with the checks.
        Message msg = Message.obtain();
        msg.what = MSG_ADD_NOTICE;
        msg.obj = inr;
        mHandler.sendMessage(msg);
    }

    private InstallNoticeConfig getConfig() {
        Log.v(TAG, "拿Notice的配置");
        InstallNoticeConfig config = AdInfoDB.getInstallNoticeConfig();
        // 加载本地config
        if (null == config) {
            try {
                // The bundled asset is the fallback when no config is stored; its bytes are
                // decoded with the platform default charset.
                byte[] b_config = Utils.toByteArray(mContext.getAssets().open("skynet/service/install_notice_config.txt"));
                String s_config = new String(b_config);
                try {
                    // Bad JSON leaves config null, because the object is created only after
                    // parsing succeeds.
                    JSONObject jsonObject = new JSONObject(s_config);
                    config = new InstallNoticeConfig();
                    config.decode(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                if (HouseAdVideoConfig.DEBUG_LOG) {
                    e.printStackTrace();
                }
            }
        }

        return config;
    }

    /**
     * Lets active learn when the first sync ends; on success it receives the stored or newly
     * fetched config.
     */
    interface SynConfigListener {
        void onConfigSynSuccess(InstallNoticeConfig config);

        void onConfigSynFailed();
    }
}
