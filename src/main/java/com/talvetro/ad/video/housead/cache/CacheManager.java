/*
 * Downloads each ad's video and optional landing-page zip on a background executor, records when
 * each video was stored, and remembers the ads whose files arrived so getAdConfigCache can hand
 * one out. startDownload replaces mCachedConfigs only when at least one ad is complete, then
 * reports the outcome to the listener on the main thread. cleanCache later deletes videos older
 * than LIFE_CYCLE using the stored timestamps. Files are named by the last URL segment, so two
 * URLs ending in the same name share one file.
 */
package com.talvetro.ad.video.housead.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.talvetro.ad.video.housead.AnalysisBuilder;
import com.talvetro.ad.video.housead.HouseAdVideoConfig;
import com.talvetro.ad.video.housead.bean.AdConfig;
import com.talvetro.ad.video.housead.bean.LifeCycleBean;
import com.talvetro.ad.video.housead.database.AdInfoDB;
import com.talvetro.ad.video.housead.listener.HouseAdDownloadListener;
import com.talvetro.ad.video.housead.network.NetworkExecute;
import com.talvetro.ad.video.housead.utils.ThreadPoolExecutorManger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the ads' videos and landing-page zips on external storage, under the last segment of
 * their URLs, and the ads whose files are there.
 */
public class CacheManager {
    private static final String TAG = "HouseAd_CacheManager";

    private static CacheManager sInstance;
    /**
     * Carries the listener's success or failure callback from the worker thread to the main
     * thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the worker assigns a new list while getAdConfigCache reads from other
     * threads; this class only replaces the list, never edits it in place.
     */
    private volatile List<AdConfig> mCachedConfigs = new ArrayList<>();

    private CacheManager() {
    }

    public static synchronized CacheManager getInstance() {
        if (sInstance == null) {
            sInstance = new CacheManager();
        }
        return sInstance;
    }

    private static String fileName(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    private static File videoFile(AdConfig config) {
        return new File(HouseAdVideoConfig.AD_VIDEO_ROOT_PATH + fileName(config.videoUrl));
    }

    /**
     * Removes videos stored longer ago than LIFE_CYCLE, with their life-cycle rows.
     */
    public void cleanCache() {
        List<LifeCycleBean> list = AdInfoDB.queryAllLifeCycle();
        if (list == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (LifeCycleBean bean : list) {
            try {
                // timeStamp is the millisecond text written by download; a value that does not
                // parse throws, and the catch skips only that row, leaving it and its file in
                // place.
                if (now - Long.parseLong(bean.timeStamp) > HouseAdVideoConfig.LIFE_CYCLE) {
                    Log.v(TAG, "clean expired video " + bean.videoName);
                    new File(HouseAdVideoConfig.AD_VIDEO_ROOT_PATH + bean.videoName).delete();
                    // The row is removed even when delete returns false, e.g. because the file was
                    // already gone.
                    AdInfoDB.deleteLifeCycle(bean.videoName);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The first cached ad whose video file is still there, or null.
     */
    public AdConfig getAdConfigCache() {
        // Returns the first ad, in download order, whose video is still a file, so ads whose
        // videos cleanCache removed are skipped without editing the list.
        for (AdConfig config : mCachedConfigs) {
            if (videoFile(config).isFile()) {
                return config;
            }
        }
        return null;
    }

    /**
     * In the background: each ad's video to AD_VIDEO_ROOT_PATH and landing zip to
     * AD_HTML_ROOT_PATH (files already there are kept), the video's life cycle row stored; then,
     * on the main thread, onDownloadSuccess when at least one ad is complete, else
     * onDownloadFailed.
     */
    public void startDownload(String appkey, final Context context, final List<AdConfig> configs, final HouseAdDownloadListener listener) {
        if (listener != null) {
            // Runs on the caller's thread before the work is queued, unlike the later callbacks,
            // which come through mHandler.
            listener.onDownloadStart();
        }
        ThreadPoolExecutorManger.getInstance().getVideoExecutor().execute(new Runnable() {
            @Override
            public void run() {
                List<AdConfig> cached = new ArrayList<>();
                if (configs != null) {
                    for (AdConfig config : configs) {
                        // Each ad is tried on its own; one failure does not stop the others.
                        if (download(config)) {
                            cached.add(config);
                        }
                    }
                }
                if (!cached.isEmpty()) {
                    // A run in which every ad failed keeps the previous list instead of emptying
                    // it.
                    mCachedConfigs = cached;
                    AnalysisBuilder.getInstance().postEvent(context, "", "", "", "", HouseAdVideoConfig.POST_CACHE_READY);
                }
                final boolean success = !cached.isEmpty();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (success) {
                            listener.onDownloadSuccess();
                        } else {
                            listener.onDownloadFailed();
                        }
                    }
                });
            }
        });
    }

    private boolean download(AdConfig config) {
        if (config == null || TextUtils.isEmpty(config.videoUrl)) {
            return false;
        }
        try {
            File video = videoFile(config);
            // An existing file is taken as complete, because NetworkExecute.download moves a file
            // under the real name only after a full copy.
            boolean fetched = !video.isFile();
            if (fetched) {
                NetworkExecute.getInstance().download(config.videoUrl, video);
            }
            // the life cycle runs from the video's download
            if (fetched || !AdInfoDB.queryLifeCycleIsExist(video.getName())) {
                LifeCycleBean lifeCycle = new LifeCycleBean();
                lifeCycle.videoName = video.getName();
                lifeCycle.timeStamp = String.valueOf(System.currentTimeMillis());
                AdInfoDB.insertOrUpdateLifeCycle(lifeCycle);
            }
            // The zip is optional, so an ad without htmlUrl is complete with its video alone; a
            // failed zip download throws into the catch and fails the ad, even though its video
            // stays on disk.
            if (!TextUtils.isEmpty(config.htmlUrl)) {
                File zip = new File(HouseAdVideoConfig.AD_HTML_ROOT_PATH + fileName(config.htmlUrl));
                if (!zip.isFile()) {
                    NetworkExecute.getInstance().download(config.htmlUrl, zip);
                }
            }
            return true;
        } catch (Exception e) {
            Log.w(TAG, "download failed for ad " + config.adId + ": " + e);
            return false;
        }
    }
}
