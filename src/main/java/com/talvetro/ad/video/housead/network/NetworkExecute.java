package com.talvetro.ad.video.housead.network;

import android.util.Log;

import com.talvetro.ad.video.housead.HouseAdVideoConfig;
import com.talvetro.ad.video.housead.listener.HouseAdVideoInstallNoticeListener;
import com.talvetro.ad.video.housead.utils.ThreadPoolExecutorManger;
import com.talvetro.ad.video.housead.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The SDK's HTTP calls. The blocking helpers must run off the main thread.
 */
public class NetworkExecute {
    private static final String TAG = "HouseAd_NetworkExecute";
    public static final String NOTICE_API = "api/adconfig/getInstallNoticeConfig";

    private static NetworkExecute sInstance;

    private NetworkExecute() {
    }

    public static synchronized NetworkExecute getInstance() {
        if (sInstance == null) {
            sInstance = new NetworkExecute();
        }
        return sInstance;
    }

    /**
     * Fetches the install-notice config from NOTIC_HOST in the background and hands the body to
     * the listener, or "" when the request failed.
     */
    public void executorInstallNoticeConfigRequest(final HouseAdVideoInstallNoticeListener listener) {
        ThreadPoolExecutorManger.getInstance().getGeneralExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String body = "";
                try {
                    body = get(HouseAdVideoConfig.NOTIC_HOST + NOTICE_API);
                } catch (Exception e) {
                    Log.w(TAG, "install notice config request failed: " + e);
                }
                if (listener != null) {
                    listener.onInstallNoticeRequestFinished(body);
                }
            }
        });
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        return conn;
    }

    private static void check(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " for " + conn.getURL());
        }
    }

    /**
     * GET; the body as UTF-8 text. A status other than 2xx throws.
     */
    public String get(String url) throws IOException {
        HttpURLConnection conn = open(url);
        try {
            check(conn);
            return new String(Utils.toByteArray(conn.getInputStream()), "UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * POST of a form-encoded body. A status other than 2xx throws.
     */
    public void post(String url, String formBody) throws IOException {
        HttpURLConnection conn = open(url);
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(formBody.getBytes("UTF-8"));
            out.close();
            check(conn);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * GET into a file: written beside it first and moved into place when complete, so a broken
     * download never leaves a partial file under the real name.
     */
    public void download(String url, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        File tmp = new File(target.getPath() + ".tmp");
        HttpURLConnection conn = open(url);
        try {
            check(conn);
            Utils.copyStream(conn.getInputStream(), new FileOutputStream(tmp));
            if (!tmp.renameTo(target)) {
                throw new IOException("cannot move " + tmp + " to " + target);
            }
        } finally {
            conn.disconnect();
            tmp.delete();
        }
    }
}
