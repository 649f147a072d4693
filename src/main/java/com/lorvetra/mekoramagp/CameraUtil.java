package com.lorvetra.mekoramagp;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;

import com.manateeworks.BarcodeScanner;

import java.io.IOException;
import java.util.List;

/**
 * Owns the camera for ActivityCapture: preview on its surface, each preview frame's luminance
 * scanned, the first code found handed back through ActivityCapture.onExit.
 */
class CameraUtil {

    private static final CameraUtil instance = new CameraUtil();

    private Camera camera;

    public static CameraUtil getInstance() {
        return instance;
    }

    // opens the default (back) camera, or keeps the one already open; false when none can be opened
    public synchronized boolean doOpenCamera() {
        if (camera == null) {
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                Log.v("capture.debug", "doOpenCamera FAIL: " + e.getMessage());
            }
        }
        return camera != null;
    }

    public synchronized void doStartPreview(SurfaceHolder holder, final Activity activity, Context context, Display display) {
        if (camera == null)
            return;
        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Log.v("capture.debug", "doStartPreview FAIL: " + e.getMessage());
            return;
        }
        // back camera sensors are mounted at 90 degrees to the natural orientation
        camera.setDisplayOrientation((450 - display.getRotation() * 90) % 360);

        Camera.Parameters params = camera.getParameters();
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(params);
        }
        final Camera.Size size = params.getPreviewSize();

        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera cam) {
                // NV21: the first width*height bytes are the luminance plane
                if (data == null || data.length < size.width * size.height)
                    return;
                final byte[] result = BarcodeScanner.MWBscanGrayscaleImage(data, size.width, size.height);
                if (result == null)
                    return;
                cam.setPreviewCallback(null);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ActivityCapture) activity).onExit(result, Activity.RESULT_OK);
                    }
                });
            }
        });
        camera.startPreview();
    }

    // stops the preview and releases the camera
    public synchronized void doStopPreview() {
        if (camera == null)
            return;
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }
}
