/*
 * Performs the HTTP requests to the ad server on a pool of two threads. get and download both
 * stream the reply for HOST plus a path, the first into a UTF-8 string and the second into a file.
 * A status other than 200, a timeout or a network error comes out as IOException, which callers
 * turn into a failure message.
 */
package com.zalbevo.video;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the requests to the ad server off the main thread.
 */
public class TaskExecutor {
    /** The ad server (ad lists and videos); a run may point it elsewhere. */
    public static String HOST = "http://api.dianview.example/";
    /**
     * Two threads let a list fetch and a tracked request run at once; any further tasks wait in
     * the queue.
     */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(2);

    static void execute(Runnable task) {
        POOL.execute(task);
    }

    /** Requests the ads of the track id; the reply or the failure goes to the callback. */
    static void executeTracked(final Context context, final String appId, final String placementId,
                               final String trackId, final TrackedAdCallback callback) {
        POOL.execute(() -> {
            // An offline device fails at once with a fixed message, before any connection is
            // tried.
            if (!NetworkUtil.isNetworkAvailable(context)) {
                callback.onError("Network unavailable");
                return;
            }
            try {
                // The callback runs on the pool thread, and failures it reports go to the main
                // thread through InterstitialHandler.
                callback.onResponse(get("interstitial/ad?appId=" + encode(appId) + "&placementId="
                        + encode(placementId) + "&trackId=" + encode(trackId)));
            } catch (IOException e) {
                callback.onError("Request failed: " + e.getMessage());
            }
        });
    }

    static String encode(String value) throws IOException {
        // This is form encoding, so a space becomes "+" and "&" becomes "%26".
        return URLEncoder.encode(value, "UTF-8");
    }

    static String get(String path) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(path, out);
        return out.toString("UTF-8");
    }

    static void download(String path, File file) throws IOException {
        // The file is closed even when the request fails, and removing the partial file is left to
        // the caller.
        try (OutputStream out = new FileOutputStream(file)) {
            copy(path, out);
        }
    }

    private static void copy(String path, OutputStream out) throws IOException {
        // The path is appended to HOST as it is, so HOST needs its trailing slash.
        HttpURLConnection c = (HttpURLConnection) new URL(HOST + path).openConnection();
        // The 15 seconds apply to connecting and to each read, so a stalled server ends in a
        // timeout.
        c.setConnectTimeout(15000);
        c.setReadTimeout(15000);
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            try (InputStream in = c.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
        } finally {
            // disconnect runs after errors too, so a failed request does not keep its connection.
            c.disconnect();
        }
    }
}
