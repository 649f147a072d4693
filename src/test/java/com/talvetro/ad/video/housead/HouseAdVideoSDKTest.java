/*
 * Robolectric tests that drive the house-ad SDK end to end against a LoopbackServer whose url()
 * replaces the config, post and notice hosts. Each test first resets the SDK's singletons and
 * database state and wipes the ad directory. It then serves a config, a video and a zipped landing
 * page, calls init, and waits for the listener's entries in `events`. The show-flow tests build
 * HouseAdVideoActivity from the intent that show starts, then press its controls and fire the
 * VideoView shadow's callbacks. Stats posts are matched by their eventType. Downloads and posts
 * happen away from the test thread, so waitFor and waitForPosts poll for up to about ten seconds.
 */
package com.talvetro.ad.video.housead;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.VideoView;

import com.talvetro.ad.video.housead.bean.AdConfig;
import com.talvetro.ad.video.housead.bean.LifeCycleBean;
import com.talvetro.ad.video.housead.database.AdInfoDB;
import com.talvetro.ad.video.housead.database.DatabaseManager;
import com.talvetro.ad.video.housead.download.HouseAdDownloadManager;
import com.talvetro.ad.video.housead.listener.HouseAdListener;
import com.talvetro.ad.video.housead.service.ServiceManager;
import com.talvetro.ad.video.housead.view.HouseAdWebViewJavaScriptInterface;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class HouseAdVideoSDKTest {

    /**
     * Only the bytes matter: the cached copy is compared against them, and the video shadow never
     * plays them.
     */
    private static final byte[] VIDEO = "not really a video".getBytes();
    /**
     * Synchronized because listener calls can arrive off the test thread while waitFor reads the
     * list; several asserts check both order and exact contents.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private LoopbackServer server;
    private Activity host;

    /**
     * Each callback becomes one string. A failure carries its code, so "failed104" means code 104.
     * A reward carries the activity's private progress field, so "reward800" means progress was
     * 800 when the reward fired.
     */
    private final HouseAdListener listener = new HouseAdListener() {
        public void onAdLoaded(Activity a, String b) { events.add("loaded"); }
        public void onAdFailed(Activity a, String b, int code) { events.add("failed" + code); }
        public void onAdShow(Activity a, String b) { events.add("show"); }
        public void onAdClick(Activity a, String b) { events.add("click"); }
        // If reading the field fails, field returns the exception itself, so the entry shows the
        // exception's text and the callback does not throw.
        public void onAdReward(Activity a, String b) { events.add("reward" + field(a, "progress")); }
        public void onAdClose(Activity a, String b) { events.add("close"); }
        public void onPlayFailed(Activity a, String b) { events.add("playFailed"); }
    };

    /**
     * The order matters: singletons and database handles are cleared first, so that init opens
     * everything again against this test's storage and server.
     */
    @Before
    public void setUp() throws Exception {
        for (Class<?> c : new Class<?>[] {HouseAdVideoSDK.class, BlockConfigManager.class,
                com.talvetro.ad.video.housead.cache.CacheManager.class, HouseAdDownloadManager.class}) {
            // A null instance makes the next getInstance build a fresh object, so no cached config
            // or listener carries over from an earlier test.
            setStatic(c, "sInstance", null);
        }
        // Clearing both the handler and the sThread map forces the database and its worker threads
        // to be created again.
        AdInfoDB.databaseHandler = null;
        Field threads = AdInfoDB.class.getDeclaredField("sThread");
        threads.setAccessible(true);
        ((Map<?, ?>) threads.get(null)).clear();
        // Storage must read as mounted, or init refuses with code 110, as refusalsAndFailures
        // shows.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Removes files cached by earlier tests, so the caching asserts see only this run's
        // downloads.
        delete(new File(HouseAdVideoConfig.AD_ROOT_PATH));
        server = new LoopbackServer(Files.createTempDirectory("housead").toFile());
        HouseAdVideoConfig.CONFIG_HOST = HouseAdVideoConfig.POST_HOST = HouseAdVideoConfig.NOTIC_HOST = server.url();
        // A live host activity that init and show receive and that starts the ad screen.
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp, so the one from this run is shut down here.
        server.stop();
    }

    /** Init caches the files, show opens the ad screen, reward at 80%, landing page, replay, close. */
    @Test
    public void initShowRewardLandingAndClose() throws Exception {
        // Serves a jumpType 0 config together with the video and the landing zip.
        serveAd();
        initAndWait();
        // The cached file name comes from the last segment of videoUrl.
        assertArrayEquals(VIDEO, Files.readAllBytes(new File(HouseAdVideoConfig.AD_VIDEO_ROOT_PATH + "ad1.mp4").toPath()));
        assertTrue(new File(HouseAdVideoConfig.AD_HTML_ROOT_PATH + "landing.zip").isFile());
        assertTrue(HouseAdVideoSDK.getInstance().getCacheReady(host));

        AudioManager audio = (AudioManager) host.getSystemService(Context.AUDIO_SERVICE);
        // A nonzero level lets the mute press below be seen as a drop to 0.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        HouseAdVideoSDK.getInstance().show(host);
        // Robolectric only records the started intent, so the screen is built from that intent by
        // hand.
        Intent shown = shadowOf(host).getNextStartedActivity();
        assertEquals(HouseAdVideoActivity.class.getName(), shown.getComponent().getClassName());
        HouseAdVideoActivity ad = Robolectric.buildActivity(HouseAdVideoActivity.class, shown).setup().get();
        // no time passes on the screen's clock: every button below is used in the video's first seconds
        idle(0);
        // With the served config, all four controls show at time zero.
        for (int id : new int[] {android.R.id.closeButton, android.R.id.button1, android.R.id.button2, android.R.id.progress}) {
            assertEquals(View.VISIBLE, ad.findViewById(id).getVisibility());
        }
        // The VideoView is the first child of the close button's parent.
        VideoView video = (VideoView) ((ViewGroup) ad.findViewById(android.R.id.closeButton).getParent()).getChildAt(0);
        ShadowVideoView player = shadowOf(video);
        assertTrue(player.getVideoPath().endsWith("ad1.mp4"));
        // "loaded" comes from init and "show" from creating the screen; nothing else has fired
        // yet.
        assertEquals(List.of("loaded", "show"), events);

        // button2 acts as mute: the music stream drops from 5 to 0.
        ad.findViewById(android.R.id.button2).performClick();
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        player.setDuration(1000);
        // A 1000 ms duration with progress 800 at the reward gives the 80% point.
        player.getOnPreparedListener().onPrepared(null);
        waitFor("reward800");
        // The landing page is checked unpacked only after playback has started.
        assertTrue(new File(HouseAdVideoConfig.AD_HTML_ROOT_PATH + "landing/index.html").isFile());

        // Completion swaps the video for the landing page.
        player.getOnCompletionListener().onCompletion(null);
        idle(0);
        // In the content's top frame, child 1 holds the landing WebView and child 2 holds the
        // video area.
        ViewGroup frame = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        WebView landing = (WebView) ((ViewGroup) frame.getChildAt(1)).getChildAt(0);
        assertTrue(shadowOf(landing).getLastLoadedUrl().endsWith("/landing/index.html"));
        assertEquals(View.GONE, frame.getChildAt(2).getVisibility());
        // The test calls the interface object the WebView exposes to the page's script, just as
        // the page would.
        HouseAdWebViewJavaScriptInterface page = (HouseAdWebViewJavaScriptInterface) shadowOf(landing).getJavascriptInterface("MobgiNativeObject");

        // replay brings the video area back; the close button returns to the landing page; close
        // from the page finishes the screen.
        page.replay();
        idle(0);
        assertEquals(View.VISIBLE, frame.getChildAt(2).getVisibility());
        ad.findViewById(android.R.id.closeButton).performClick();
        idle(0);
        assertEquals(View.GONE, frame.getChildAt(2).getVisibility());
        page.close();
        idle(0);
        assertEquals("close", events.get(events.size() - 1));
        assertTrue(ad.isFinishing());
        // Order is not checked: each type is struck off when any post carries it.
        waitForPosts("01", "02", "04", "05", "08", "09", "07");
        // The appkey passed to init travels in the post body.
        assertTrue(server.requestsTo("/" + HouseAdVideoConfig.POST_API).get(0).body.contains("appkey=key"));
    }

    /** The download button by jumpType: APK download (Wi-Fi, and mobile after the warning), market, browsers. */
    @Test
    public void clickOfEachJumpType() throws Exception {
        serveAd();
        initAndWait();
        ConnectivityManager cm = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With Wi-Fi active, jumpType 0 starts the download service without any warning.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The service is started from the application, so its intent is read there rather than
        // from the screen.
        Intent service = shadowOf(click(0).getApplication()).getNextStartedService();
        assertEquals(ServiceManager.class.getName(), service.getComponent().getClassName());
        assertEquals(0, service.getIntExtra("jumpType", -1));
        assertEquals("http://icon/i.png", service.getStringExtra("iconUrl"));

        // jumpType 1 opens a market URI built from packageName and finishes the screen.
        HouseAdVideoActivity ad = click(1);
        assertEquals("market://details?id=com.example.app", shadowOf(ad).getNextStartedActivity().getDataString());
        assertTrue(ad.isFinishing());
        // jumpType 2 hands targetUrl to an outside activity and posts stats types 12 and 10.
        ad = click(2);
        assertEquals("http://landing.example/page", shadowOf(ad).getNextStartedActivity().getDataString());
        waitForPosts("12", "10");
        // jumpType 3 shows the in-app browser (button3's parent) loading targetUrl.
        ad = click(3);
        ViewGroup browserParent = (ViewGroup) ad.findViewById(android.R.id.button3).getParent();
        assertEquals(View.VISIBLE, browserParent.getVisibility());
        assertEquals("http://landing.example/page", shadowOf((WebView) browserParent.getChildAt(0)).getLastLoadedUrl());
        assertTrue(events.contains("click"));
        waitForPosts("11");

        // On a mobile network, jumpType 7 shows a dialog first; the service starts only after the
        // positive button.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        ad = click(7);
        assertNull(shadowOf(ad.getApplication()).getNextStartedService());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(7, shadowOf(ad.getApplication()).getNextStartedService().getIntExtra("jumpType", -1));
    }

    /** Init's cleanup removes a video stored longer ago than LIFE_CYCLE, with its row, and keeps a newer one. */
    @Test
    public void cleanupRemovesOldVideo() throws Exception {
        serveAd();
        // Opens the database before init, so life-cycle rows can be inserted ahead of it.
        new DatabaseManager().checkDatabase();
        long now = System.currentTimeMillis();
        // One minute beyond LIFE_CYCLE on one side and one minute old on the other keep both files
        // clear of the cutoff.
        File old = videoStoredAt("old.mp4", now - HouseAdVideoConfig.LIFE_CYCLE - 60000);
        File recent = videoStoredAt("recent.mp4", now - 60000);
        initAndWait();
        assertFalse(old.exists());
        assertFalse(AdInfoDB.queryLifeCycleIsExist("old.mp4"));
        assertTrue(recent.exists());
        assertTrue(AdInfoDB.queryLifeCycleIsExist("recent.mp4"));
    }

    /** Refusals and failures: no activity 103, no block 108, no appkey 109, no storage 110, no config 101, no video 104. */
    @Test
    public void refusalsAndFailures() throws Exception {
        HouseAdVideoSDK sdk = HouseAdVideoSDK.getInstance();
        // These four refusals are recorded without any waiting, so each is reported during the
        // call itself.
        sdk.init(null, "key", "block", listener);
        sdk.init(host, "key", "", listener);
        sdk.init(host, "", "block", listener);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        sdk.init(host, "key", "block", listener);
        assertEquals(List.of("failed103", "failed108", "failed109", "failed110"), events);

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // No config has been served yet, so the fetch fails with 101.
        sdk.init(host, "key", "block", listener);
        waitFor("failed101");
        // the refused init left the storage steps to this one
        assertNotNull(AdInfoDB.databaseHandler);
        // The config is now served, but no video is, so caching fails with 104 and the cache stays
        // not ready.
        server.put(HouseAdVideoConfig.GET_API, config(0).getBytes());
        sdk.init(host, "key", "block", listener);
        waitFor("failed104");
        assertFalse(sdk.getCacheReady(host));
    }

    /** Shown from a re-created game screen; the in-app browser (jumpType 3) from the video and the landing page, leaving to home and back; a market click (jumpType 1) on the landing page. */
    @Test
    public void inAppBrowserLeavingTheScreenAndLandingClicks() throws Exception {
        serveAd();
        server.put(HouseAdVideoConfig.GET_API, config(3).getBytes());
        initAndWait();
        // Game keeps the intent it starts, so the ad screen can be built from a screen other than
        // host.
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        HouseAdVideoSDK.getInstance().show(game);
        // The controller is kept so the screen can be paused and resumed.
        ActivityController<HouseAdVideoActivity> screen = Robolectric.buildActivity(HouseAdVideoActivity.class, game.started).setup();
        HouseAdVideoActivity ad = screen.get();
        idle(0);
        // This frame is the same top frame that page() uses: child 0 is the browser, child 1 the
        // landing page, child 2 the video area.
        ViewGroup frame = (ViewGroup) ad.findViewById(android.R.id.button3).getParent().getParent();
        VideoView video = (VideoView) ((ViewGroup) frame.getChildAt(2)).getChildAt(0);
        ShadowVideoView player = shadowOf(video);
        // With jumpType 3, the download button opens the in-app browser; a pause and resume while
        // it is up leaves the video paused.
        ad.findViewById(android.R.id.button1).performClick();
        screen.pause().resume();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        ad.findViewById(android.R.id.button3).performClick();
        // left at 76%: the bar resumes a little ahead, past the reward point
        player.setDuration(1000);
        video.seekTo(760);
        screen.pause().resume();
        player.getOnPreparedListener().onPrepared(null); // prepared again when its surface is back, as on a device
        // Progress was 811 of 1000 when the reward fired, past the 800 reward point.
        waitFor("reward811");

        player.getOnCompletionListener().onCompletion(null);
        idle(0);
        // Download from the landing page opens the browser over it instead of finishing the
        // screen.
        page(ad).download();
        idle(0);
        assertFalse(ad.isFinishing());
        assertEquals(View.VISIBLE, frame.getChildAt(0).getVisibility());
        // button3 leaves the browser and shows the landing page again.
        ad.findViewById(android.R.id.button3).performClick();
        assertEquals(View.VISIBLE, frame.getChildAt(1).getVisibility());
        page(ad).close();
        idle(0);
        assertEquals(1, Collections.frequency(events, "close"));

        // A second, separate screen with jumpType 1; events is shared, so the close count keeps
        // rising across screens.
        ad = screen(1);
        ad.findViewById(android.R.id.closeButton).performClick();
        idle(0);
        page(ad).download();
        idle(0);
        // A market jump from the landing page ends with a close, making two in all.
        assertEquals(2, Collections.frequency(events, "close"));
    }

    /** A game screen that keeps the intent it starts. */
    public static class Game extends Activity {
        /**
         * Holds the last intent started, so the test can build the ad screen from it.
         */
        Intent started;

        @Override
        public void startActivity(Intent intent) {
            started = intent;
            // The super call still runs, so Robolectric records the start as well.
            super.startActivity(intent);
        }
    }

    /**
     * Builds a screen for the jumpType, presses its download button (button1) and runs due
     * main-looper tasks.
     */
    private HouseAdVideoActivity click(int jumpType) throws Exception {
        HouseAdVideoActivity ad = screen(jumpType);
        ad.findViewById(android.R.id.button1).performClick();
        idle(0);
        return ad;
    }

    /**
     * Skips init and show by passing a config decoded from the same JSON straight in EXTRA_DATA.
     */
    private HouseAdVideoActivity screen(int jumpType) throws Exception {
        AdConfig config = new AdConfig();
        config.decode(new JSONObject(config(jumpType)).getJSONArray("data").getJSONObject(0));
        Intent intent = new Intent(host, HouseAdVideoActivity.class).putExtra(HouseAdVideoActivity.EXTRA_DATA, config);
        HouseAdVideoActivity ad = Robolectric.buildActivity(HouseAdVideoActivity.class, intent).setup().get();
        idle(0);
        return ad;
    }

    private static HouseAdWebViewJavaScriptInterface page(Activity ad) {
        ViewGroup frame = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        return (HouseAdWebViewJavaScriptInterface) shadowOf((WebView) ((ViewGroup) frame.getChildAt(1)).getChildAt(0)).getJavascriptInterface("MobgiNativeObject");
    }

    private String config(int jumpType) {
        // targetUrl depends on jumpType: 1 gives the package name, 0 and 7 give an APK on the
        // server, and any other gives a web page. For example, config(7) targets server.url() +
        // "apk/app.apk".
        String target = jumpType == 1 ? "com.example.app" : jumpType == 0 || jumpType == 7 ? server.url() + "apk/app.apk" : "http://landing.example/page";
        return "{\"code\":0,\"data\":[{\"requestId\":\"r1\",\"adId\":\"a1\",\"adName\":\"Some app\",\"adType\":\"video\",\"jumpType\":" + jumpType
                + ",\"targetUrl\":\"" + target + "\",\"packageName\":\"com.example.app\",\"iconUrl\":\"http://icon/i.png\","
                + "\"videoUrl\":\"" + server.url() + "video/ad1.mp4\",\"htmlUrl\":\"" + server.url() + "html/landing.zip\","
                + "\"closeButton\":\"0\",\"downloadButton\":\"0\",\"muteButton\":\"0\",\"progressButton\":\"0\"}]}";
    }

    private void serveAd() throws Exception {
        server.put(HouseAdVideoConfig.GET_API, config(0).getBytes());
        server.put("video/ad1.mp4", VIDEO);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        // Closing the stream finishes the archive before toByteArray reads it.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<html><body>landing</body></html>".getBytes());
        }
        server.put("html/landing.zip", zip.toByteArray());
    }

    /**
     * Returns only once the listener has reported "loaded"; waitFor fails the test otherwise.
     */
    private void initAndWait() throws Exception {
        HouseAdVideoSDK.getInstance().init(host, "key", "block", listener);
        waitFor("loaded");
    }

    /**
     * Writes the file and a life-cycle row whose timeStamp is milliseconds as text; the database
     * must already be open.
     */
    private File videoStoredAt(String name, long time) throws Exception {
        File f = new File(HouseAdVideoConfig.AD_VIDEO_ROOT_PATH + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), VIDEO);
        LifeCycleBean bean = new LifeCycleBean();
        bean.videoName = name;
        bean.timeStamp = String.valueOf(time);
        AdInfoDB.insertOrUpdateLifeCycle(bean);
        return f;
    }

    /**
     * At 200 rounds of 50 ms, this gives up after about ten seconds. Each round runs due
     * main-looper tasks, so callbacks posted there reach the listener.
     */
    private void waitFor(String event) throws Exception {
        for (int i = 0; i < 200 && !events.contains(event); i++) {
            idle(0);
            Thread.sleep(50);
        }
        assertTrue(event + " in " + events, events.contains(event));
    }

    /**
     * Each type is struck off once per matching post. A body without eventType is left whole by
     * the regex, so it strikes off nothing.
     */
    private void waitForPosts(String... types) throws Exception {
        List<String> missing = new ArrayList<>(List.of(types));
        for (int i = 0; i < 200 && !missing.isEmpty(); i++) {
            Thread.sleep(50);
            for (LoopbackServer.Request r : server.requestsTo("/" + HouseAdVideoConfig.POST_API)) {
                // The regex turns a body such as "appkey=key&eventType=05" into "05".
                missing.remove(r.body.replaceAll(".*eventType=(\\d+).*", "$1"));
            }
        }
        assertTrue("stats not posted: " + missing, missing.isEmpty());
    }

    private static void idle(int seconds) {
        // A zero duration runs only tasks that are already due and does not advance the clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Returns the exception instead of throwing, so a listener callback that uses it never fails.
     */
    private static Object field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            return e;
        }
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * listFiles is null for plain files and missing paths, which ends the recursion; each
     * directory is emptied before it is deleted.
     */
    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
