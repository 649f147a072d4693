/*
 * Each test builds one BasePlatform adapter after setUp has reset the SDK classes' static state by
 * reflection. step then compares the listener events and the status code against an expected
 * string. Most tests go through firstAdThenOffline: one preload online, then the network is
 * removed and the ad is shown, so any load begun after the show runs offline. Later steps show or
 * preload again to see how each adapter reports a missing ad or a failed load.
 */
package com.nordezo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.nordezo.listener.VideoEventListener;
import com.nordezo.videoAdControlDemo.Config;
import com.pad.android_independent_video_sdk.IndependentVideoManager;
import com.tapjoy.TJPlacement;
import com.veltatra.client.ads.ADSDK;
import com.vungle.publisher.VunglePub;
import com.yumi.android.sdk.ads.publish.YumiMedia;
import com.zalbevo.video.DianViewVideo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.LoopbackServer;

/**
 * Each adapter through preload/show against its SDK stand-in. A step's result reads
 * "listener events => status code"; events carry the block id on start and close, and the
 * reward flag on close. The network goes down after the first load, so a stand-in that loads the
 * next ad by itself reports that load failing.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformAdaptersTest {

    /**
     * A CopyOnWriteArrayList lets step join the list while callbacks may still be adding to it
     * from other threads, without a ConcurrentModificationException.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final VideoEventListener listener = new VideoEventListener() {
        public void onVideoStarted(Activity a, String id) { events.add("start:" + id); }
        public void onVideoReward(Activity a, String id) { events.add("reward"); }
        public void onVideoReady(Activity a, String id) { events.add("ready"); }
        public void onVideoPreloadAgain(Activity a, String id) { events.add("again"); }
        // finishedIn keeps the activity passed with the finish callback, for the check in
        // smaatoFinishesInTheLatestPreloadsActivity.
        public void onVideoFinished(Activity a, String id, boolean reward) { events.add("finish:" + id + ":" + reward); finishedIn = a; }
        public void onVideoFailed(Activity a, String id) { events.add("failed"); }
        public void onVideoClick(Activity a, String id) { events.add("click"); }
        public void onPlayFailed(Activity a, String id) { events.add("playFailed"); }
    };
    private Activity finishedIn;
    private LoopbackServer server;
    private Activity activity;
    private BasePlatform p;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer(Files.createTempDirectory("stat").toFile());
        Config.POST_HOST = server.url();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Stand-in state is static and outlives a test: start each from a fresh SDK.
        ((Set<?>) field(Chartboost.class, "cached").get(null)).clear();
        field(IndependentVideoManager.class, "instance").set(null, null);
        field(VunglePub.class, "instance").set(null, null);
        // This SDK is reset through its own release call rather than by nulling a field.
        ADSDK.getInstance().release(null);
        field(DianViewVideo.class, "reply").set(null, null);
        field(YumiMedia.class, "closedEarly").set(null, false);
        field(TJPlacement.class, "closedEarly").set(null, false);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void chartboost() throws Exception {
        firstAdThenOffline(new ChartboostSDK(), "ready => 2", "start:our finish:our:true => 3");
        // With no network, the second show reports playFailed and the next preload fails; the
        // status stays 4.
        step(p, "playFailed => 4", () -> p.show(activity, "2002", "our"));
        step(p, "failed => 4", this::preload);
    }

    @Test
    public void dianview() throws Exception {
        // Readiness is polled, not reported; the engine buffers the next video by itself.
        firstAdThenOffline(new DianView(), "=> 2", "start:our finish:our:true => 2");
        // A new adapter over the same SDK state shows nothing and stays at status 0 until a
        // preload, which then fails offline.
        p = new DianView();
        step(p, "=> 0", () -> p.show(activity, "2002", "our"));
        step(p, "failed => 4", this::preload);
    }

    @Test
    public void dianviewInitsAgainAfterAnEmptyReply() throws Exception {
        p = new DianView();
        // An empty reply makes the first preload end at status 4. Setting it back to null lets a
        // second preload on the same adapter initialize again and reach 2.
        field(DianViewVideo.class, "reply").set(null, "");
        step(p, "=> 4", this::preload);
        field(DianViewVideo.class, "reply").set(null, null);
        step(p, "=> 2", this::preload);
    }

    @Test
    public void domob() throws Exception {
        // Ready comes with the finished load; the availability state is reported when asked.
        firstAdThenOffline(new Domob(), "ready => 2", "start:our finish:our:true failed => 4");
        // After the failed background load the status stays 4, and a show adds no event.
        step(p, "=> 4", () -> p.show(activity, "2002", "our"));
    }

    @Test
    public void smaato() throws Exception {
        firstAdThenOffline(new Smaato(), "ready => 2", "start:our finish:our:true => 3");
        step(p, "=> 3", () -> p.show(activity, "2002", "our"));
        step(p, "failed => 4", this::preload);
    }

    @Test
    public void smaatoFinishesInTheLatestPreloadsActivity() throws Exception {
        p = new Smaato();
        step(p, "ready => 2", this::preload);
        // Replacing the activity field means the second preload and the show both use the new
        // activity, and finishedIn must be that one, not the first.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        step(p, "ready => 2", this::preload);
        step(p, "start:our finish:our:true => 3", () -> p.show(activity, "2002", "our"));
        assertSame(activity, finishedIn);
    }

    @Test
    public void tapjoy() throws Exception {
        // The placement is built on connect, before any show has given a block id.
        firstAdThenOffline(new TapjoySDK(), "ready => 2", "start:our finish:our:true => 3");
        step(p, "playFailed => 4", () -> p.show(activity, "2002", "our"));
        step(p, "failed => 4", this::preload);
    }

    @Test
    public void tapjoyClosedEarlyGivesNoReward() throws Exception {
        // With closedEarly set, the close carries reward false and no reward event is logged.
        field(TJPlacement.class, "closedEarly").set(null, true);
        firstAdThenOffline(new TapjoySDK(), "ready => 2", "start:our finish:our:false => 3");
    }

    @Test
    public void uniplay() throws Exception {
        firstAdThenOffline(new Uniplay(), "ready => 2", "start:our finish:our:true => 3");
        step(p, "=> 3", () -> p.show(activity, "2002", "our"));
        step(p, "failed => 4", this::preload);
    }

    @Test
    public void unity() throws Exception {
        firstAdThenOffline(new Unity(), "ready => 2", "start:our finish:our:true => 3");
        step(p, "=> 3", () -> p.show(activity, "2002", "our"));
        step(p, "failed => 4", this::preload);
    }

    @Test
    public void vungle() throws Exception {
        // The failed follow-up load is reported in the same step as the close, so the status is
        // already 4 and the next show gets playFailed.
        firstAdThenOffline(new Vungle(), "ready => 2", "start:our finish:our:true failed => 4");
        step(p, "playFailed => 4", () -> p.show(activity, "2002", "our"));
    }

    @Test
    public void yumi() throws Exception {
        // Readiness is polled; offline the next video never loads and the status stays loading.
        firstAdThenOffline(new Yumi(), "=> 2", "start:our reward finish:our:true => 1");
        step(p, "=> 1", () -> p.show(activity, "2002", "our"));
    }

    @Test
    public void yumiClosedEarlyGivesNoReward() throws Exception {
        field(YumiMedia.class, "closedEarly").set(null, true);
        firstAdThenOffline(new Yumi(), "=> 2", "start:our finish:our:false => 1");
    }

    @Test
    public void adcolonyWithoutItsSdkStaysIdle() throws Exception {
        p = new Adcolony();
        // Neither preload nor show moves the status off 0 or reports any event.
        step(p, "=> 0", this::preload);
        step(p, "=> 0", () -> p.show(activity, "2002", "our"));
    }

    @Test
    public void mobgiRefusesAnEmptyBlockId() throws Exception {
        p = new HouseAdVideo();
        // The block id in the third argument is empty, and the preload fails with status 4.
        step(p, "failed => 4", () -> p.preload(activity, "1001", "", "sig", listener));
        offline();
        step(p, "=> 4", () -> p.show(activity, "2002", "our"));
    }

    /**
     * Sets p, preloads online and waits for loaded, then cuts the network before showing, so shown
     * must also cover whatever the adapter reports after the ad when it loads the next one
     * offline.
     */
    private void firstAdThenOffline(BasePlatform platform, String loaded, String shown) throws Exception {
        p = platform;
        step(p, loaded, this::preload);
        offline();
        step(p, shown, () -> p.show(activity, "2002", "our"));
    }

    /**
     * App id 1001 and block id 2002; shows pass "our" as the id that start and finish events echo,
     * as in "start:our".
     */
    private void preload() {
        p.preload(activity, "1001", "2002", "sig", listener);
    }

    private void offline() {
        // A null active network on the activity's ConnectivityManager is how these tests take the
        // device offline.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Runs call, then idles the main looper (background work included) until expected or 10 s. */
    private void step(BasePlatform platform, String expected, Runnable call) throws Exception {
        // Clearing first makes expected cover only what this call causes.
        events.clear();
        call.run();
        String got = null;
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            // With no events the joined string is empty, so " => 2" trims to "=> 2", the form the
            // tests write.
            got = (String.join(" ", events) + " => " + platform.getStatusCode()).trim();
            // The loop polls because adapters finish on background threads; it stops at the first
            // match, or at 10 s.
            if (got.equals(expected)) break;
        }
        // On timeout the last observed string is compared, so the failure shows the state the
        // adapter actually reached.
        assertEquals(expected, got);
    }

    /**
     * Looks up a declared, possibly private, field and makes it accessible so setUp can reset
     * static SDK state.
     */
    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
