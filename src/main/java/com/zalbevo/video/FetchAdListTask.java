/*
 * Requests a placement's ad list and processes the reply. The request time is recorded first. The
 * body, interval and track id are then stored in preferences, and a success with items starts
 * DianViewService to download the videos. RequestAdTask and TrackedAdCallback reuse these static
 * steps, so every path logs failures and passes them to the listener only when reporting is on.
 */
package com.zalbevo.video;

import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Fetches the placement's ad list; with showad set, failures go to the listener, else to the log.
 */
class FetchAdListTask implements Runnable {
    private final InterstitialAd ad;
    private final boolean showad;

    FetchAdListTask(InterstitialAd ad, boolean showad) {
        this.ad = ad;
        this.showad = showad;
    }

    @Override
    public void run() {
        // The time is recorded before any check, so a failed attempt still updates the stored
        // request time.
        markRequest(ad);
        if (!NetworkUtil.isNetworkAvailable(ad.context)) {
            fail(ad, "Network unavailable", showad);
            return;
        }
        try {
            // The ids are URL-encoded, so a placement "a b" is sent as "a+b".
            handle(ad, TaskExecutor.get("interstitial/list?appId=" + TaskExecutor.encode(ad.appId)
                    + "&placementId=" + TaskExecutor.encode(ad.placementId)), showad);
        } catch (IOException e) {
            fail(ad, "Request failed: " + e.getMessage(), showad);
        }
    }

    static void markRequest(InterstitialAd ad) {
        ad.lastRequestTime = System.currentTimeMillis();
        PrefsStore.putString(ad.context, ad.placementId + "_interstitial_request_time", String.valueOf(ad.lastRequestTime));
    }

    /** Stores a reply (list, interval, track id) and has the service download the listed videos. */
    static void handle(InterstitialAd ad, String body, boolean report) {
        AdListResponse r = AdListParser.parse(body);
        // An unparsable reply is reported without being stored, so the last stored list stays in
        // place.
        if (r.getCode() == -1) {
            fail(ad, r.getMessage(), report);
            return;
        }
        // Every parsed reply is stored, even one with an error code, because the service downloads
        // only from lists with code 1.
        PrefsStore.putString(ad.context, ad.placementId + "_interstitial_list", body);
        PrefsStore.putString(ad.context, "interstitial_request_interval", String.valueOf(r.interval));
        // An empty track id leaves the current one in place.
        if (!TextUtils.isEmpty(r.trackId)) {
            ad.trackId = r.trackId;
            PrefsStore.putString(ad.context, "interstitial_track_id", r.trackId);
        }
        // Any code other than 1 and -1 is reported with the server's message.
        if (r.getCode() != 1) {
            fail(ad, r.getMessage(), report);
        } else if (r.getItems().isEmpty()) {
            fail(ad, "No Ads", report);
        } else {
            // The service downloads the videos of every stored list, not only this placement's.
            ad.context.startService(new Intent(ad.context, DianViewService.class));
        }
    }

    static void fail(InterstitialAd ad, String reason, boolean report) {
        Log2.log(reason);
        // Without report, the failure only reaches the log, and only while debug is on.
        if (report) {
            InterstitialHandler.fail(ad, reason);
        }
    }
}
