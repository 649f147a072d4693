/*
 * Robolectric tests for downloading an APK through ServiceManager, for install reminders and for
 * shortcuts. setUp puts the device's storage above the SDK's precomputed paths and nulls every
 * self-typed static field of five managers. It also resets AdInfoDB and FileProvider caches,
 * starts a server for every host, and opens the database the way init would. Tests then enqueue an
 * ad and run the service with the intent it started. They observe the result through the
 * notification whose id is the requestId's hash, through the bytes on disk, and through shortcut
 * records. waitUntil polls real time for up to ten seconds and can move the main looper's clock
 * each round, which lets five-minute reminder checks run.
 */
package com.talvetro.ad.video.housead.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.talvetro.ad.video.housead.HouseAdVideoConfig;
import com.talvetro.ad.video.housead.apk.download.DownloadManager;
import com.talvetro.ad.video.housead.apk.download.DownloadUtils;
import com.talvetro.ad.video.housead.apk.installnotice.InstallNoticeManager;
import com.talvetro.ad.video.housead.apk.installnotice.PushShortcutManager;
import com.talvetro.ad.video.housead.bean.AdConfig;
import com.talvetro.ad.video.housead.database.AdInfoDB;
import com.talvetro.ad.video.housead.database.DatabaseManager;
import com.talvetro.ad.video.housead.network.NetworkExecute;
import com.talvetro.ad.video.housead.service.ServiceLauncher;
import com.talvetro.ad.video.housead.service.ServiceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import standin.LoopbackServer;

/** APK download through the service, install reminder, shortcut. */
@RunWith(RobolectricTestRunner.class)
public class ApkDownloadTest {

