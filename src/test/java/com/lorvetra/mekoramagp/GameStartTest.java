/*
 * Starts the game activity through GameHost and checks, in the call log ShadowMekorama keeps, what
 * the native engine receives. With OpenGL ES 2.0 support it gets the files directory, then a
 * surface size and frames from the GL thread, and the splash closes. Without that support no view
 * is added, an error toast shows and no screen size is sent.
 */
package com.lorvetra.mekoramagp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameStartTest {

    private final GameHost host = new GameHost();

    @Before
    public void clear() {
        // The recorded calls are static, so they are cleared here; otherwise the get(0) and size
        // checks would see earlier tests' calls.
        ShadowMekorama.calls.clear();
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void startInitsEngineAndRunsGlCallbacks() throws Exception {
        Mekorama activity = host.start(true);
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        assertEquals(activity.getFilesDir().toString(), ShadowMekorama.callsOf("init_globals").get(0)[2]);

        // An 800x480 surface and 2 frames, the exact numbers asserted below.
        host.runGlThread(800, 480, 2);

        assertEquals(1, ShadowMekorama.callsOf("init_or_resume").size());
        Object[] changed = ShadowMekorama.callsOf("on_surface_changed").get(0);
        assertEquals(800, changed[0]);
        assertEquals(480, changed[1]);
        assertEquals(2, ShadowMekorama.callsOf("on_draw_frame").size());
        assertTrue(!splash.isShowing());
    }

    @Test
    public void withoutGles2NoViewAndAToast() throws Exception {
        Mekorama activity = host.start(false);
        assertEquals(0, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
        assertEquals("Error\n\nThis device does not support OpenGL ES 2.0", ShadowToast.getTextOfLatestToast());
        List<Object[]> size = ShadowMekorama.callsOf("set_screen_size");
        assertTrue(size.isEmpty());
    }
}
