/*
 * Runs the SDK's HTTP calls on two single-thread daemon executors, one for config fetches and one
 * for posts that need no reply, so each kind runs in submission order and a slow post never holds
 * up a config fetch. executorConfigRequest builds a query from ordered params and fetches it
 * through request. It then checks the reply code and hands the parsed JSON to the main thread via
 * mMainHandler, where the listener and BlockConfigManager.saveConfig are called. executorPost
 * encodes a form body the same way and sends it with no callback.
 */
package com.nordezo.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.nordezo.listener.VideoNordeZoRequestStateListener;
import com.nordezo.videoAdControlDemo.BlockConfigManager;
import com.nordezo.videoAdControlDemo.Config;
import com.nordezo.videoAdControlDemo.VideoAdControlSdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * HTTP of the SDK, off the main thread. The config reply is a JSON object
 * {"code":0,"globalConfig":{...},"blockConfigs":[{...}]} (keys as the bean fields); any other code,
 * a status other than 2xx, an I/O error or a reply that is no JSON object fails the request.
 */
public class NetworkExecute {

    private static final String TAG = "VideoAd_NetworkExecute";
    /**
     * Milliseconds, applied separately to connecting and to each read, so a long body can take
     * longer than 15 s as long as data keeps arriving.
     */
    private static final int TIMEOUT = 15000;
    private static NetworkExecute sInstance;
    private final ExecutorService mRequestExecutor = newExecutor("VideoAd_Request");
    private final ExecutorService mPostExecutor = newExecutor("VideoAd_Post");
    /**
     * Bound to the main looper, so every listener callback posted through it runs on the UI
     * thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private NetworkExecute() {
    }

    public static synchronized NetworkExecute getInstance() {
        if (sInstance == null) {
            sInstance = new NetworkExecute();
        }
        return sInstance;
    }

    private static ExecutorService newExecutor(final String name) {
        // Each executor owns exactly one thread, named for the logs; daemon threads do not keep
        // the process alive.
        return Executors.newSingleThreadExecutor(r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** GETs the config; the reply goes to BlockConfigManager.saveConfig on the main thread. */
    public void executorConfigRequest(final Context context, final String appkey, final String channelId, final VideoNordeZoRequestStateListener listener) {
        // Called synchronously on the caller's thread before anything is queued; the later
        // callbacks arrive on the main thread.
        listener.onRequestStart();
        // Insertion order fixes the order of the query parameters.
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("appkey", appkey);
        params.put("channel", channelId);
        params.put("sdkName", Config.SDK_NAME);
        params.put("sdkVersion", Config.SDK_VERSION);
        params.put("platformList", VideoAdControlSdk.getPlatformList());
        // encode escapes values only; a null value, e.g. a null channelId, is sent as an empty
        // parameter such as channel=.
        final String url = Config.CONFIG_HOST + Config.GET_API + "?" + encode(params);
        mRequestExecutor.execute(() -> {
            try {
                // Throws JSONException when the body is not a JSON object, which the catch below
                // turns into onRequestFailed.
                final JSONObject reply = new JSONObject(request(url, null));
                // A missing code reads as -1, so a reply without one fails like any non-zero code.
                if (reply.optInt("code", -1) != 0) {
                    throw new IOException("config reply code " + reply.opt("code"));
                }
                // The reply is parsed on the worker but applied on the main thread;
                // onRequestSuccess fires before saveConfig, and the same listener is passed on to
                // it.
                mMainHandler.post(() -> {
                    listener.onRequestSuccess();
                    BlockConfigManager.getInstance().saveConfig(context, reply.optJSONObject("globalConfig"),
                            reply.optJSONArray("blockConfigs"), appkey, channelId, listener);
                });
            } catch (Exception e) {
                Log.w(TAG, "config request failed: " + e);
                mMainHandler.post(listener::onRequestFailed);
            }
        });
    }

    /** POSTs params form-encoded, in the order given; a failure is only logged. */
    public void executorPost(final String url, Map<String, String> params) {
        // Encoded on the caller's thread, so later changes to the map do not alter the queued
        // body.
        final String body = encode(params);
        mPostExecutor.execute(() -> {
            try {
                request(url, body);
            } catch (Exception e) {
                Log.w(TAG, "post failed: " + e);
            }
        });
    }

    private static String encode(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                String value = entry.getValue() == null ? "" : entry.getValue();
                sb.append(entry.getKey()).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
        } catch (IOException e) {
            // UnsupportedEncodingException is an IOException; UTF-8 is always supported on Java,
            // so this path is not expected to run.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    /** GET when body is null, else a form POST; the reply body of a 2xx status. */
    private static String request(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // Without a body the connection keeps HttpURLConnection's default GET method.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Any 2xx passes, e.g. a 204 returns an empty string; 304 or 500 throw.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads in 4 KB chunks until end of stream and decodes once at the end, so a
                // multi-byte UTF-8 character split across chunks stays intact.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                return bytes.toString("UTF-8");
            }
        } finally {
            // Runs on success and failure alike, releasing the connection.
            connection.disconnect();
        }
    }
}
