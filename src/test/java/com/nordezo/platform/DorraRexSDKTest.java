/*
 * Drives the DorraRexSDK adapter end to end. A preload reaches the ready status and a show opens
 * InterstitialFADActivity, which watchTheAdScreen plays through and closes. Without the video and
 * end-card files the preload fails and no screen opens. Before each test the static Dorrarex
 * engine is reset and analytics posts go to a fresh LoopbackServer. watchTheAdScreen is public
 * static so that other test classes can drive the same ad screen.
 */
package com.nordezo.platform;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.dorrarex.SDK.Dorrarex;
import com.dorrarex.SDK.InterstitialFADActivity;
import com.nordezo.listener.VideoEventListener;
import com.nordezo.videoAdControlDemo.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class DorraRexSDKTest {

    private final List<String> events = new ArrayList<>();
    /**
     * A dynamic proxy logs every listener call by method name, adding the third argument when
     * there is one, so onVideoFinished(activity, id, true) is logged as "onVideoFinished true".
     */
    private final VideoEventListener listener = (VideoEventListener) Proxy.newProxyInstance(
            VideoEventListener.class.getClassLoader(), new Class<?>[]{VideoEventListener.class},
            (p, m, a) -> events.add(m.getName() + (a.length > 2 ? " " + a[2] : "")));
    private LoopbackServer server;
    private Activity activity;
    private final DorraRexSDK sdk = new DorraRexSDK();

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer(Files.createTempDirectory("stats").toFile());
        Config.POST_HOST = server.url();
        // Nulls the static engine instance by reflection so each test builds it afresh instead of
        // reusing one left by an earlier test.
        Field engine = Dorrarex.class.getDeclaredField("instance");
        engine.setAccessible(true);
        engine.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the paths are set here; the files exist only in tests that write them, which is how
        // the second test finds them missing.
        File video = new File(activity.getFilesDir(), "ad.mp4"), card = new File(activity.getFilesDir(), "card.html");
        Dorrarex.videoPath = video.getPath();
        Dorrarex.endCardPath = card.getPath();
    }

    @After
    public void tearDown() {
        // The paths are static, and nulling them keeps later test classes from loading this test's
        // files.
        Dorrarex.videoPath = Dorrarex.endCardPath = null;
        server.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void preloadAndShowThroughTheEngine() throws Exception {
        Files.write(new File(Dorrarex.videoPath).toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        Files.write(new File(Dorrarex.endCardPath).toPath(), "<p>card</p>".getBytes("UTF-8"));
        sdk.preload(activity, "app1", "block1", "", listener);
        // Preload results are posted to the main looper and only arrive once it is idled, so the
        // status is read afterwards.
        idle();
        assertEquals(Config.STATUS_CODE_READY, sdk.getStatusCode());
        sdk.show(activity, "block1", "our1");
        watchTheAdScreen(activity);
        assertEquals(asList("onVideoReady", "onVideoStarted", "onVideoReward", "onVideoFinished true"), events);
    }

    /** Opens the screen that the engine started from that activity, plays the video through and closes the end card. */
    public static void watchTheAdScreen(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        InterstitialFADActivity ad = Robolectric.buildActivity(InterstitialFADActivity.class, started).setup().get();
        idle();
        Fragment player = ad.getFragmentManager().findFragmentById(android.R.id.content);
        // The VideoView is taken to be the first child of the player fragment's root view.
        ShadowVideoView video = shadowOf((VideoView) ((ViewGroup) player.getView()).getChildAt(0));
        // The shadowed VideoView plays nothing by itself, so prepared and then completion are
        // fired by hand to take playback to its end.
        video.getOnPreparedListener().onPrepared(null);
        video.getOnCompletionListener().onCompletion(null);
        idle();
        // The end card's close button.
        ((ViewGroup) ad.getFragmentManager().findFragmentByTag("ad").getView()).getChildAt(1).performClick();
        idle();
    }

    @Test
    public void withoutTheAdFilesNothingLoadsOrShows() {
        sdk.preload(activity, "app1", "block1", "", listener);
        idle();
        // Show is called after the failed preload to confirm that it starts no activity and adds
        // no further event.
        sdk.show(activity, "block1", "our1");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(asList("onVideoFailed"), events);
        assertEquals(Config.STATUS_CODE_FAILED, sdk.getStatusCode());
    }
}
