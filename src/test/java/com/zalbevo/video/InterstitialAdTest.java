/*
 * Robolectric tests of InterstitialAd's load, readiness and show steps against a loopback server.
 * Before each test the server's URL replaces the static TaskExecutor.HOST. Every ad gets one
 * listener, which appends failure reasons word for word, and "present" on show. Replies are set
 * per path with server.put, and the tests check the events as well as the requests the server
 * logged.
 */
package com.zalbevo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    /**
     * This is the exact reason the listener gets from loadAd and also from showAd when the ad was
     * built with an empty app id.
     */
    private static final String INIT_ERROR = "InterstitialAd init error,See More logs while new InterstitialAd";
    private final List<String> events = new ArrayList<String>();
    private final InterstitialAdListener listener = new InterstitialAdListener() {
        public void onAdFailed(String reason) { events.add(reason); }
        public void onAdPresent() { events.add("present"); }
    };
    private Application app;
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        server = new LoopbackServer(Files.createTempDirectory("dianview").toFile());
        TaskExecutor.HOST = server.url();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private InterstitialAd newAd(String appId, String placementId) {
        InterstitialAd ad = new InterstitialAd(app, appId, placementId);
        ad.setAdListener(listener);
        return ad;
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // The condition is checked first, so one that is already true returns at once without
        // running the looper. Otherwise the loop fails after 10,000 ms, runs the main looper's due
        // tasks, sleeps 20 ms and checks again.
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void loadAdDownloadsTheVideoAndShowAdPresentsIt() throws Exception {
        server.put("interstitial/list", ("{\"code\":1,\"interval\":60,\"items\":"
                + "[{\"landscapeUrl\":\"v/a.mp4\",\"portraitUrl\":\"v/a.mp4\"}]}").getBytes("UTF-8"));
        server.put("v/a.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        InterstitialAd ad = newAd("app1", "pl1");
        ad.loadAd();
        // Once the reply is handled, the list is stored under "<placementId>_interstitial_list",
        // which here is "pl1_interstitial_list".
        waitFor(() -> !PrefsStore.getString(app, "pl1_interstitial_list").isEmpty());
        assertEquals("appId=app1&placementId=pl1", server.requestsTo("/interstitial/list").get(0).query);
        // Nothing downloaded yet, and the 60 s interval has not passed: not ready, no new request.
        assertFalse(ad.isAdReady());
        assertEquals(1, server.requestsTo("/interstitial/list").size());

        // The device runs the service that the ad asked for.
        Intent started;
        // Robolectric records started services without running them. Each recorded start must name
        // DianViewService, and the loop empties that queue before the service is run by hand
        // below.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            assertEquals(DianViewService.class.getName(), started.getComponent().getClassName());
        }
        Robolectric.buildService(DianViewService.class).create().startCommand(0, 1);
        // Files go under filesDir/dianview plus the item's URL path, and isAdReady turns true once
        // this file exists.
        File video = new File(app.getFilesDir(), "dianview/v/a.mp4");
        waitFor(video::isFile);
        assertTrue(ad.isAdReady());

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ad.showAd(activity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of("present"), events);
    }

    @Test
    public void refusals() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With an empty app id, loadAd and showAd each report INIT_ERROR.
        InterstitialAd bad = newAd("", "pl1");
        bad.loadAd();
        bad.showAd(activity);
        assertFalse(bad.isAdReady());
        assertEquals(List.of(INIT_ERROR, INIT_ERROR), events);

        events.clear();
        server.put("interstitial/list", "{\"code\":1,\"trackId\":\"t9\",\"items\":[]}".getBytes("UTF-8"));
        InterstitialAd ad = newAd("app1", "pl2");
        // The first "No Ads" comes from showAd before any load. The second loadAd, made right
        // after the first, is refused as too frequent without a request. The list reply with no
        // items then gives the last "No Ads".
        ad.showAd(activity);
        ad.loadAd();
        ad.loadAd();
        waitFor(() -> events.size() == 3);
        assertEquals(List.of("No Ads", "Request too frequently", "No Ads"), events);
        assertEquals(1, server.requestsTo("/interstitial/list").size());

        // With the track id stored, a new ad requests its ads directly; the server's refusal is reported.
        events.clear();
        server.put("interstitial/ad", "{\"code\":0,\"message\":\"No fill\"}".getBytes("UTF-8"));
        // A new ad for the same placement sends the trackId t9 kept from the list reply to
        // /interstitial/ad. The message in that reply reaches the listener as the reason.
        newAd("app1", "pl2").loadAd();
        waitFor(() -> !events.isEmpty());
        assertEquals(List.of("No fill"), events);
        assertEquals("appId=app1&placementId=pl2&trackId=t9", server.requestsTo("/interstitial/ad").get(0).query);
    }
}
