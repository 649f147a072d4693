/*
 * Hosts a game whose logic runs in the native libraries loaded below: the activity builds the GL
 * surface, passes screen size, assets, language and touches down through native methods, and
 * mirrors its lifecycle into on_pause, on_resume and on_destroy. Public methods with no caller in
 * this class (toasts, text input, sharing, image scanning, ads, purchases, links) are entry points
 * that report back through the matching native methods. A splash dialog and a locked orientation
 * last from onCreate until dismiss_splash, which sets did_init. onDestroy teardown and
 * onActivityResult dispatch wait on that flag.
 */
package com.lorvetra.mekoramagp;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.multidex.MultiDex;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.widget.EditText;
import android.widget.Toast;

import com.nordezo.listener.VideoNordeZoInitListener;
import com.nordezo.listener.VideoAggregationEventListener;
import com.nordezo.videoAdControlDemo.VideoAdControlSdk;
import com.android.vending.billing.IInAppBillingService;
import com.idsky.android.Idsky;
import com.manateeworks.BarcodeScanner;
import com.skynet.android.Skynet;
import com.skynet.android.SkynetSettings;
import com.skynet.android.SkynetUser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.fmod.FMOD;
import org.json.JSONArray;
import org.json.JSONObject;

public class Mekorama extends Activity {

    /**
     * Key handed to VideoAdControlSdk.getInstance in onCreate; it is read nowhere else.
     */
    private String appkey = "YOUR_VIDEO_AD_APP_KEY";

    /**
     * Assigned in onCreate and dereferenced without a null check in onDestroy, startShowAd and
     * checkVideoPlayable, so those rely on onCreate having run first.
     */
    private VideoAdControlSdk videoAdControlSdk = null;

    // use this for language settings
    private static final int LT_ENGLISH = 0;
    /**
     * These ids are what getLanguageType returns and what change_language receives. onBackPressed
     * and asset_share switch on them to pick their texts, so a new id needs a case in both
     * switches.
     */
    private static final int LT_CHINESE_S = 1;
    private static final int LT_CHINESE_T = 2;

    // set once the native side has finished initializing (see dismiss_splash)
    private static boolean did_init = false;
    // set once the GL surface view has been created
    private static boolean did_set_renderer = false;

    // used to post work to the UI thread
    private Handler handler = null;

    /**
     * Retry budget for iap_check_price. Each onFail decrements it and retries only while it stays
     * above zero, and it is never reset. Starting at 3: fail→2 retry, fail→1 retry, fail→0 stop,
     * so at most three failed lookups per process.
     */
    private int check_price_times = 3;

    // I load the native library and declare my native functions here

    static {
        // Running in the static initializer binds every native method below before any Mekorama
        // instance exists. fmod is loaded ahead of the game library.
        System.loadLibrary("fmod");
        System.loadLibrary("mekoramagp");
    }

    /**
     * Indexed by startShowAd(index), so only 0 and 1 are valid; checkVideoPlayable always checks
     * entry 0.
     */
    private static final String[] adBlockIds = new String[]{
            "MC4yOTQ1NTIwMCAxNDkzMzQ-dW5kZWZp",
            "MC41Nzg5MjQwMCAxNDkzNzk-Rjg4NEYy",
    };

    public static native void remove_touch(int touch_id);

    public static native void update_touch(int touch_id, float x, float y);

    public static native void add_touch(int touch_id);

    /**
     * A true result means the native side handled the back press; false makes onBackPressed show
     * the quit dialog.
     */
    public static native boolean on_back();

    public static native void on_destroy();

    public static native void change_language(int language_id);

    public static native void init_language();

    public static native void test_string(String text);


    /**
     * Receives the decoded barcode bytes and their length, or null and 0 when the image could not
     * be loaded or no code was found.
     */
    public static native void scan_finished(byte[] result, int size);

    public static native void asset_share_finished(boolean success);


    /**
     * scan_image_file sends true after every scan attempt, even one that found nothing; false
     * means the camera or picker was left without a result.
     */
    public static native void image_picker_finished(boolean success);


    // initializes various global things
    public static native void init_globals(Object activity, AssetManager asset_manager, String internal_path);

    // sets the size of the window
    public static native void set_screen_size(int width, int height, float pixel_scale);

    // returns the barcode scanner license key
    public static native String a(int index);

    public static native void on_pause();

    public static native void on_resume();

    /**
     * Called with true and the text from OK, and with false and "" from any cancel (button, back
     * key or touching outside).
     */
    public static native void alert_input_finished(boolean valid, String text);

    /**
     * Called on every text change in alert_input; its result enables or disables the OK button.
     */
    public static native boolean level_name_is_safe(String text);

    /**
     * checkVideoPlayable sends 1 when ad block 0 is cached and 0 otherwise.
     */
    public static native void set_videoPlayable(int playable);

    /**
     * Sent only for rewarded ad closes: 0 for one specific block id, 1 for every other block.
     */
    public static native void on_ad_success(int status);

    /**
     * shequOption only ever sends 1.
     */
    public static native void set_shequOption(int option);

