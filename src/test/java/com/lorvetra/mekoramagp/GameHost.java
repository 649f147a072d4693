/*
 * Starts the Mekorama activity the way a device would and plays the GL thread's part by hand, for
 * the game tests to share. start mounts external storage and empties FileProvider's path cache. It
 * then starts a LoopbackServer, points both ad config classes at it, reports a GLES version and
 * runs the activity to visible. runGlThread drives the renderer that the activity created, so it
 * must come after start. stop pauses, stops and destroys the activity, and only then shuts the
 * server down.
 */
package com.lorvetra.mekoramagp;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.nordezo.videoAdControlDemo.Config;
import com.talvetro.ad.video.housead.HouseAdVideoConfig;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;

import standin.LoopbackServer;

/** The host's part of a start: what the device and the GL thread would do, and no more. */
public class GameHost {

    public LoopbackServer server;
    public ActivityController<Mekorama> controller;

    /** Starts the game as Android does: create, start, resume, visible. */
    public Mekorama start(boolean gles2) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps the paths of an earlier test's data folder.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        server = new LoopbackServer(Files.createTempDirectory("servers").toFile());
        // These hosts are static fields, so every later config and post request in the process
        // goes to this server until the next start replaces them.
        Config.CONFIG_HOST = Config.POST_HOST = server.url();
        HouseAdVideoConfig.CONFIG_HOST = HouseAdVideoConfig.POST_HOST = server.url();
        controller = Robolectric.buildActivity(Mekorama.class);
        ConfigurationInfo info = new ConfigurationInfo();
        // reqGlEsVersion keeps the major version in the high 16 bits: 0x20000 is GLES 2.0 and
        // 0x10000 is 1.0.
        info.reqGlEsVersion = gles2 ? 0x20000 : 0x10000;
        // buildActivity has made the instance without running onCreate, so the device info is in
        // place before setup creates the activity.
        ActivityManager am = (ActivityManager) controller.get().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setDeviceConfigurationInfo(info);
        controller.setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** What the GL thread does: surface created, changed, then a few frames. */
    public GLSurfaceView.Renderer runGlThread(int width, int height, int frames) throws Exception {
        // Robolectric runs no GL thread, so the renderer is read from the view's private field and
        // called here on the test thread with null GL and config arguments.
        Field f = GLSurfaceView.class.getDeclaredField("mRenderer");
        f.setAccessible(true);
        GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) f.get(glView());
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, width, height);
        for (int i = 0; i < frames; i++) {
            renderer.onDrawFrame(null);
        }
        // Runs whatever the renderer posted to the main thread during those frames.
        shadowOf(Looper.getMainLooper()).idle();
        return renderer;
    }

    public GLSurfaceView glView() throws Exception {
        Field f = Mekorama.class.getDeclaredField("view");
        f.setAccessible(true);
        // view is a static field of Mekorama, so it is read with a null target.
        return (GLSurfaceView) f.get(null);
    }

    public void stop() {
        // The server is still up during pause, stop and destroy, so requests made then still get
        // answers.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }

    public File filesDir() {
        return controller.get().getFilesDir();
    }
}
