/*
 * Robolectric tests that drive the ad SDK's entry points and record every callback they trigger.
 * Before each test a loopback server is started on a fresh temporary directory, its URL goes into
 * Config.POST_HOST, an activity is built and release is called on ADSDK.getInstance(). All
 * recorder proxies append to one events list in call order. Each test drains the main looper with
 * idle() and then compares that list with an exact expected sequence.
 */
package com.veltatra.client.ads;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.nordezo.listener.VideoEventListener;
import com.nordezo.platform.Yezi;
import com.nordezo.videoAdControlDemo.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class ADSDKTest {

    /**
     * Every recorder proxy in a test appends here; JUnit 4 makes a new test object for each test
     * method, so the list starts empty each time.
     */
    private final List<String> events = new ArrayList<>();
    private LoopbackServer server;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer(Files.createTempDirectory("stats").toFile());
        // This is a static field, so it is set again to the current server's URL before every
        // test, and tearDown stops that server.
        Config.POST_HOST = server.url();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ADSDK.getInstance().release(activity);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Records each call by name with its Boolean and Integer arguments. */
    private <T> T recorder(Class<T> type) {
        // For a method with no arguments the proxy receives null, hence the empty array. Only
        // Boolean and Integer arguments are kept: onVideoFinished(true) is recorded as
        // "onVideoFinished true", and a String argument leaves no trace. A boolean method must get
        // false back, because returning null for a primitive return type throws a
        // NullPointerException.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, args) -> {
            String call = m.getName();
            for (Object a : args == null ? new Object[0] : args) {
                if (a instanceof Boolean || a instanceof Integer) call += " " + a;
            }
            events.add(call);
            return m.getReturnType() == boolean.class ? false : null;
        }));
    }

    private static void idle() {
        // Posted callbacks run only when this is called, so after preload the events list stays
        // empty until idle().
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void yeziPreloadsAndShowsThroughThePlugIn() {
        Yezi yezi = new Yezi();
        yezi.preload(activity, "app1", "slot1", "", recorder(VideoEventListener.class));
        idle();
        assertEquals(asList("onVideoReady"), events);
        yezi.show(activity, "slot1", "our1");
        idle();
        // The next ad is cached by the plug-in itself after the show.
        assertEquals(asList("onVideoReady", "onVideoStarted", "onVideoReward", "onVideoFinished true", "onVideoReady"), events);
        assertEquals(2, yezi.getStatusCode());
    }

    @Test
    public void initRefusesBadArgumentsAndLaterCallsDoNothing() {
        AdEventListener listener = recorder(AdEventListener.class);
        ADSDK sdk = ADSDK.getInstance();
        // Each of the four init calls lacks one required value: an empty app id, an empty slot id,
        // a null listener or a null activity. The test expects no callback from any of them, or
        // from the lifecycle calls that follow.
        sdk.init(activity, "", "slot1", listener);
        sdk.init(activity, "app1", "", listener);
        sdk.init(activity, "app1", "slot1", null);
        sdk.init(null, "app1", "slot1", listener);
        idle();
        sdk.onResume(activity);
        sdk.showAdVideo(activity);
        sdk.onPause(activity);
        sdk.release(activity);
        idle();
        assertTrue(events.isEmpty());
    }

    @Test
    public void bridgesCarryCallsBothWays() throws Exception {
        AYFactory factory = new AYFactoryMapProxy((Map) InternalValues.FACTORY_PROXY.newInstance());
        factory.initSdk(activity, new AYAdParams.InitParamsBuilder()
                .buildInitParams(activity, new AYAdParams(recorder(AdEventListener.class), "app1", "slot1")));
        idle();
        ActivityBridge bridge = factory.getActivityBridge(activity);
        bridge.onCreate(null, recorder(ActivityBridge.class));
        factory.showAdVideo(activity);
        bridge.onBackPressed(); // closes the playing ad early: no completion
        idle();
        bridge.onBackPressed(); // nothing playing: back to the activity's own
        assertEquals(asList("onAdExist true", "onVideoCached true", "onCreate", "onVideoStart", "onVideoClose 0",
                "onLandingPageClose false", "onVideoCached true", "onBackPressed"), events);
        assertEquals(Service.START_NOT_STICKY, factory.getServiceBridge(null).onStartCommand(new Intent(), 0, 1));

        // a plug-in built on these classes gets the super bridge handed on as an ActivityBridge
        events.clear();
        // The one-element array lets the handler lambda keep the second argument of the call that
        // reaches it, because a lambda can only write into the contents of an effectively final
        // local.
        ActivityBridge[] superBridge = new ActivityBridge[1];
        new AdActivityBridgeMapProxy(new AdActivityBridgeMap((ActivityBridge) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ActivityBridge.class}, (p, m, a) -> superBridge[0] = (ActivityBridge) a[1])))
                .onCreate(null, recorder(ActivityBridge.class));
        // This must reach the recorder given to onCreate, and its onBackPressed is the only entry
        // expected.
        superBridge[0].onBackPressed();
        assertEquals(asList("onBackPressed"), events);
    }
}