    public static native void iap_restore_finished();

    public static native void iap_restored(int level_index);

    public static native void iap_price(int level_index, String price);

    public static native void iap_purchased(int level_index);

    public static native void iap_cancelled();


    /**
     * Grayscale image in row-major order, one unsigned byte per pixel, so pixel (x, y) sits at y *
     * width + x. As a non-static inner class it can only be created through a Mekorama instance.
     */
    public class ImageInfo {
        ImageInfo(int w, int h) {
            width = w;
            height = h;
            // Sized exactly width * height, which is the count bitmapToGrayscale fills.
            pixels = new byte[width * height];
        }

        int width;
        int height;
        byte[] pixels;
    }

    /**
     * Static, so it outlives a single activity instance; it is only assigned when OpenGL ES 2.0 is
     * available, and did_set_renderer tells callers whether it is usable.
     */
    private static GLSurfaceView view;
    /**
     * Static so show_splash and dismiss_splash share one dialog; null means no splash is showing.
     */
    private static Dialog splash_dialog = null;

    // quit confirmation dialog, created on first use
    AlertDialog alert_quit = null;

    /**
     * Filled asynchronously by the connection callback made in iap_init, so it stays null until
     * the billing service connects and again after a disconnect. test_can_buy checks it before
     * iap_restore uses it.
     */
    private static IInAppBillingService mService = null;
    private static ServiceConnection mServiceConn = null;

    // product ids, in the order the native side indexes them
    private static final String[] skus = {
            "com.lorvetra.mekorama.pwyw1",
            "com.lorvetra.mekorama.pwyw2",
            "com.lorvetra.mekorama.pwyw3",
            "com.lorvetra.mekorama.pwyw4",
            "com.lorvetra.mekorama.pwyw5",
            "com.lorvetra.mekorama.pwyw6",
    };

    private boolean set_price = false;

    // this is called once, when the process is first created
    // (don't do any setup that might be needed just because the
    // screen is re-created. Use onSurfaceCreated() if you need that)
    public void onCreate(Bundle savedInstanceState) {
        Log.v("mekorama", "--------------------------------------------------------------------------------");
        Log.v("mekorama", "JAVA onCreate!");

        // The base onCreate must run before any window or content work below.
        super.onCreate(savedInstanceState);

        // Installs the secondary dex files before any class that lives in them is touched.
        MultiDex.install(this);

        //
        // Stuff that should only be done once per-instance
        //

        did_init       = false;
        // These are statics, so a value left over from an earlier activity in the same process
        // would otherwise skip the splash or misreport the GL view.
        did_set_renderer = false;
        splash_dialog  = null;
        // Created on the UI thread, so the Handler binds to the main looper; gsd_shequsdk posts
        // through it.
        handler        = new Handler();

        // The native side learns the language before init_globals runs.
        change_language(getLanguageType());

        // log language
        Log.v("mekorama", java.util.Locale.getDefault().toString());

        // When the SDK reports initialization complete, the price lookup starts; iap_check_price
        // is not run before that point.
        Skynet.initialize(this, new SkynetSettings("YOUR_SKYNET_APP_KEY", "YOUR_SKYNET_APP_SECRET"), new Skynet.SkynetInterface() {
            @Override
            public void onUserLoggedIn(SkynetUser user) {
            }

            @Override
            public void onSdkInitializeCompleted() {
                iap_check_price();
            }
        }, true);
        Skynet.onActivityCreate(this);



        //1. 初始化视频广告控制类
        videoAdControlSdk = VideoAdControlSdk.getInstance(this, appkey, new VideoNordeZoInitListener() {

            @Override
            public void onInitFinished() {
                Log.i("TestAd", "onInitFinished");
            }
            @Override
            public void onInitFailed() {
                Log.i("TestAd", "onInitFailed");
            }
        });

        //2. 初始化视频广告播放前和完成的监听,必须设置
        videoAdControlSdk.init(this, new VideoAggregationEventListener() {
            @Override
            public void onVideoReady() {}
            @Override
            public void onRequestSuccess() {}

            @Override
            public void onAdClose(Activity activity, String blockId, boolean reward) {
                Log.i("TestAd", "onAdClose");
                //该广告是否获得可以奖励
                if (reward) {
                    Log.i("TestAd", "SetCallback true " + blockId);
                    // A rewarded close from this block id reports 0; a rewarded close from any
                    // other block reports 1. A close without reward reaches the native side only
                    // as a log line.
                    if ("MC43NjI1OTQwMCAxNDgzNTI-dW5kZWZp".equals(blockId)){
                        on_ad_success(0);
                    } else {
                        on_ad_success(1);
                    }
                } else {
                    Log.i("TestAd", "SetCallback false " + blockId);
                }

            }
            @Override
            public void onPlayFailed() {}
        });




        // show splash image
        show_splash(this);

        String path = getFilesDir().toString();
        // The native side receives this activity, the asset manager and the internal files
        // directory path.
        init_globals(this, getAssets(), path);

        FMOD.init(this);
        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // initialize license key on barcode scanner
        BarcodeScanner.MWBregisterCode(1, "mail@examplestudio.example", a(1));
        BarcodeScanner.MWBsetActiveCodes(1);
        BarcodeScanner.MWBsetDirection(2);
        BarcodeScanner.MWBsetLevel(2);

        // Check if the device supports OpenGL ES 2.0
        final ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        final ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the high 16 bits and the minor in the low 16,
        // so 0x20000 is 2.0. A 3.1 device reports 0x30001 and passes; a 1.1 device reports 0x10001
        // and fails.
        final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;

        if (supportsEs2) {
            // pass the screen size to the native side
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Pixel size and density go down before the renderer is created.
            set_screen_size(dm.widthPixels, dm.heightPixels, dm.density);

            // Create a GLSurfaceView
            view = new GLSurfaceView(this);
            view.setEGLConfigChooser(new MyConfigChooser(this));
            // GLSurfaceView requires the config chooser and client version to be set before
            // setRenderer, which starts the render thread.
            view.setEGLContextClientVersion(2);

            // Set renderer
            RendererWrapper renderer = new RendererWrapper(this);
            view.setRenderer(renderer);
            setContentView(view);

            // record that we did this
            did_set_renderer = true;
        } else {
            // No content view is set and did_set_renderer stays false, so the lifecycle methods
            // skip the missing GL view.
            show_toast("Error", "This device does not support OpenGL ES 2.0");
        }
    }