    /**
     * Filled in setUp with a nonzero pattern, so a kept zero prefix can be told apart from served
     * bytes.
     */
    private static final byte[] APK = new byte[40000];
    private Application app;
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The device's storage stays where the SDK's paths were computed.
        File sdcard = new File(HouseAdVideoConfig.SDCARD_ROOT_DIR).getParentFile().getParentFile();
        sdcard.mkdirs();
        // Makes Environment report this directory as external storage.
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        deleteTree(new File(HouseAdVideoConfig.AD_ROOT_PATH));
        // Any static field whose type is the class itself is nulled, whatever its name, so
        // getDefault or getInstance builds a fresh object.
        for (Class<?> c : new Class<?>[]{DownloadManager.class, InstallNoticeManager.class,
                PushShortcutManager.class, HouseAdDownloadManager.class, ServiceLauncher.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        AdInfoDB.databaseHandler = null;
        ((Map<?, ?>) field(AdInfoDB.class, "sThread")).clear();
        ((Map<?, ?>) field(FileProvider.class, "sCache")).clear();
        for (int i = 0; i < APK.length; i++) {
            // Keeps the low byte of i * 31; for example, i = 9 gives 279, stored as 23.
            APK[i] = (byte) (i * 31);
        }
        server = new LoopbackServer(Files.createTempDirectory("housead").toFile());
        HouseAdVideoConfig.CONFIG_HOST = HouseAdVideoConfig.POST_HOST = HouseAdVideoConfig.NOTIC_HOST = server.url();
        // What HouseAdVideoSDK.init does before any ad is shown.
        ServiceLauncher.getInstance().init(Robolectric.setupActivity(Activity.class));
        // Tests that read or write AdInfoDB directly depend on this open handler.
        assertTrue(new DatabaseManager().checkDatabase());
    }

    @After
    public void tearDown() {
        // Releases a transfer still held by the pause test's latch.
        if (server.hold != null) {
            server.hold.countDown();
        }
        server.stop();
    }

    @Test
    public void apkDownloadFailsContinuesFromPartialFileAndOffersInstall() throws Exception {
        AdConfig ad = apkAd("req-h3", "game.apk");
        File apk = new File(DownloadUtils.getApkPath(ad.targetUrl));
        Intent started = enqueue(ad);
        assertEquals(ad.iconUrl, started.getStringExtra("iconUrl"));

        // Not yet on the CDN: the failed transfer offers to continue.
        waitUntil(() -> "点击继续下载".equals(text(ad)), Duration.ZERO);
        Notification failed = notification(ad);
        // An interrupted transfer left its first bytes (zeros here, to tell them from the CDN's).
        byte[] kept = new byte[1000];
        // Continuing from 1000 bytes fetches only the rest, so the expected file is APK with its
        // first 1000 bytes zeroed.
        Files.write(apk.toPath(), kept);
        server.put("cdn/game.apk", APK);
        // Sending the notice's intent runs the continue action.
        failed.contentIntent.send();

        waitUntilDownloaded();
        Notification done = notification(ad);
        assertEquals("click install", text(ad));
        assertEquals("Demo game download complete", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        byte[] expected = APK.clone();
        System.arraycopy(kept, 0, expected, 0, kept.length);
        assertArrayEquals(expected, Files.readAllBytes(apk.toPath()));
        // The finished download starts an install activity with a provider URI; the completed
        // notice's intent carries the same URI.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.lorvetra.mekoramagp.provider", install.getData().getAuthority());
        assertEquals(install.getData(), shadowOf(done.contentIntent).getSavedIntent().getData());
        // The shortcut record keeps the APK's path in extras.
        assertEquals(apk.getPath(), AdInfoDB.queryShortcutRecords().get(0).extras);
    }

    @Test
    public void pausedDownloadKeepsItsContinueNoticeAndContinues() throws Exception {
        server.put("cdn/pause.apk", APK);
        AdConfig ad = apkAd("req-pause", "pause.apk");
        File apk = new File(DownloadUtils.getApkPath(ad.targetUrl));
        // Set before enqueue and counted down only after the pause is handled.
        server.hold = new CountDownLatch(1);
        enqueue(ad);
        AdInfoDB.FunConfig pausable = new AdInfoDB.FunConfig();
        pausable.allow_download_pause = true;
        DownloadManager.getDefault(app).updateFunConfig(pausable);
        // Half is in and its progress notices are queued when the pause tap is handled.
        for (long end = System.currentTimeMillis() + 10000; apk.length() < APK.length / 2 || shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
        }
        // The receivers are matched by action, default category and download data carrying
        // requestId, then called directly.
        Intent pause = new Intent(DownloadManager.AD_DOWNLOAD_PAUSE_ACTION).addCategory(Intent.CATEGORY_DEFAULT)
                .setData(Uri.fromParts("download://", "id", ad.requestId));
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(pause)) {
            receiver.onReceive(app, pause);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("点击继续下载", text(ad));
        server.hold.countDown();
        // Once the transfer is released, the pause callback broadcast is awaited, and the notice
        // must still show the continue text.
        waitUntil(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> DownloadManager.CB_ACTION_PAUSE.equals(i.getAction())), Duration.ZERO);
        assertEquals("点击继续下载", text(ad));

        notification(ad).contentIntent.send();
        waitUntilDownloaded();
        assertEquals("click install", text(ad));
        // Continuing after the pause yields the complete file, with no zero prefix this time.
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void completedApkGetsReminderFromServedConfig() throws Exception {
        // Zero intervals, every network type, and one item keyed by the ad's requestId whose
        // window runs far into the future.
        server.put(NetworkExecute.NOTICE_API, ("{\"min_notice_interval\":0,\"network_type\":\"wifi,2g,3g,4g,5g\","
                + "\"min_download_interval\":0,\"notice_title\":\"An app waits\",\"notice_msg\":\"Tap\",\"notice_list\":"
                + "[{\"game_name\":\"Demo\",\"notice_key\":\"req-h4\",\"min_download_interval\":0,\"notice_title\":"
                + "\"Demo game is ready\",\"notice_msg\":\"Tap to install it\",\"schedule_list\":"
                + "[{\"start\":\"2000-01-01 01:00:00\",\"end\":\"2099-12-31 11:59:59\"}]}]}").getBytes("UTF-8"));
        server.put("cdn/h4.apk", APK);
        AdConfig ad = apkAd("req-h4", "h4.apk");
        enqueue(ad);
        waitUntilDownloaded();

        // The reminder check runs every 5 minutes.
        waitUntil(() -> "Tap to install it".equals(text(ad)), Duration.ofMinutes(5));
        Notification reminder = notification(ad);
        assertEquals("Demo game is ready", reminder.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(FileProvider.getUriForFile(app, "com.lorvetra.mekoramagp.provider", new File(DownloadUtils.getApkPath(ad.targetUrl))),
                shadowOf(reminder.contentIntent).getSavedIntent().getData());
        // The notice config was fetched once, and the record counts one reminder shown.
        assertEquals(1, server.requestsTo("/" + NetworkExecute.NOTICE_API).size());
        assertEquals(1, AdInfoDB.getNoticeRecords().get(0).times);

        // The storage ejected closes the database; the next check round finds no records.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(null, AdInfoDB.databaseHandler);
    }

    @Test
    public void reminderKeepsItsItemIntervalAndANoonWindow() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Six in the morning here, so a window that ends at noon today holds now.
        TimeZone.setDefault(new SimpleTimeZone((int) (6 * 3600000L - System.currentTimeMillis() % 86400000L), "morning"));
        try {
            // The local date, so the window ends at noon today.
            String noon = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 12:00:00";
            // Three items: req-noon ends at noon, req-later needs 48 hours since its download, and
            // req-none has an empty schedule_list.
            server.put(NetworkExecute.NOTICE_API, ("{\"min_notice_interval\":0,\"network_type\":\"wifi,2g,3g,4g,5g\",\"min_download_interval\":0,"
                    + "\"notice_title\":\"An app waits\",\"notice_msg\":\"Tap\",\"notice_list\":[" + noticeItem("req-noon", 0, noon) + ","
                    + noticeItem("req-later", 48, "2099-12-31 23:00:00") + "," + noticeItem("req-none", 0, null) + "]}").getBytes("UTF-8"));
            AdConfig atNoon = apkAd("req-noon", "noon.apk");
            AdConfig later = apkAd("req-later", "later.apk");
            AdConfig unscheduled = apkAd("req-none", "none.apk");
            // Downloaded just now: its own 48 hours have not passed.
            AdInfoDB.updateDownloadLog(app, later.requestId, later.targetUrl, null, later.packageName, null, null, null, null, null, null);
            for (AdConfig ad : new AdConfig[]{atNoon, later, unscheduled}) {
                // Each notice points at its ad's APK path, as a finished download would leave it.
                InstallNoticeManager.getDefault(app).addNotice(ad.requestId, ad.packageName, DownloadUtils.getApkPath(ad.targetUrl));
            }
            InstallNoticeManager.getDefault(app).active();
            // Only the item inside its window and interval gets a reminder; the other two stay
            // without a notification.
            waitUntil(() -> "Tap".equals(text(atNoon)), Duration.ofMinutes(5));
            assertEquals(null, text(later));
            assertEquals(null, text(unscheduled));
        } finally {
            // Restores the default zone, which is shared by the whole JVM, even if an assert
            // fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void malformedNoticeConfigLeavesRemindersToTheBundledOne() throws Exception {
        // Only min_notice_interval is given, so the reminder text falls back to the built-in one.
        server.put(NetworkExecute.NOTICE_API, "{\"min_notice_interval\":0}".getBytes("UTF-8"));
        // A Wi-Fi connection is set up for the reminder check.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        AdConfig ad = apkAd("default", "bundled.apk");
        InstallNoticeManager.getDefault(app).addNotice(ad.requestId, ad.packageName, DownloadUtils.getApkPath(ad.targetUrl));
        InstallNoticeManager.getDefault(app).active();
        waitUntil(() -> "A downloaded app has not been installed yet. Tap to install it.".equals(text(ad)), Duration.ofMinutes(5));
    }

    @Test
    public void storedAdsAndDownloadsReadBack() throws Exception {
        ContentValues stored = new ContentValues();
        stored.put("requestId", "r1");
        stored.put("adName", "Some app");
        // insertAndWait blocks until the row is written, so the query right after it sees the row.
        AdInfoDB.databaseHandler.insertAndWait("ad_config_table", stored);
        assertEquals("Some app", AdInfoDB.queryAdConfigConfig("key").get(0).adName);

        for (String id : new String[]{"first", "second"}) {
            AdInfoDB.updateDownloadLog(app, id, server.url() + "cdn/" + id + ".apk", null, "com.example.demo", null, null, null, null, null, null);
        }
        ContentValues completed = new ContentValues();
        // Only "second" gets _status 4 and a timeStamp one second ahead, so both lookups below
        // return it.
        completed.put("_status", 4);
        completed.put("timeStamp", System.currentTimeMillis() + 1000);
        AdInfoDB.updateDownloadLog("second", completed);
        assertEquals("second", AdInfoDB.getLatestItemByPackageName("com.example.demo").productId);
        assertEquals("second", AdInfoDB.queryCompDownloadItems(System.currentTimeMillis()).get(0).productId);
    }

    @Test
    public void shortcutPinnedOncePerApkOnDisk() throws Exception {
        File apk = new File(HouseAdVideoConfig.AD_APK_ROOT_PATH, "h5.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), APK);
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getPath(), apkInfo());
        PushShortcutManager shortcuts = PushShortcutManager.getDefault(app);
        // The download worker and the reminder on the main thread, at once.
        CountDownLatch go = new CountDownLatch(1);
        Thread worker = new Thread(() -> {
            try {
                go.await();
            } catch (InterruptedException e) {
                return;
            }
            shortcuts.createShortcut(2, null, null, null, "com.example.demo", apk.getPath());
        });
        worker.start();
        go.countDown();
        shortcuts.createShortcut(2, null, null, null, "com.example.demo", apk.getPath());
        worker.join();
        // A path with no file on disk adds neither a record nor a pin.
        shortcuts.createShortcut(2, null, null, null, "com.example.gone", apk.getPath() + ".gone");

        List<AdInfoDB.ShortcutRecord> records = AdInfoDB.queryShortcutRecords();
        // Two calls for the same APK leave one record and one pinned shortcut.
        assertEquals(1, records.size());
        assertEquals("Demo game", records.get(0).name);
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        assertEquals("Demo game", pinned.get(0).getShortLabel().toString());
        assertEquals(Uri.fromFile(apk), pinned.get(0).getIntent().getData());
    }

    /** An APK ad as the config gives it (jumpType 7: download with notifications). */
    private AdConfig apkAd(String requestId, String name) {
        AdConfig ad = new AdConfig();
        ad.requestId = requestId;
        ad.adId = "ad-1";
        ad.adName = "Demo game";
        ad.packageName = "com.example.demo";
        ad.iconUrl = server.url() + "cdn/icon.png";
        ad.targetUrl = server.url() + "cdn/" + name;
        ad.jumpType = 7;
        // The package manager reads the finished file as an APK.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(DownloadUtils.getApkPath(ad.targetUrl), apkInfo());
        return ad;
    }

    /**
     * hours becomes min_download_interval; a null end leaves schedule_list empty.
     */
    private static String noticeItem(String key, int hours, String end) {
        return "{\"game_name\":\"Demo\",\"notice_key\":\"" + key + "\",\"min_download_interval\":" + hours
                + ",\"notice_title\":\"Demo\",\"notice_msg\":\"Tap\",\"schedule_list\":["
                + (end == null ? "" : "{\"start\":\"2000-01-01 01:00:00\",\"end\":\"" + end + "\"}") + "]}";
    }

    private static PackageInfo apkInfo() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.demo";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // This label becomes the notice title prefix, the shortcut name and the record name.
        info.applicationInfo.nonLocalizedLabel = "Demo game";
        return info;
    }

    /** The ad screen's enqueue; then the service run as Android would run the started intent. */
    private Intent enqueue(AdConfig ad) {
        // The started ServiceManager intent is read from the application, then run through
        // onCreate and onStartCommand with flags 0 and startId 1.
        HouseAdDownloadManager.getInstance(app).enqueue(ad);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceManager.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(ServiceManager.class, started).create().startCommand(0, 1);
        return started;
    }

    private Notification notification(AdConfig ad) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        // Download notices use requestId.hashCode() as their id.
        return shadowOf(nm).getNotification(ad.requestId.hashCode());
    }

    private String text(AdConfig ad) {
        Notification n = notification(ad);
        // Null when no notification with that id exists yet.
        return n == null ? null : String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** A completed download's last step is its shortcut; then what it posted is run. */
    private void waitUntilDownloaded() throws Exception {
        // A shortcut record only appears once the download has finished; the idle then runs what
        // it posted to the main thread.
        waitUntil(() -> !AdInfoDB.queryShortcutRecords().isEmpty(), Duration.ZERO);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls up to 10 s, moving the main looper's clock by step each round. */
    private static void waitUntil(BooleanSupplier done, Duration step) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A zero step leaves the clock where it is; a five-minute step lets one reminder check
            // come due per round.
            shadowOf(Looper.getMainLooper()).idleFor(step);
        }
    }

    private static Object field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        // Reads a static field only, because the receiver is null.
        return f.get(null);
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        // children is null for plain files and missing paths, which ends the recursion.
        for (int i = 0; children != null && i < children.length; i++) {
            deleteTree(children[i]);
        }
        f.delete();
    }
}
