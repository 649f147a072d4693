/*
 * Forwards each GLSurfaceView renderer callback to native code on the GL thread. When the surface
 * is created it initializes or resumes native state, dismisses the splash, and hands any cached
 * photo.jpg to the activity for scanning.
 */
package com.lorvetra.mekoramagp;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.File;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class RendererWrapper implements GLSurfaceView.Renderer {

    public static native void init_or_resume();
    public static native void on_surface_changed(int width, int height, float scale);
    public static native void on_draw_frame();

    public static native void image_picker_resume();

    private final Context context;

    public
    RendererWrapper(Context context) {

        this.context = context;
    }

    public
    void
    onSurfaceCreated(GL10 gl, EGLConfig config) {

        Log.v("mekorama", "Renderer.onSurfaceCreated");

        // Runs on each surface creation, including after the GL context is lost and recreated, so
        // native code must handle both first start and resume.
        init_or_resume();

        Mekorama.dismiss_splash(context);

        File f = new File(context.getCacheDir(), "photo.jpg");

        // The cast below throws ClassCastException unless the stored context is a Mekorama
        // activity.
        if (f.exists()) {

            image_picker_resume();

            Mekorama activity = (Mekorama)context;

            activity.scan_image_file(Uri.fromFile(f), true);
        }
    }

    public
    void
    onSurfaceChanged(GL10 gl, int width, int height) {

        Log.v("mekorama", "Renderer.onSurfaceChanged");

        Resources resources = context.getResources();

        DisplayMetrics metrics = resources.getDisplayMetrics();

        // Raw pixel size plus density factor, e.g. 1080x1920 at density 2.0 passes (1080, 1920,
        // 2.0).
        on_surface_changed(width, height, metrics.density);
    }

    public
    void
    onDrawFrame(GL10 gl) {

        on_draw_frame();
    }
}