    /**
     * Matches on substrings of the default locale string, so "zh_CN" (and "zh_CN_#Hans") gives
     * simplified and "zh_HK" or "zh_TW" gives traditional. Every other locale, including plain
     * "zh" or "zh_SG", falls back to English.
     */
    private int getLanguageType()
    {
        int type;
        if (java.util.Locale.getDefault().toString().indexOf("zh_CN") != -1)
            type = LT_CHINESE_S;
        else if (java.util.Locale.getDefault().toString().indexOf("zh_HK") != -1 ||
                 java.util.Locale.getDefault().toString().indexOf("zh_TW") != -1)
            type = LT_CHINESE_T;
        else
            type = LT_ENGLISH;
        return type;
    }

    //
    // These functions are called sometimes
    //

    // this function gets called when you navigate completely away from the application
    // and also if you rotate it
    protected void onDestroy() {
        Log.v("mekorama", "JAVA onDestroy");

        // have to call this base function too (probably)
        super.onDestroy();

        // only tear down the native side once it has finished initializing
        if (did_init) {
            // Billing unbind and native teardown only happen once dismiss_splash has set did_init;
            // an activity destroyed during the splash skips both.
            iap_deinit();
            on_destroy();
        }
        videoAdControlSdk.onDestroy();

        // FMOD is closed after the native on_destroy.
        FMOD.close();
    }

    protected void onStart() {
        Log.v("mekorama", "JAVA onStart");
        super.onStart();
        // The ad SDK is told about each start and stop through static calls, independent of the
        // instance created in onCreate.
        VideoAdControlSdk.onStart();
    }

    protected void onStop() {
        Log.v("mekorama", "JAVA onStop");
        super.onStop();
        VideoAdControlSdk.onStop();
    }

    protected void onPause() {
        Log.v("mekorama", "JAVA onPause");
        super.onPause();
        // Pauses the GL render thread before the native side is told, and only if onCreate created
        // the view.
        if (did_set_renderer)
            view.onPause();
        on_pause();
        VideoAdControlSdk.onPause();
    }

    protected void onResume() {
        Log.v("mekorama", "JAVA onResume");
        super.onResume();
        // Resumes the GL render thread before the native side is told.
        if (did_set_renderer)
            view.onResume();
        on_resume();
        VideoAdControlSdk.onResume();
    }

    public void onBackPressed()
    {
        // The native side gets the back press first; the quit dialog only appears when on_back
        // returns false.
        if (!on_back())
        {
            // The dialog is built once, in the language current at the first back press, and then
            // reused.
            if (alert_quit == null)
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(Mekorama.this);
                final int lt = getLanguageType();
                switch (lt)
                {
                    case LT_ENGLISH:
                        builder.setMessage("Are you sure you want to exit?");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Runs the default back handling, which finishes the activity.
                                Mekorama.super.onBackPressed();
                            }
                        });
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        break;

