package com.talvetro.ad.video.housead.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Shared background threads. The general pool grows as needed (progress loops and APK downloads
 * each hold a thread for a long time); the video pool runs one job at a time, in order.
 */
public class ThreadPoolExecutorManger {

    private static ThreadPoolExecutorManger sInstance;
    private final ExecutorService mGeneralExecutor = Executors.newCachedThreadPool(factory("HouseAd-general"));
    private final ExecutorService mVideoExecutor = Executors.newSingleThreadExecutor(factory("HouseAd-video"));

    private ThreadPoolExecutorManger() {
    }

    public static synchronized ThreadPoolExecutorManger getInstance() {
        if (sInstance == null) {
            sInstance = new ThreadPoolExecutorManger();
        }
        return sInstance;
    }

    private static ThreadFactory factory(final String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }

    public ExecutorService getGeneralExecutor() {
        return mGeneralExecutor;
    }

    public ExecutorService getVideoExecutor() {
        return mVideoExecutor;
    }
}
