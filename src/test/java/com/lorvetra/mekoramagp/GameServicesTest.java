/*
 * Covers the game's outside services: lifecycle calls reaching the engine, store prices and
 * purchases through Idsky, and restoring purchases over a bound billing service. It also covers
 * rewarded video through the ad SDK against the host's LoopbackServer, and the workshop switch
 * fetched over HTTPS. reset clears the recorded engine calls and resets static state in Idsky, the
 * game's billing service field, both ad singletons and Unity's status code. stop skips host.stop
 * when a test has already stopped the game itself. Helpers fake the network state and the store's
 * answer to the game's bind intent.
 */
package com.lorvetra.mekoramagp;

import static com.lorvetra.mekoramagp.GameInputTest.idle;
import static com.lorvetra.mekoramagp.GameInputTest.log;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.*;
import android.os.SystemClock;

import com.android.vending.billing.BillingServiceStandIn;
import com.idsky.android.Idsky;
import com.nordezo.platform.Unity;
import com.nordezo.videoAdControlDemo.AdPlatformFactory;
import com.nordezo.videoAdControlDemo.BlockConfigManager;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.*;

import javax.net.ssl.*;

import standin.LoopbackServer;

/** Lifecycle, prices, purchase and restore, rewarded video, workshop switch. */
@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {

    private final GameHost host = new GameHost();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by a test that stops the host itself, so teardown doesn't stop it a second time.
     */
    private boolean stopped;

    @Before
    public void reset() throws Exception {
        ShadowMekorama.calls.clear();
        Idsky.reset();
        // These fields are static, so nulling them keeps one test's service, ad singletons and
        // status from carrying into the next.
        field(Mekorama.class, "mService").set(null, null);
        field(AdPlatformFactory.class, "sInstance").set(null, null);
        field(BlockConfigManager.class, "sInstance").set(null, null);
        field(Unity.class, "sStatusCode").set(null, 0);
    }

    @After
    public void stop() {
        if (!stopped) {
            host.stop();
        }
        Idsky.reset();
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static String sku(int i) throws Exception {
        // Reads Mekorama's private static skus array; tests pass the index, which is also the
        // number iap_price, iap_purchased and iap_restored report.
        return ((String[]) field(Mekorama.class, "skus").get(null))[i];
    }

    private void online(boolean up) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // A null active network stands for offline; online gives a connected Wi-Fi network.
        shadowOf(cm).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private long connectivityReceivers() {
        // Counts registered receivers for connectivity changes, used to check the game registers
        // one and removes it on destroy.
        return shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)).count();
    }

    /** The store app, answering the game's bind intent. */
    private BillingServiceStandIn store() {
        BillingServiceStandIn store = new BillingServiceStandIn();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), store);
        return store;
    }

    @Test
    public void lifecycleReachesEngineBillingAndAds() throws Exception {
        online(false);
        Mekorama game = host.start(true);
        host.runGlThread(800, 480, 1);
        store();
        game.iap_init();
        idle();
        assertEquals(1, connectivityReceivers());
        ShadowMekorama.calls.clear();
        host.controller.pause();
        host.controller.resume();
        assertEquals("[on_pause] [on_resume]", log("on_pause", "on_resume", "on_destroy"));
        stopped = true;
        host.stop();
        // The log was not cleared, so the earlier pause and resume stay; stop adds a pause, and
        // destroy unbinds the billing service and removes the receiver.
        assertEquals("[on_pause] [on_resume] [on_pause] [on_destroy]", log("on_pause", "on_resume", "on_destroy"));
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(0, connectivityReceivers());
    }

    @Test
    public void pricesFallBackThenComeFromStoreAndPurchasesNeedPayment() throws Exception {
        Mekorama game = host.start(true);
        // no product details: fixed prices, the lookup and two retries
        List<Object[]> prices = ShadowMekorama.callsOf("iap_price");
        assertEquals(18, prices.size());
        for (int i = 0; i < 18; i++) {
            // i % 6 checks that each of the three rounds reports products 0 to 5 in order.
            assertEquals(i % 6, prices.get(i)[0]);
        }
        assertEquals("1.0 USD", prices.get(0)[1]);
        assertEquals("36.0 USD", prices.get(17)[1]);
        // Only the two products given details are reported when the price check runs again.
        Idsky.putProduct(sku(0), "$0.99", "USD", 990000);
        Idsky.putProduct(sku(1), "$1.99", "USD", 1990000);
        ShadowMekorama.calls.clear();
        game.iap_check_price();
        idle();
        assertEquals("[iap_price, 0, 0.99 USD] [iap_price, 1, 1.99 USD]", log("iap_price"));

        game.iap_purchase(2);
        idle();
        // Without a paying store, a purchase reports only iap_cancelled.
        assertEquals("[iap_cancelled]", log("iap_purchased", "iap_cancelled"));
    }

    /** The store answering paid: lies among the tests alone. */
    @Implements(Idsky.class)
    public static class PaidStore {
        @Implementation
        protected static void purchaseProduct(Activity activity, String identifier, int payId, float price, Idsky.PurchaseCallback callback) {
            callback.onPurchaseSucceeded(identifier);
        }
    }

    @Test
    @Config(shadows = PaidStore.class)
    public void paidPurchaseReportsTheLevel() throws Exception {
        Mekorama game = host.start(true);
        ShadowMekorama.calls.clear();
        game.iap_purchase(2);
        idle();
        // Even a paid purchase is followed by iap_cancelled after iap_purchased 2.
        assertEquals("[iap_purchased, 2] [iap_cancelled]", log("iap_purchased", "iap_cancelled"));
    }

    @Test
    public void restoreReportsOwnedSkusOnceBound() throws Exception {
        Mekorama game = host.start(true);
        game.iap_restore();
        idle();
        // Before iap_init has bound the store, restore shows this toast and reports cancelled.
        assertEquals("Failed to find Google Play services\n(That's what I use for in-app purchases)", ShadowToast.getTextOfLatestToast());
        assertEquals("[iap_cancelled]", log("iap_restored", "iap_restore_finished", "iap_cancelled"));

        store().addOwnedSku(sku(3));
        game.iap_init();
        idle();
        ShadowMekorama.calls.clear();
        game.iap_restore();
        // No idle is needed: once bound, restore reports owned index 3 and its finish before
        // returning.
        assertEquals("[iap_restored, 3] [iap_restore_finished]", log("iap_restored", "iap_restore_finished", "iap_cancelled"));
    }

    @Test
    public void rewardedVideoThroughTheAdSdk() throws Exception {
        online(false);
        Mekorama game = host.start(true);
        game.checkVideoPlayable();
        // Started offline, so no video is playable yet.
        assertEquals("[set_videoPlayable, 0]", log("set_videoPlayable"));

        String block = ((String[]) field(Mekorama.class, "adBlockIds").get(null))[0];
        // Ad config for the game's first block id, with Unity as the only third party at rate 1.0.
        host.server.put("VideoAds/getPicAdList", ("{\"code\":0,\"globalConfig\":{\"supportNetworkType\":1,\"lifeCycle\":1800000},"
                + "\"blockConfigs\":[{\"blockId\":\"" + block + "\",\"blockIdName\":\"r\",\"rate\":1.0,\"showLimit\":10,\"configs\":"
                + "[{\"thirdPartyName\":\"Unity\",\"thirdPartyAppkey\":\"k\",\"thirdPartyBlockId\":\"p\",\"thirdPartyAppsecret\":\"\",\"rate\":1.0}]}]}").getBytes());
        online(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The config arrives off the main thread, so the test polls for up to 10 seconds, idling
        // and asking again every 50 ms until playable is 1.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            idle();
            ShadowMekorama.calls.clear();
            game.checkVideoPlayable();
            if (log("set_videoPlayable").equals("[set_videoPlayable, 1]")) {
                break;
            }
        }
        assertEquals("[set_videoPlayable, 1]", log("set_videoPlayable"));
        game.startShowAd(0);
        idle();
        assertEquals("[on_ad_success, 1]", log("on_ad_success"));
    }

    @Test
    public void workshopSwitchOnlyForAPastTime() throws Exception {
        Mekorama game = host.start(true);
        SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        // the switch host resolves to 127.0.0.1 through the hosts file the test run names
        LoopbackServer switchServer = new LoopbackServer(Files.createTempDirectory("switch").toFile(), 443, true);
        try {
            HttpsURLConnection.setDefaultSSLSocketFactory(switchServer.sslContext().getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier((name, session) -> name.equals("switch.example"));
            // AsyncTasks run inline, so each shequOption finishes before the next answer is set.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // the device clock (the game's System.currentTimeMillis) starts at 1970 here: set it to today
            long now = Instant.now().toEpochMilli();
            SystemClock.setCurrentTimeMillis(now);
            switchServer.put("querySwitch", "{\"code\":0,\"data\":{}}".getBytes());
            // The three answers below set no switch: code with empty data, a date one day ahead,
            // and JSON cut off before its closing brace.
            game.shequOption();
            switchServer.put("querySwitch", ("{\"event_ext\":\"" + format.format(new Date(now + 86400000L)) + "\"}").getBytes());
            game.shequOption();
            switchServer.put("querySwitch", ("{\"event_ext\":\"" + format.format(new Date(now - 86400000L))).getBytes());
            game.shequOption();
            // None of the three answers may log a shequOption Exception.
            assertTrue(ShadowLog.getLogsForTag("mekorama").stream().noneMatch(l -> l.msg.startsWith("shequOption Exception")));
            assertEquals(3, switchServer.requestsTo("/querySwitch").size());
            assertEquals("", log("set_shequOption"));
            // A well-formed date one day in the past is what sets the switch.
            switchServer.put("querySwitch", ("{\"event_ext\":\"" + format.format(new Date(now - 86400000L)) + "\"}").getBytes());
            game.shequOption();
            assertEquals("[set_shequOption, 1]", log("set_shequOption"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(factory);
            HttpsURLConnection.setDefaultHostnameVerifier(verifier);
            switchServer.stop();
        }
    }
}
