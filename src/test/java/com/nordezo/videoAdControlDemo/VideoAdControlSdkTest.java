/*
 * Exercises VideoAdControlSdk from the game's side. A LoopbackServer serves the block config that
 * serve and block build, and it also collects analytics posts. Each test starts the SDK, waits for
 * readiness, shows ads for the game's block ids, then checks listener events, the impressions
 * stored in VideoAggregationInfoDB and the posted event types. restartProcess drains the request
 * and post executors and clears static singletons, SDK flags and the database handle, and it can
 * delete the database files, so each test or simulated restart begins from clean state. await
 * idles the main looper until a condition holds, because config fetches and ad loads finish off
 * the main thread.
 */
package com.nordezo.videoAdControlDemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.lorvetra.mekoramagp.Mekorama;
import com.nordezo.database.VideoAggregationInfoDB;
import com.nordezo.listener.VideoAggregationEventListener;
import com.nordezo.listener.VideoNordeZoInitListener;
import com.nordezo.network.NetworkExecute;
import com.dorrarex.SDK.Dorrarex;
import com.nordezo.platform.DorraRexSDKTest;
import com.nordezo.platform.Unity;
import com.pad.android_independent_video_sdk.IndependentVideoManager;
import com.unity3d.ads.UnityAds;
import com.veltatra.client.ads.ADSDK;
import com.vungle.publisher.VunglePub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import standin.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class VideoAdControlSdkTest {

    private static final String APPKEY = "test-appkey";
    /**
     * Synchronized because callbacks may add events from other threads while await conditions read
     * the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private LoopbackServer server;
    private Activity activity;
    private String[] blocks;

    private final VideoAggregationEventListener listener = new VideoAggregationEventListener() {
        public void onVideoReady() { events.add("ready"); }
        public void onRequestSuccess() { events.add("config"); }
        // Logs whether the close came with this test's activity, then the block and the reward
        // flag, as in "close true <block> true".
        public void onAdClose(Activity a, String block, boolean reward) { events.add("close " + (a == activity) + " " + block + " " + reward); }
        public void onPlayFailed() { events.add("playFailed"); }
    };

    @Before
    public void setUp() throws Exception {
        restartProcess(true);
        // Set before any start so the SDK sees external storage mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new LoopbackServer(Files.createTempDirectory("servers").toFile());
        // Config fetches and analytics posts both go to the same loopback server.
        Config.CONFIG_HOST = Config.POST_HOST = server.url();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The block ids are read from the game class's private static adBlockIds, so the tests use
        // the ids the game shows; tests index blocks[0] and blocks[1].
        blocks = (String[]) field(Mekorama.class, "adBlockIds").get(null);
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        restartProcess(true);
        Dorrarex.videoPath = Dorrarex.endCardPath = null;
    }

    /** As a new process starts: no SDK singletons or platforms (and no database when asked); also spares other tests ours. */
    private static void restartProcess(boolean dropDatabase) throws Exception {
        // a config reply still on its way belongs to the old process: it lands before the reset
        ((ExecutorService) field(NetworkExecute.class, "mRequestExecutor").get(NetworkExecute.getInstance())).submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        // so do its analytics posts: one stuck on a stopped server would hold up the new process's posts
        ((ExecutorService) field(NetworkExecute.class, "mPostExecutor").get(NetworkExecute.getInstance())).submit(() -> { }).get();
        // Nulls each manager's static sInstance, dropping what an earlier start left behind.
        for (Class<?> c : new Class<?>[]{VideoAdControlSdk.class, BlockConfigManager.class, AdPlatformFactory.class}) {
            field(c, "sInstance").set(null, null);
        }
        for (Class<?> c : new Class<?>[]{VunglePub.class, IndependentVideoManager.class, Dorrarex.class}) {
            field(c, "instance").set(null, null);
        }
        ADSDK.getInstance().release(null);
        // The adapter's static status and the SDK's static ready flag would otherwise carry the
        // previous run's readiness into the next start.
        field(Unity.class, "sStatusCode").set(null, 0);
        field(UnityAds.class, "ready").set(null, false);
        // With the handler nulled and the sThread map cleared, the next database access opens it
        // afresh.
        field(VideoAggregationInfoDB.class, "databaseHandler").set(null, null);
        ((Map<?, ?>) field(VideoAggregationInfoDB.class, "sThread").get(null)).clear();
        File[] files = new File(Config.AD_VIDEO_DATABASE_ROOT_PATH).listFiles();
        // The condition checks dropDatabase, so with false nothing is deleted and a restart reads
        // the stored config; listFiles gives null if the directory is absent.
        for (int i = 0; dropDatabase && files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private void serve(String... blockConfigs) throws Exception {
        // Every reply carries code 0 and the same globalConfig; only the block list varies between
        // tests.
        server.put(Config.GET_API, ("{\"code\":0,\"globalConfig\":{\"supportNetworkType\":1},\"blockConfigs\":["
                + String.join(",", blockConfigs) + "]}").getBytes("UTF-8"));
    }

    /**
     * Platforms are given as "Name:rate"; block("b", 1, 0, "X:1") yields
     * {"blockId":"b","rate":1.0,"showLimit":0,"configs":[{"thirdPartyName":"X",…,"rate":1}]},
     * since the block rate is a double.
     */
    private static String block(String id, double rate, int showLimit, String... platforms) {
        StringBuilder configs = new StringBuilder();
        for (String p : platforms) {
            String[] nameRate = p.split(":");
            configs.append(configs.length() > 0 ? "," : "").append("{\"thirdPartyName\":\"").append(nameRate[0])
                    .append("\",\"thirdPartyAppkey\":\"key\",\"thirdPartyBlockId\":\"placement\",\"rate\":").append(nameRate[1]).append("}");
        }
        return "{\"blockId\":\"" + id + "\",\"rate\":" + rate + ",\"showLimit\":" + showLimit + ",\"configs\":[" + configs + "]}";
    }

    /** As the game joins the SDK. */
    private VideoAdControlSdk start() {
        // getInstance takes the init listener and init the ad listener, called in that order.
        VideoAdControlSdk sdk = VideoAdControlSdk.getInstance(activity, APPKEY, new VideoNordeZoInitListener() {
            public void onInitFinished() { events.add("initFinished"); }
            public void onInitFailed() { events.add("initFailed"); }
        });
        sdk.init(activity, listener);
        return sdk;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Fails once 10 s have passed; between checks the main looper is idled so results posted
        // from background threads get delivered.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle after success flushes callbacks posted alongside the one that met the
        // condition, so await(() -> true) is a plain idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private long closes() {
        return events.stream().filter(e -> e.startsWith("close")).count();
    }

    /** The analytics posts the stand-in received whose body holds that text. */
    private List<String> posts(String part) {
        List<String> bodies = new ArrayList<>();
        // Only posts to POST_API are counted, and a part of "" matches every one of them.
        for (LoopbackServer.Request r : server.requestsTo("/" + Config.POST_API)) {
            if (r.body.contains(part)) {
                bodies.add(r.body);
            }
        }
        return bodies;
    }

    private void online(NetworkInfo info) {
        // Both the application and the activity get the same network state, so whichever context
        // is asked sees it.
        for (Context c : new Context[]{RuntimeEnvironment.getApplication(), activity}) {
            shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        }
    }

    @Test
    public void bothGameBlocksShowARewardedVideoAndCountTheImpression() throws Exception {
        serve(block(blocks[0], 1, 0, "Unity:1"), block(blocks[1], 1, 0, "Unity:1"));
        VideoAdControlSdk sdk = start();
        // Right after start, initFinished is the only event, before any reply has been delivered.
        assertEquals(Arrays.asList("initFinished"), events);
        assertTrue(new File(Config.AD_VIDEO_DATABASE_ROOT_PATH + Config.VIDEO_AGGREGATION_DATABASE).isFile());
        await(() -> events.contains("ready"));
        assertTrue(events.contains("config"));

        // the platforms present, named in the config request
        String platforms = VideoAdControlSdk.getPlatformList();
        // The exact list and order that the config request must carry, URL-encoded, in its query.
        assertEquals("Dianview,Mobgi,Yumi,Yezi,Vungle,Domob,DorraRex,Smaato,Uniplay,Unity,Chartboost,Tapjoy", platforms);
        String query = server.requestsTo("/" + Config.GET_API).get(0).query;
        assertTrue(query, query.contains("appkey=" + APPKEY) && query.contains("platformList=" + URLEncoder.encode(platforms, "UTF-8")));

        for (String block : blocks) {
            await(() -> sdk.getCacheReady(activity, block));
            sdk.show(activity, block);
            await(() -> events.contains("close true " + block + " true"));
            // The stored impression is a string, "1" after the first show of each block.
            assertEquals("1", VideoAggregationInfoDB.queryShowLimit(block).impression);
        }

        // analytics events: start, config, cache start/ready, show, video start, reward, close
        for (String code : new String[]{"15", "5", "6", "7", "16", "1", "3", "2"}) {
            await(() -> !posts("&eventType=" + code + "&").isEmpty());
        }
        // Every post has appkey followed directly by channel, so the filtered count equals the
        // count of all posts.
        assertEquals(posts("").size(), posts("appkey=" + APPKEY + "&channel=").size());
    }

    @Test
    public void showRefusedPastTheLimitAtRateZeroAndForAnEmptyBlock() throws Exception {
        // blocks[0] allows one show, with showLimit 1; blocks[1] has rate 0.
        serve(block(blocks[0], 1, 1, "Unity:1"), block(blocks[1], 0, 0, "Unity:1"));
        VideoAdControlSdk sdk = start();
        await(() -> sdk.getCacheReady(activity, blocks[0]));
        sdk.show(activity, blocks[0]);
        // Also waits for the platform to reload, so the readiness checks below reflect the limit
        // and rate rather than a loading platform.
        await(() -> closes() == 1 && AdPlatformFactory.getInstance().getCacheReady("Unity"));

        assertFalse(sdk.getCacheReady(activity, blocks[0]));
        // blocks[1] reads as ready despite rate 0, yet its show is refused below.
        assertTrue(sdk.getCacheReady(activity, blocks[1]));
        assertFalse(sdk.getCacheReady(activity, ""));
        for (String block : new String[]{blocks[0], blocks[1], ""}) {
            events.clear();
            sdk.show(activity, block);
            await(() -> true);
            assertEquals(block, Arrays.asList("playFailed"), events);
        }
        // The refused shows added no impression to blocks[0].
        assertEquals("1", VideoAggregationInfoDB.queryShowLimit(blocks[0]).impression);
    }

    @Test
    public void syncWaitsForTheNetworkAndAFailedRequestFallsBackToTheStoredConfig() throws Exception {
        serve(block(blocks[0], 1, 0, "Unity:1"), block(blocks[1], 0.35, 3, "Unity:1"));
        NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Offline before start: no config request may go out until the network returns.
        online(null);
        VideoAdControlSdk sdk = start();
        await(() -> true);
        assertTrue(server.requestsTo("/" + Config.GET_API).isEmpty());

        online(network);
        // Restoring the network and sending the connectivity broadcast lets the config request go
        // out.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> events.contains("ready"));
        assertTrue(events.contains("config"));

        // the next start finds the config server failing
        sdk.onDestroy();
        restartProcess(false);
        new File(server.root, Config.GET_API).delete();
        events.clear();
        VideoAdControlSdk again = start();
        await(() -> again.getCacheReady(activity, blocks[0]));
        // Two requests in all: the first start's, and the failed one from this start.
        assertEquals(2, server.requestsTo("/" + Config.GET_API).size());
        assertFalse(events.contains("config"));
        // Rate 0.35 and limit 3 can only come from the stored database, because this start got no
        // config reply.
        assertEquals(0.35, BlockConfigManager.getInstance().getBlockConfigs().get(1).rate, 0);
        assertEquals(3, BlockConfigManager.getInstance().getBlockConfigs().get(1).showLimit);
        again.show(activity, blocks[0]);
        await(() -> events.contains("close true " + blocks[0] + " true"));
    }

    @Test
    public void weightedChoiceAmongReadyPlatformsThenLifecycleForwarded() throws Exception {
        // One block where the rate-0 platform is ready but never chosen, so all three show posts
        // name the other platform.
        serve(block(blocks[0], 1, 0, "Unity:0", "Vungle:1"));
        VideoAdControlSdk sdk = start();
        BooleanSupplier bothReady = () -> AdPlatformFactory.getInstance().getCacheReady("Unity") && AdPlatformFactory.getInstance().getCacheReady("Vungle");
        for (int i = 1; i <= 3; i++) {
            // Each show waits for both platforms to be ready, so the choice is always made between
            // two.
            await(bothReady);
            sdk.show(activity, blocks[0]);
            final int n = i;
            await(() -> closes() == n);
        }
        await(() -> posts("&eventType=16&").size() == 3);
        assertEquals(3, posts("&eventType=16&platformName=Vungle&").size());
        assertEquals("3", VideoAggregationInfoDB.queryShowLimit(blocks[0]).impression);

        // the activity lifecycle passed on to the adapters; onDestroy drops the receiver
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(change));
        VideoAdControlSdk.onStart();
        VideoAdControlSdk.onResume();
        VideoAdControlSdk.onPause();
        VideoAdControlSdk.onStop();
        // Both platforms are ready again before onDestroy removes the connectivity receiver.
        await(bothReady);
        sdk.onDestroy();
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(change));
        events.clear();
        // Playing an ad straight through the SDK after onDestroy must add no event.
        VunglePub.getInstance().playAd();
        await(() -> true);
        assertEquals("Vungle's listener is removed", Collections.emptyList(), events);
    }

    @Test
    public void adaptersSetUpAgainWhenTheGameStartsAgainInTheSameProcess() throws Exception {
        // The DorraRex adapter loads from these two files; tearDown nulls the paths again.
        Dorrarex.videoPath = new File(activity.getFilesDir(), "ad.mp4").getPath();
        Dorrarex.endCardPath = new File(activity.getFilesDir(), "card.html").getPath();
        Files.write(new File(Dorrarex.videoPath).toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        Files.write(new File(Dorrarex.endCardPath).toPath(), "<p>card</p>".getBytes("UTF-8"));
        for (String name : new String[]{"Vungle", "Domob", "Yezi", "DorraRex"}) {
            // Each platform starts with an empty database, so its impressions count from 1.
            restartProcess(true);
            serve(block(blocks[0], 1, 0, name + ":1"));
            // the game's activity destroyed (back, Yes) and started again
            for (int run = 1; run <= 2; run++) {
                events.clear();
                // A new activity per run, and the SDK started again in it, as when the game is
                // closed and reopened.
                activity = Robolectric.buildActivity(Activity.class).setup().get();
                VideoAdControlSdk sdk = start();
                await(() -> sdk.getCacheReady(activity, blocks[0]));
                sdk.show(activity, blocks[0]);
                if (name.equals("DorraRex")) {
                    // This platform opens its own ad screen, which has to be played and closed by
                    // hand before the close event arrives.
                    DorraRexSDKTest.watchTheAdScreen(activity);
                }
                await(() -> events.contains("close true " + blocks[0] + " true"));
                // The database survives onDestroy within the process, so the impression equals the
                // run number: "1", then "2".
                assertEquals(name, String.valueOf(run), VideoAggregationInfoDB.queryShowLimit(blocks[0]).impression);
                sdk.onDestroy();
            }
        }
    }
}
