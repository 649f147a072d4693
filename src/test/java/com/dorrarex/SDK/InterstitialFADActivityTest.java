/*
 * Drives the interstitial ad activity under Robolectric, using a small video file and an HTML end
 * card written into the app's files folder, and records every ad event the shared Dorrarex
 * listener receives. setUp starts the activity with path, end card, portrait and orientation-type
 * extras. Each test then works the fragment currently in android.R.id.content, through view
 * callbacks, the page's JavaScript bridge and buttons found by their text. It finishes by
 * comparing the collected event list in order. The main looper is idled after each step so that
 * posted work runs before the next check, and tearDown clears the shared listener.
 */
package com.dorrarex.SDK;

import static com.dorrarex.SDK.AdEventType.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialFADActivityTest {

    /**
     * Filled in arrival order by the listener set in setUp; each test compares it with an exact
     * sequence, so an extra or reordered event fails.
     */
    private final List<AdEventType> events = new ArrayList<>();
    private File video, endCard;
    private InterstitialFADActivity activity;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        video = new File(app.getFilesDir(), "ad.mp4");
        // The file only has to exist at the path, because the tests fire the player's prepared and
        // completion listeners themselves.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        endCard = new File(app.getFilesDir(), "card.html");
        // The link calls dorrarex.download(), the same name the first test uses to fetch the
        // page's ADFragment.PageBridge from the WebView shadow.
        Files.write(endCard.toPath(), "<a onclick='dorrarex.download()'>Get</a>".getBytes("UTF-8"));
        Dorrarex.sharedInstance().setListener(new Dorrarex.Listener() {
            public void onAdLoaded() {}
            public void onAdFailed(String reason) {}
            public void onAdEvent(AdEventType type, float value) { events.add(type); }
        });
        // With these extras the first test expects sensor portrait while the video plays and
        // sensor landscape once the end card shows.
        Intent intent = new Intent(app, InterstitialFADActivity.class).putExtra("path", video.getPath())
                .putExtra("endcard", endCard.getPath()).putExtra("isPortrait", true).putExtra("iecOrientionType", 1);
        // setup() runs create, start, resume and visible; the idle that follows runs posted work
        // so the player fragment is in place before any test looks.
        activity = Robolectric.buildActivity(InterstitialFADActivity.class, intent).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        // The listener lives on a shared singleton, so leaving it set would let later tests keep
        // adding to this instance's list.
        Dorrarex.sharedInstance().setListener(null);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The activity places both the player and the end card in the content view, so this returns
     * whichever is showing now.
     */
    private Fragment shown() {
        return activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * Only direct children of the fragment's root are searched, and the whole text must match; a
     * nested or relabelled button ends the test with this error.
     */
    private static View button(Fragment fragment, String text) {
        ViewGroup root = (ViewGroup) fragment.getView();
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) return v;
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    public void videoThenEndCardWithShareAndDownload() {
        Fragment player = shown();
        assertTrue(player instanceof VideoFragment);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        // The VideoView is taken as the root's first child, so the test depends on that layout
        // order.
        ShadowVideoView videoView = shadowOf((VideoView) ((ViewGroup) player.getView()).getChildAt(0));
        assertEquals("file://" + video, videoView.getVideoURIString());
        // Prepared then completion give the Play and Finished events; after the idle the end card
        // has replaced the player.
        videoView.getOnPreparedListener().onPrepared(null);
        videoView.getOnCompletionListener().onCompletion(null);
        idle();

        Fragment card = shown();
        assertTrue(card instanceof ADFragment);
        assertFalse(player.isAdded());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        WebView page = (WebView) ((ViewGroup) card.getView()).getChildAt(0);
        assertEquals("file://" + endCard, shadowOf(page).getLastLoadedUrl());
        ((ADFragment.PageBridge) shadowOf(page).getJavascriptInterface("dorrarex")).share("{\"title\":\"t\"}");
        idle();
        // Download gives Action and then Close, and leaves the activity finishing, as the asserted
        // list shows.
        button(card, "Download").performClick();
        idle();
        assertEquals(asList(AD_EVENT_TYPE_Play, AD_EVENT_TYPE_Finished, AD_EVENT_TYPE_Share, AD_EVENT_TYPE_Action,
                AD_EVENT_TYPE_Close), events);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void muteAndSkipThenClose() {
        Fragment player = shown();
        // Mute and Skip are clicked with no idle between them; the idle afterwards brings up the
        // end card, whose close button is labelled X.
        button(player, "Mute").performClick();
        button(player, "Skip").performClick();
        idle();
        button(shown(), "X").performClick();
        idle();
        assertEquals(asList(AD_EVENT_TYPE_Mute, AD_EVENT_TYPE_Skip, AD_EVENT_TYPE_Close), events);
        assertTrue(activity.isFinishing());
    }
}
