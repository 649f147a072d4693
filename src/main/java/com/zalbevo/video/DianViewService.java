/*
 * On each start, queues a pass on a background thread and then stops itself for that start. The
 * pass reads every stored "_interstitial_list" reply and downloads each listed video not yet on
 * disk. Each download goes to a ".part" file that is renamed only on success, so a file at the
 * final path is a finished download.
 */
package com.zalbevo.video;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads the videos of every stored ad list from the ad server to "video_download" + url.
 */
public class DianViewService extends Service {
    /**
     * There is one thread for all starts, so the passes of several starts run one after another
     * and never overlap.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        WORKER.execute(() -> {
            downloadAll();
            // stopSelf with this start's id stops the service only if no later start has arrived
            // in the meantime.
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    private void downloadAll() {
        String dir = getFilesDir() + "/dianview/";
        // The folder is stored as "video_download" so the dialog can rebuild a video's path as
        // this folder plus the url.
        PrefsStore.putString(this, "video_download", dir);
        for (Map.Entry<String, ?> e : PrefsStore.prefs(this).getAll().entrySet()) {
            // Other keys, such as request times and the track id, are skipped, and only lists with
            // code 1 are used.
            AdListResponse r = e.getKey().endsWith("_interstitial_list") ? AdListParser.parse(String.valueOf(e.getValue())) : null;
            if (r == null || r.getCode() != 1) {
                continue;
            }
            for (AdItem item : r.getItems()) {
                download(dir, item.landscapeUrl);
                download(dir, item.portraitUrl);
            }
        }
    }

    private static void download(String dir, String url) {
        // A file already at the final path counts as downloaded, so a pass fetches only what is
        // missing.
        if (TextUtils.isEmpty(url) || PrefsStore.isDownloaded(dir + url)) {
            return;
        }
        File tmp = new File(dir + url + ".part");
        try {
            // The url may contain folders: "v/a.mp4" gives dir/v/a.mp4.part, so the parent folder
            // is made first.
            tmp.getParentFile().mkdirs();
            TaskExecutor.download(url, tmp);
            if (!tmp.renameTo(new File(dir + url))) {
                throw new IOException("cannot rename " + tmp);
            }
        } catch (IOException e) {
            // A failed download or rename leaves no part file, and the video is tried again on the
            // next pass.
            tmp.delete();
            Log2.log("Video download failed: " + url + " " + e);
        }
    }
}
