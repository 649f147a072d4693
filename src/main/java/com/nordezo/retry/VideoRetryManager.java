/*
 * Lazily created process-wide singleton with no state beyond itself; getInstance is synchronized
 * so concurrent callers share one instance.
 */
package com.nordezo.retry;

/**
 * Shared retry state of the platform adapters.
 */
public class VideoRetryManager {

    private static VideoRetryManager sInstance;

    private VideoRetryManager() {
    }

    public static synchronized VideoRetryManager getInstance() {
        if (sInstance == null) {
            sInstance = new VideoRetryManager();
        }
        return sInstance;
    }
}