                    case LT_CHINESE_S:
                        builder.setMessage("你确定要退出游戏？");
                        builder.setPositiveButton("是的", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Mekorama.super.onBackPressed();
                            }
                        });
                        builder.setNegativeButton("不了", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        break;

                    case LT_CHINESE_T:
                        builder.setMessage("你確定要退出遊戲？");
                        builder.setPositiveButton("是的", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Mekorama.super.onBackPressed();
                            }
                        });
                        builder.setNegativeButton("不了", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        break;
                }

                alert_quit = builder.create();
            }

            // A repeated back press while the dialog is up closes it instead of opening it again.
            if (alert_quit.isShowing())
                alert_quit.cancel();
            else
                alert_quit.show();
        }
    }


    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Permission results are ignored; checkVideoPlayable does not wait for them.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    // forwards touches to the native side
    public boolean onTouchEvent(MotionEvent e) {
        // Masking drops the pointer index bits that multi-touch actions carry, so the POINTER_DOWN
        // and POINTER_UP cases match for any pointer.
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                // For ACTION_DOWN and ACTION_UP only one pointer is involved, so index 0 is that
                // pointer.
                int id = e.getPointerId(0);
                add_touch(id);
                update_touch(id, e.getX(0), e.getY(0));
            } break;

            case MotionEvent.ACTION_UP: {
                int id = e.getPointerId(0);
                remove_touch(id);
            } break;

            case MotionEvent.ACTION_MOVE: {
                // A MOVE event batches every active pointer, so all of them are updated.
                for (int i = 0; i < e.getPointerCount(); i++) {
                    int id = e.getPointerId(i);
                    update_touch(id, e.getX(i), e.getY(i));
                }
            } break;

            // A cancel ends the whole gesture, so every pointer is removed.
            case MotionEvent.ACTION_CANCEL: {
                for (int i = 0; i < e.getPointerCount(); i++) {
                    remove_touch(e.getPointerId(i));
                }
            } break;

            case MotionEvent.ACTION_POINTER_DOWN: {
                // getActionIndex gives the pointer that went down; the others have not changed.
                int index = e.getActionIndex();
                int id = e.getPointerId(index);
                add_touch(id);
                update_touch(id, e.getX(index), e.getY(index));
            } break;

            case MotionEvent.ACTION_POINTER_UP: {
                int index = e.getActionIndex();
                int id = e.getPointerId(index);
                remove_touch(id);
            } break;
        }
        // Returning true consumes every event, so the rest of a gesture keeps arriving here.
        return true;
    }

    // shows a long toast on the UI thread
    public void show_toast(final String title, final String message) {
        // Posted to the UI thread, so callers on other threads, such as the GL thread, can use it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null title shows only the message; show_toast("Error", "x") shows "Error", a
                // blank line, then "x".
                String text = (title != null) ? title + "\n\n" + message : message;
                Toast.makeText(Mekorama.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    // asks for a text input; OK is only enabled while the native side accepts the text
    public void alert_input(final String title, final String message, final String initial_input) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(Mekorama.this);
                builder.setTitle(title);

                final EditText input = new EditText(Mekorama.this);
                input.setInputType(InputType.TYPE_CLASS_TEXT);
                input.setText(initial_input);
                // Posted so the cursor moves to the end after the view is laid out;
                // initial_input.length() is called, so initial_input has to be non-null.
                input.post(new Runnable() {
                    @Override
                    public void run() {
                        input.setSelection(initial_input.length());
                    }
                });
                builder.setView(input);

                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alert_input_finished(true, input.getText().toString());
                    }
                });
                // dialog.cancel fires the cancel listener below, so the button, the back key and
                // touching outside all report false once. OK dismisses instead of cancelling, so
                // it reports only true.
                builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        alert_input_finished(false, "");
                    }
                });

                // The listener is attached after show because getButton only returns the button
                // once the dialog exists. OK starts enabled whatever the initial text is, and is
                // only checked after the first edit.
                final AlertDialog dialog = builder.show();
                input.addTextChangedListener(new TextWatcher() {
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    public void afterTextChanged(Editable s) {
                        String str = input.getText().toString();
                        boolean safe = level_name_is_safe(str);
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(safe);
                    }
                });
            }
        });
    }

    /**
     * Pins the activity to the side it is currently held in. Portrait at rotation 90 or 180
     * becomes reverse portrait, other portrait rotations become portrait; landscape at rotation 0
     * or 90 becomes landscape, others reverse landscape. context must be an Activity because of
     * the casts.
     */
    private static void lock_current_orientation(Context context) {
        switch (context.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT: {
                // portrait?
                int rotation = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation();
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_180)
                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                else
                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } break;

            case Configuration.ORIENTATION_LANDSCAPE: {
                // landscape!
                int rotation = ((Activity) context).getWindowManager().getDefaultDisplay().getRotation();
                if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                else
                    ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            } break;
        }
    }

    /**
     * Requests fixed portrait, not sensor orientation, so after the splash the activity stays in
     * portrait.
     */
    private static void unlock_orientation(Context context) {
        ((Activity) context).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }


    /**
     * Locks orientation before showing the dialog, so a rotation during startup does not change
     * the screen the splash covers.
     */
    private static void show_splash(Context context) {
        // remember which orientation it shipped with
        lock_current_orientation(context);

        Log.v("mekorama", "show_splash");
        // A splash that already exists is left as is, so repeated calls show only one dialog.
        if (splash_dialog == null) {
            splash_dialog = new Dialog(context, R.style.splash_screen_theme);
            splash_dialog.show();
        }
    }

    /**
     * Sets did_init even when no splash was showing; from this point onDestroy tears down the
     * native side and onActivityResult dispatches results.
     */
    public static void dismiss_splash(Context context) {
        Log.v("mekorama", "dismiss_splash");
        if (splash_dialog != null) {
            splash_dialog.dismiss();
            splash_dialog = null;
        }
        did_init = true;

        // let it go wild
        unlock_orientation(context);
    }

    // logs an analytics event; no analytics backend is attached
    public void flurry_log(boolean start, boolean end, String event, String param0, String value0, String param1, String value1) {
        Log.v("mekorama", "flurry_log(" + start + ", " + end + ", " + event + ", " + param0 + ", " + value0 + ", " + param1 + ", " + value1 + ")");
        Map<String, String> dict = new HashMap<String, String>();
        // A pair whose name is null is skipped, while a null value is still stored under a
        // non-null name.
        if (param0 != null)
            dict.put(param0, value0);
        if (param1 != null)
            dict.put(param1, value1);
    }

    // runs market://details
    public void rate_app() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
        }
    }

    // open facebook page link
    public void facebook_page() {
        String facebookUrl = "https://www.facebook.com/mekorama";
        String facebookPage = "1499722266996747";
        try {
            String uri;
            PackageManager packageManager = getPackageManager();
            // getPackageInfo throws when the app is not installed; the catch below then opens
            // facebookUrl in the browser.
            PackageInfo packageInfo = packageManager.getPackageInfo("com.facebook.katana", 0);
            // The installed app's versionCode picks between the two URI forms.
            if (packageInfo.versionCode >= 3002850) { // newer versions of fb app
                uri = "fb://facewebmodal/f?href=" + facebookUrl;
            } else { // older versions of fb app
                uri = "fb://profile/" + facebookPage;
            }
            Intent fb = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(fb);
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl)));
        }
    }

    // open twitter page
    public void twitter_page() {
        try {
            // When no app handles the twitter scheme, startActivity throws and the catch opens the
            // web profile instead.
            Intent fb = new Intent( Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=ExampleStudio"));
            startActivity(fb);
        } catch (Exception e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleStudio")));
        }
    }

    //检查是否显示创意工坊图标
    public void shequOption() {
        // The network fetch runs in an AsyncTask because network access on the main thread throws.
        // set_shequOption(1) is sent only when the parsed time lies in the past. An empty
        // response, a missing key, a value with no closing quote or an unparsable time sends nothing.
        try {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... arg0) {
                    int pos = -1;
                    String data = GetHttps("https://switch.example/querySwitch?gameId=11553");
                    if(data.length() > 0){
                        String keyStr = "event_ext";
                        pos = data.indexOf(keyStr);
                        if(pos>0){
                            // Skips the key plus three characters, the closing quote, colon and
                            // opening quote. For `"event_ext":"X"` this puts pos on X. pos > 0
                            // above also rejects a key at index 0.
                            pos += keyStr.length()+3;
                            int pos2 = data.indexOf('\"',pos);
                            // With no closing quote the task ends without calling the native side.
                            if (pos2 < 0) return null;
                            String strTime = data.substring(pos, pos2);

                            long uu_timeOut = 0;  //停运活动截止时间，null说明不会停运
                            long currTime = System.currentTimeMillis();
                            // Parsed in the device's default time zone; the result is compared
                            // with currentTimeMillis.
                            SimpleDateFormat src = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            try {
                                uu_timeOut = src.parse(strTime).getTime();
                            }catch (ParseException e){
                                Log.v("mekorama","shequOption error:"+e.getMessage());
                            }

                            // uu_timeOut stays 0 when parsing fails, so a bad time string sends
                            // nothing.
                            if(uu_timeOut > 0){
                                if(uu_timeOut < currTime){  //停运
                                    set_shequOption(1);
                                }

                            }
                        }
                    }
                    return null;
                }
            }.execute();
        } catch (Exception e) {
            Log.v("mekorama","shequOption Exception:"+e.getStackTrace());
        }
    }

    private String GetHttps(String https) {
        // Lines are joined without their line breaks. Any exception is logged and whatever was
        // read so far is returned, so callers get an empty string rather than null when the
        // request fails.
        StringBuffer sb = new StringBuffer();
        try {
            URL url = new URL(https);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();

            //响应流
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) { // 循环从流中读取
                sb.append(line);
            }
            reader.close();
            conn.disconnect();
        } catch (Exception e) {
            Log.e(getClass().getName(), e.getMessage());
        }
        return sb.toString();
    }

    // posts startShequ to the UI thread
    public void gsd_shequsdk() {
        // Runs the call on the main thread through the Handler made in onCreate, whatever thread
        // calls this.
        handler.post(new Runnable() {
            @Override
            public void run() {
                startShequ();
            }
        });
    }

    private void startShequ(){
    }

    //展示广告
    public void startShowAd(int index) {
        // Only a cached ad is shown; otherwise nothing happens and no callback fires. The reward
        // comes back through onAdClose in onCreate.
        boolean isReady = videoAdControlSdk.getCacheReady(this,adBlockIds[index]);
        if(isReady){
            videoAdControlSdk.show(this,adBlockIds[index]);
        }
    }

    //检查视频广告是否就绪
    public void checkVideoPlayable() {
            final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;

            //SDK 检查广告是否播放，需要申请SD卡的访问权限： “android.permission.READ_EXTERNAL_STORAGE”
            if (ContextCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
            // Only block 0 is checked; the result goes to the native side as 1 or 0.
            boolean isReady = videoAdControlSdk.getCacheReady(this,adBlockIds[0]);
            if(isReady){
                set_videoPlayable(1);
            }else{
                set_videoPlayable(0);
            }
    }

    // shares a saved asset file through the system chooser
    public void asset_share(String asset_name) {
        Log.v("mekorama", "asset_share");
        final int lt = getLanguageType();

        Intent intent = new Intent(Intent.ACTION_SEND);
        try {
            // copy the file into the external cache directory so other apps can read it
            File file_in = new File(getFilesDir() + File.separator + asset_name);
            File file_out = new File(getExternalCacheDir() + File.separator + asset_name);

            // make readable to others
            file_out.setReadable(true, false);

            // perform the save
            FileChannel in_channel = (new FileInputStream(file_in)).getChannel(),
                        out_channel = (new FileOutputStream(file_out)).getChannel();
            // transferTo copies the whole file from offset 0; the FileOutputStream has already
            // created or truncated the target.
            in_channel.transferTo(0, in_channel.size(), out_channel);
            in_channel.close();
            out_channel.close();

            Log.v("mekorama", "Sharing file '" + file_out + "' with length '" + file_out.length() + "'");
            intent.putExtra(Intent.EXTRA_STREAM, Build.VERSION.SDK_INT <= Build.VERSION_CODES.M ? Uri.fromFile(file_out)
                    : FileProvider.getUriForFile(this, ProviderUtil.getFileProviderName(this), file_out));
            // Lets the receiving app read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("image/png");

            // Picks the share text and chooser title by language; the result returns through
            // onActivityResult as REQUEST_SHARE_CARD.
            switch (lt) {
                case LT_ENGLISH:
                    intent.putExtra(Intent.EXTRA_TEXT, "Play my #mekorama level :)");
                    // Start the chooser
                    startActivityForResult(Intent.createChooser(intent, "How would you like to share?"), REQUEST_SHARE_CARD);
                    break;

                case LT_CHINESE_S:
                    intent.putExtra(Intent.EXTRA_TEXT, "来玩玩《机械迷宫》的关卡吧，只有你才能玩到哦！");
                    // Start the chooser
                    startActivityForResult(Intent.createChooser(intent, "分享给好朋友吧！"), REQUEST_SHARE_CARD);
                    break;

                case LT_CHINESE_T:
                    intent.putExtra(Intent.EXTRA_TEXT, "來玩玩《機械迷宮》的關卡吧，只有你才能玩到哦！");
                    startActivityForResult(Intent.createChooser(intent, "分享給好朋友吧！"), REQUEST_SHARE_CARD);
                    break;
            }


        } catch (IOException e) {
            Log.v("mekorama", "asset_share IOException: " + e.getMessage());
            show_toast("Error", e.getMessage());
        }
    }

    // called by onActivityResult when sharing returns
    public void asset_share_result(int result_code) {
        // Only RESULT_OK counts as success; every other code reports false.
        asset_share_finished(result_code == Activity.RESULT_OK);
    }


    //
    // Camera/Image stuff
    //

    public static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * onActivityResult tells its result sources apart by these codes.
     */
    public static final int REQUEST_PICK_IMAGE = 2;
    public static final int REQUEST_SHARE_CARD = 3;
    public static final int REQUEST_BUY_IAP = 4;

    /**
     * Upper bound on either side of an image after the power-of-two downsampling in
     * bitmapToGrayscale.
     */
    public static final int MAX_IMAGE_SIZE = 1280;

    // invokes the native camera
    public void image_picker(boolean get_photo) {
        if (get_photo) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                // The camera writes into cache/photo.jpg, which image_picker_result_photo later
                // reads or deletes.
                File photo = new File(getCacheDir(), "photo.jpg");
                photo.createNewFile();
                photo.setWritable(true, false);
                Uri path;

                if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.M) {
                    path = Uri.fromFile(photo);
                } else {
                    path = FileProvider.getUriForFile(this, ProviderUtil.getFileProviderName(this), photo);
                }
                intent.putExtra(MediaStore.EXTRA_OUTPUT, path);
            } catch (IOException e) {
                Log.v("mekorama", "image_picker FAIL: " + e.getMessage());
            }

            Log.v("mekorama", "startActivityForResult");
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // Any app that returns an image can be chosen; the result comes back as
            // REQUEST_PICK_IMAGE.
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_PICK_IMAGE);
        }
    }

    // overrides android base-class function
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // have to call this
        super.onActivityResult(requestCode, resultCode, intent);
        // Results arriving before dismiss_splash has set did_init are dropped without calling the
        // native side.
        Log.v("mekorama", "JAVA onActivityResult requestCode = " + requestCode + ", resultCode = " + resultCode);

        // make sure we have safely initialized before trying to call anything
        if (did_init)
            switch (requestCode) {
                // returned from the camera
                case REQUEST_TAKE_PHOTO: {
                    image_picker_result_photo(resultCode);
                } break;

                // returned from a concrete image picker
                case REQUEST_PICK_IMAGE: {
                    image_picker_result_image(resultCode, intent);
                } break;

                // returned from sharing something
                case REQUEST_SHARE_CARD: {
                    asset_share_result(resultCode);
                } break;

            }
    }

    public void image_picker_result_photo(int result_code) {
        // On success the photo is scanned and deleted afterwards; on failure it is deleted here
        // and the native side gets false.
        if (result_code == Activity.RESULT_OK) {
            File photo = new File(getCacheDir(), "photo.jpg");
            scan_image_file(Uri.fromFile(photo), true);
        } else {
            new File(getCacheDir(), "photo.jpg").delete();
            image_picker_finished(false);
        }
    }

    // called by onActivityResult when an image is chosen
    public void image_picker_result_image(int result_code, Intent intent) {
        // The picked URI belongs to another app, so scan_image_file is told not to delete it.
        if (result_code == Activity.RESULT_OK)
            scan_image_file(intent.getData(), false);
        else
            image_picker_finished(false);
    }

    /**
     * Decodes in two passes, first only the bounds and then the pixels. Returns null when the
     * stream cannot be opened, the bounds are not positive or decoding fails.
     */
    public ImageInfo bitmapToGrayscale(Uri img_uri) {
        ImageInfo ii = null;

        try {
            // first, just load the size of the image
            int new_height, new_width;
            int sub_sample_exp = 0;

            {
                BitmapFactory.Options bm_options = new BitmapFactory.Options();
                bm_options.inJustDecodeBounds = true;

                InputStream img_stream = getContentResolver().openInputStream(img_uri);
                // With inJustDecodeBounds set, decodeStream returns no bitmap and only fills
                // outWidth and outHeight.
                Bitmap bitmap = BitmapFactory.decodeStream(img_stream, null, bm_options);
                img_stream.close();

                if (bm_options.outHeight <= 0 || bm_options.outWidth <= 0)
                    return null;

                new_height = bm_options.outHeight;
                new_width = bm_options.outWidth;

                // Halves both sides until each fits MAX_IMAGE_SIZE. Example: 4000x3000 gives
                // 2000x1500, then 1000x750 with sub_sample_exp 2, so inSampleSize is 4.
                while (new_height > MAX_IMAGE_SIZE || new_width > MAX_IMAGE_SIZE) {
                    new_height /= 2;
                    new_width /= 2;
                    sub_sample_exp++;
                }
            }

            // second, load the actual image
            {
                BitmapFactory.Options bm_options = new BitmapFactory.Options();
                bm_options.inJustDecodeBounds = false;
                bm_options.inSampleSize = 1<<sub_sample_exp;

                // The stream is opened again because the first pass has consumed it.
                InputStream img_stream = getContentResolver().openInputStream(img_uri);
                Bitmap bitmap = BitmapFactory.decodeStream(img_stream, null, bm_options);
                img_stream.close();

                if (bitmap == null)
                    return null;

                // convert to gray
                Bitmap argb_bitmap = Bitmap.createBitmap(new_width, new_height, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(argb_bitmap);
                Paint paint = new Paint();
                c.drawBitmap(bitmap, 0, 0, paint);

                // get pixels
                int[] pixels = new int[new_width * new_height];
                argb_bitmap.getPixels(pixels, 0, new_width, 0, 0, new_width, new_height);

                ii = new ImageInfo(new_width, new_height);
                int fgray; // luminance computed in double precision

                for (int i = 0; i < new_width*new_height; i++) {
                    // Luma with weights 0.299, 0.587 and 0.114, ignoring alpha. Pure red (255,0,0)
                    // gives 76.245, truncated to 76; white gives 255.
                    fgray = (int) (0.299 * ((pixels[i] >> 16) & 0xFF) + 0.587 * ((pixels[i] >> 8) & 0xFF) + 0.114 * (pixels[i] & 0xFF));
                    // The weights sum to 1, so the clamps only guard the 0..255 byte range against
                    // rounding.
                    if (fgray < 0) fgray = 0;
                    if (fgray > 255) fgray = 255;
                    ii.pixels[i] = (byte) fgray;
                }

                // Both bitmaps are released right away instead of waiting for garbage collection.
                argb_bitmap.recycle();
                bitmap.recycle();
            }

        } catch (FileNotFoundException e) {
            ii = null;
        } catch (IOException e) {
            ii = null;
        }

        return ii;
    }

    public void scan_image_file(Uri img_uri, boolean should_delete_uri) {
        // load the image as grayscale
        ImageInfo ii = bitmapToGrayscale(img_uri);

        // now scan for code, finally
        byte[] res = null;
        if (ii != null) {
            // The scanner returns the decoded bytes or null; the length sent alongside is 0 for
            // null.
            res = BarcodeScanner.MWBscanGrayscaleImage(ii.pixels, ii.width, ii.height);
            scan_finished(res, res != null ? res.length : 0);
        } else
            scan_finished(null, 0);

        // Sent after scan_finished in every case, including when the image could not be loaded.
        image_picker_finished(true);

        if (should_delete_uri) {
            // now that the image has been scanned, delete the original
            File photo = new File(img_uri.getPath());
            photo.delete();
        }
    }


    //
    // In-App Purchasing
    //
    private static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Response codes of the billing service; iap_restore compares only against OK.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;

    // User pressed back or canceled a dialog
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

    // Billing API version is not supported for the type requested
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // Requested product is not available for purchase
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    // Invalid arguments provided to the API. This error can also indicate that the application
    // was not correctly signed or properly set up for in-app billing in Google Play, or does
    // not have the necessary permissions in its manifest
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;

    // Fatal error during the API action
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    // Failure to purchase since item is already owned
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    // Failure to consume since item is not owned
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;


    public void iap_init() {
        Log.v("mekorama", "iap_init");
        // The callbacks set and clear mService, so the service is usable only after
        // onServiceConnected has run.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                mService = IInAppBillingService.Stub.asInterface(binder);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the store package makes the service intent explicit, which bindService requires
        // from API 21.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void iap_deinit() {
        Log.v("mekorama", "iap_deinit");
        // Unbinds only when the connection callback has delivered a service, then clears mService.
        if (mService != null) {
            unbindService(mServiceConn);
            mService = null;
        }
    }

    public boolean test_can_buy() {
        // Without a connected service the user sees a toast and the native side receives
        // iap_cancelled.
        if (mService == null) {
            show_toast(null, "Failed to find Google Play services\n(That's what I use for in-app purchases)");
            iap_cancelled();
            return false;
        }

        return true;
    }



    public void iap_check_price() {
        final ArrayList<String> products = new ArrayList<>(Arrays.asList(skus));
        Idsky.getProductFromGoogle(Mekorama.this,products, new Idsky.PaymentListener() {

            @Override
            public void onSuccess(String msg) {
                Log.i("mekorama", msg.toString());
                try {
                    // The response is a JSON array of products; each entry's array position is
                    // used as its index in iap_price.
                    JSONArray jsonArray = new JSONArray(msg);
                    int size = jsonArray.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String price = jsonObject.getString("price");
                        String price_currency_code = jsonObject.getString("price_currency_code");
                        Double price_amount_micros = jsonObject.getDouble("price_amount_micros");

                        Log.i("mekorama", price.toString());
                        Log.i("mekorama", Double.toString(price_amount_micros / 1000000));
                        // amount followed by the currency code
                        String i_price = Double.toString(price_amount_micros / 1000000)
                               .concat(" ")
                               .concat(price_currency_code);
                        iap_price(i,i_price );
                    }
                } catch (Exception e){
                }
            }

            @Override
            public void onFail(String msg) {
                Log.i("mekorama", "omg!" + msg.toString());
                check_price_times--;
                int i = 0;
                // On failure all six slots get fixed fallback prices (indices 0 to 5) before any
                // retry.
                iap_price(i++,"1.0 USD");
                iap_price(i++,"2.0 USD");
                iap_price(i++,"4.0 USD");
                iap_price(i++,"8.0 USD");
                iap_price(i++,"18.0 USD");
                iap_price(i++,"36.0 USD");

                //重新调用次数
                if(check_price_times > 0){
                    try {
                        // The retry waits one second on the thread that delivered onFail, then
                        // starts a new lookup.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    iap_check_price();
                }
            }
        });
    }

    public void iap_purchase(final int level_index) {
        Idsky.purchaseProduct(this, skus[level_index], 156, 1.0f, new Idsky.PurchaseCallback() {
            @Override
            public void onPurchaseSucceeded(String identifier) {
                final ArrayList<String> arrayList = new ArrayList<>(Arrays.asList(skus));
                // Maps the returned id back to its index, or -1 when it is not in skus;
                // iap_purchased and then iap_cancelled are both sent.
                int response = arrayList.indexOf(identifier);
                iap_purchased(response);
                iap_cancelled();
            }

            @Override
            public void onPurchaseFailed(String identifier, String errorMessage) {
                // Purchase failed
                Log.v("mekorama", "iap_purchase_error(" + errorMessage + ",");
                iap_cancelled();
            }
        });
    }

    // restores owned purchases
    public void iap_restore() {
        if (!test_can_buy())
            return;

        try {
            // Billing API version 3, in-app item type and a null continuation token.
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), ITEM_TYPE_INAPP, null);

            int response = ownedItems.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                final ArrayList<String> skus_list = new ArrayList<String>(Arrays.asList(skus));
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                // Each owned id is reported through its index in skus; an id missing there is sent
                // as -1.
                for (String sku: ownedSkus) {
                    int index = skus_list.indexOf(sku);
                    iap_restored(index);
                }
            } else
                Log.v("mekorama", "iap_restore response = " + response);

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Reached after a non-OK response or a RemoteException as well, so the native side always
        // gets iap_restore_finished once test_can_buy has passed.
        iap_restore_finished();
    }
}
