/*
 * Public entry point for a video interstitial. It keeps its state across calls in PrefsStore: the
 * cached ad list per placement, the download directory, request timestamps and intervals, and a
 * show-check counter. The constructor checks its arguments and the network, and sets both valid
 * and ready before any other method does real work. loadAd limits requests to one per 30 seconds
 * and either fetches an ad list or requests one with the stored track id; isAdReady looks for a
 * downloaded video that matches the screen orientation and asks for new ads once the stored
 * interval has passed. showAd picks up to four downloaded items and presents them in an
 * InterstitialDialog, and all outcomes reach the listener.
 */
package com.zalbevo.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class InterstitialAd {
    public static boolean debug;
    private boolean ready;
    private boolean valid;
    Context context;
    String appId;
    String placementId;
    String trackId;

    /**
     * The built-in listener stays in place unless setAdListener receives a non-null one.
     */
    InterstitialAdListener listener = new InterstitialListenerImpl(this) ;

    Handler handler = new InterstitialHandler(this);
    private InterstitialDialog dialog;

    /**
     * Started from the constructor, loadAd and showAd.
     */
    private static void startDianViewService(Context context) {
        context.startService(new Intent(context, DianViewService.class));
    }

    public InterstitialAd(Context context, String appId, String placementId) {
        // With bad arguments or no network, both flags stay false and every public method fails
        // with the init error.
        if (context == null || TextUtils.isEmpty(appId) || TextUtils.isEmpty(placementId)) {
            Log2.log(String.format("IntersitialAd Contructor parameters error,context=%s,appId=%s,placementId=%s", context, appId, placementId));
            return;
        }


        if (!NetworkUtil.isNetworkAvailable(context)) {
            return;
        }
        // valid is set before the error check, but context, ids and ready are set only when
        // getErrorMessage returns null.
        this.valid = true;
        String error = NetworkUtil.getErrorMessage(context);
        if (error != null) {
            Log2.log(error);
        } else {
            this.ready = true;
            this.context = context;
            this.appId = appId;
            this.placementId = placementId;
            this.trackId = PrefsStore.getString(this.context, "interstitial_track_id", "");
            startDianViewService(context);
        }
    }

    private void fetchAdList(boolean showad) {
        TaskExecutor.execute(new FetchAdListTask(this, showad));
    }

    /**
     * Any orientation other than landscape, including undefined, counts as portrait.
     */
    private static ScreenOrientationTpye getScreenOrientation(Context context) {
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? ScreenOrientationTpye.LANDSCAPE : ScreenOrientationTpye.PORTRAIT;
    }

    final void requestAd() {
        TaskExecutor.execute(new RequestAdTask(this));
    }

    final void loadTrackedAd() {
        TaskExecutor.executeTracked(this.context, this.appId, this.placementId, this.trackId, new TrackedAdCallback(this));
    }

    /**
     * Each call with ready and valid set adds one to interstitial_can_show_count (stored "4"
     * becomes "5"). It returns true once any cached item's file for the current orientation is
     * downloaded.
     */
    public boolean isAdReady() {
        boolean adReady = true;
        if (this.ready && this.valid) {
            int count = Integer.valueOf(PrefsStore.getString(this.context, "interstitial_can_show_count", "0")).intValue();
            PrefsStore.putString(this.context, "interstitial_can_show_count", String.valueOf(count + 1));
            AdListResponse response = AdListParser.parse(PrefsStore.getString(this.context, this.placementId + "_interstitial_list", ""));
            boolean downloaded = false;
            if (response.getCode() == 1) {
                List items = response.getItems();
                if (items != null && !items.isEmpty()) {
                    ScreenOrientationTpye orientation = getScreenOrientation(this.context);
                    String dir = PrefsStore.getString(this.context, "video_download");

                    for (Object element : items) {
                        AdItem item = (AdItem) element;
                        // The file key is the download directory joined directly to the
                        // orientation-specific URL, with no separator added.
                        String url = dir + (orientation == ScreenOrientationTpye.LANDSCAPE ? item.landscapeUrl : item.portraitUrl);
                        if (PrefsStore.isDownloaded(url)) {
                            downloaded = true;
                            break;
                        }
                    }
                }
            }

            if (!downloaded) {
                // The interval is stored in seconds and the request time in milliseconds. Example:
                // interval "60" gives 60000, so a call 61 s after the last request calls
                // requestAd, and one at 30 s only returns false.
                int interval = Integer.parseInt(PrefsStore.getString(this.context, "interstitial_request_interval", "0")) * 1000;
                long requestTime = Long.parseLong(PrefsStore.getString(this.context, this.placementId + "_interstitial_request_time", "0"));
                if (System.currentTimeMillis() - requestTime > interval) {
                    this.requestAd();
                }
                adReady = false;
            }
        } else {
            Log2.log("InterstitialAd init error,See More logs while new InterstitialAd");
            adReady = false;
        }
        return adReady;
    }

    /**
     * Read only by loadAd's 30-second check; starting at 0, it lets the first call through.
     */
    long lastRequestTime;


    public void loadAd() {
        if (this.ready && this.valid) {
            // Example: a second call 10 s after the last request gets "Request too frequently" and
            // starts nothing.
            if (System.currentTimeMillis() - this.lastRequestTime < 30000L) {
                this.listener.onAdFailed("Request too frequently");
            } else {
                FetchAdListTask.markRequest(this);
                // Without a stored track id, the ad list is fetched with showad set; with one, a
                // direct request is made.
                if (TextUtils.isEmpty(this.trackId)) {
                    this.fetchAdList(true);
                } else {
                    this.requestAd();
                }

                startDianViewService(this.context);
            }
        } else {
            this.listener.onAdFailed("InterstitialAd init error,See More logs while new InterstitialAd");
        }

    }


    public void setAdListener(InterstitialAdListener listener) {
        if (listener != null) {
            this.listener= listener;
        }
    }

    public void showAd(Activity activity) {
        if (this.ready && this.valid) {
            String listJson = PrefsStore.getString(activity, placementId + "_interstitial_list", "");
            if (TextUtils.isEmpty(listJson)) {
                this.listener.onAdFailed("No Ads");
            } else {
                // While a dialog is on screen, the listener hears onAdPresent again and no new
                // dialog is built.
                if (this.dialog != null && this.dialog.isShowing()) {
                    this.listener.onAdPresent();
                } else {
                    AdListResponse response = AdListParser.parse(listJson);
                    if (response.getCode() == 1) {
                        List items = response.getItems();
                        if (items != null && !items.isEmpty()) {
                            // Orientation comes from the constructor's context, not the activity
                            // passed in.
                            ScreenOrientationTpye orientation = getScreenOrientation(context);
                            List playable = new ArrayList();
                            String downloadDir = PrefsStore.getString(activity, "video_download");
                            Iterator iterator = items.iterator();

                            // The outer loop runs its body once and leaves through the break
                            // below. The inner loop gathers downloaded items: with six downloaded,
                            // four are added, and on the fifth the size check (4 > 3) stops the
                            // scan.
                            while (true) {
                                while (iterator.hasNext()) {
                                    AdItem item = (AdItem) iterator.next();
                                    String url = downloadDir +
                                            (orientation == ScreenOrientationTpye.LANDSCAPE ? item.landscapeUrl : item.portraitUrl);
                                    if (PrefsStore.isDownloaded(url)) {
                                        if(playable.size()>3){
                                            break;
                                        }
                                        playable.add(item);
                                    }
                                }

                                if (playable.isEmpty()) {
                                    this.listener.onAdFailed("No Ads");
                                } else {
                                    this.dialog = new InterstitialDialog(activity, this);

                                    // Several items are shown as collected; a single item is
                                    // copied into a fresh list, leaving out a null entry.
                                    if (playable.size() > 1) {
                                        this.dialog.show(playable, orientation, this.listener);
                                    } else {
                                        AdItem single = (AdItem) playable.get(0);
                                        List singleList = new ArrayList();
                                        if (single != null) {
                                            singleList.add(single);
                                        }
                                        this.dialog.show(singleList, orientation, this.listener);
                                    }
                                }
                                break;
                            }
                        } else {
                            this.listener.onAdFailed("No Ads");
                        }
                    } else {
                        this.listener.onAdFailed(response.getMessage());
                    }
                    // Runs once the cached list is non-empty and no dialog is showing, whether the
                    // ad was shown or failed.
                    startDianViewService(activity);
                }
            }
        } else {
            this.listener.onAdFailed("InterstitialAd init error,See More logs while new InterstitialAd");
        }

    }
}
