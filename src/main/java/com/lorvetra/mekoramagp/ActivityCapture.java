package com.lorvetra.mekoramagp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

public class ActivityCapture extends Activity implements SurfaceHolder.Callback
{

    // The SurfaceView is recreated when the application is resumed, but we don't want to start camera again if surface hasn't been destroyed.
    private boolean hasSurface;

    private String package_name;
    private boolean surfaceChanged;

    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        surfaceChanged = false;
        package_name = getPackageName();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Resolved by name in the running package; getIdentifier returns 0 if no such layout
        // exists.
        int capture_layout_id = getResources().getIdentifier("capture", "layout", package_name);
        setContentView(capture_layout_id);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (hasSurface)
        {
            // The surface survived the pause, so the camera can be started right away.
            initCamera();
        }
        else
        {
            int preview_view_id = getResources().getIdentifier("preview_view", "id", package_name);
            SurfaceView surfaceView = findViewById(preview_view_id);
            // Install the callback and wait for surfaceChanged.
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            // Camera start waits for surfaceChanged, which fires once the surface is ready.
            surfaceHolder.addCallback(this);
            // Needed for camera preview on older Android versions; ignored on newer ones.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // hasSurface stays set, so onResume restarts the camera directly if the surface survived.
        CameraUtil.getInstance().doStopPreview();
    }

    /**
     * Stops the preview, returns data (null on cancel) in the launching intent, and finishes.
     */
    public void onExit(byte[] data, int resultCode)
    {
        CameraUtil.getInstance().doStopPreview();
        Intent intent = getIntent();
        intent.putExtra("data", data);
        setResult(resultCode, intent);
        finish();
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
        if(!hasSurface)
        {
            hasSurface = true;
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
        hasSurface = false;
    }

    /**
     * A valid surface is available to render previews onto.
     * This will be called for the first time when the activity opens, after surfaceCreated, and whenever the surface size changes.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // Runs on every size change, so initCamera may run more than once per surface.
        this.initCamera();
        surfaceChanged = true;
        Log.i("capture.debug", "On Surface changed");
    }

    protected void initCamera()
    {
        // Skips camera start once onExit has called finish().
        if(!isFinishing())
        {
            Context context = getApplication();
            boolean ret = CameraUtil.getInstance().doOpenCamera();
            // Any open failure is reported as missing permission and cancels with null data.
            if (ret == false) {
            	Toast.makeText(context, "Need Camera Permissions", Toast.LENGTH_LONG).show();
            	onExit(null, RESULT_CANCELED);
            	return;
            }

            int preview_view_id = getResources().getIdentifier("preview_view", "id", package_name);
            SurfaceView surfaceView = findViewById(preview_view_id);
            SurfaceHolder surfaceHolder = surfaceView.getHolder();
            WindowManager w = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
            Display d = w.getDefaultDisplay();
            CameraUtil.getInstance().doStartPreview(surfaceHolder, this, context, d);
        }
    }

}
