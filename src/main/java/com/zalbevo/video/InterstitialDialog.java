/*
 * Plays an interstitial video in a full-screen black dialog: one ad is picked at random, its
 * downloaded file plays in a VideoView, and a corner button closes the dialog. Every way of
 * dismissing stops playback. A play error dismisses the dialog and reports the failure to the
 * listener.
 */
package com.zalbevo.video;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.List;
import java.util.Random;

/**
 * Full-screen dialog that plays the downloaded video of one of the given ads, with a close button.
 */
class InterstitialDialog extends Dialog {
    private final InterstitialAd ad;

    InterstitialDialog(Activity activity, InterstitialAd ad) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.ad = ad;
    }

    void show(List items, ScreenOrientationTpye orientation, final InterstitialAdListener listener) {
        // The list must not be empty, because nextInt(0) throws; with 3 items the index is 0, 1 or
        // 2, each equally likely.
        AdItem item = (AdItem) items.get(new Random().nextInt(items.size()));
        // The path is the stored download folder plus the url, the same path DianViewService
        // writes to. Every orientation except LANDSCAPE, AUTO included, plays the portrait video.
        String path = PrefsStore.getString(getContext(), "video_download")
                + (orientation == ScreenOrientationTpye.LANDSCAPE ? item.landscapeUrl : item.portraitUrl);
        FrameLayout root = new FrameLayout(getContext());
        root.setBackgroundColor(Color.BLACK);
        final VideoView video = new VideoView(getContext());
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the video fills the dialog and the
        // button takes its text's size.
        root.addView(video, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        TextView close = new TextView(getContext());
        close.setText("\u2715");
        close.setTextColor(Color.WHITE);
        close.setTextSize(24);
        close.setPadding(30, 30, 30, 30);
        close.setOnClickListener(v -> dismiss());
        root.addView(close, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        setContentView(root);
        // Stopping on dismiss frees the player whether the button, the back key or an error ended
        // the ad.
        setOnDismissListener(d -> video.stopPlayback());
        video.setOnErrorListener((mp, what, extra) -> {
            dismiss();
            listener.onAdFailed("Video play error " + what);
            // Returning true marks the error as handled, so VideoView shows no error dialog and
            // fires no completion.
            return true;
        });
        video.setVideoPath(path);
        video.start();
        show();
        Log2.log("InterstitialAd " + ad.placementId + " plays " + path);
        // onAdPresent comes right after show, before playback is known to work; a later error
        // still reaches onAdFailed.
        listener.onAdPresent();
    }
}
