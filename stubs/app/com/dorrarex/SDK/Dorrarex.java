// Stand-in for the DorraRex ad SDK's engine: loads the ad whose video and end card files a run
// names (videoPath, endCardPath; the real engine downloads them), shows it in
// InterstitialFADActivity and passes the screen's events on to the listener, on the main thread.
package com.dorrarex.SDK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.util.Map;

public class Dorrarex {
	public interface Listener {
		void onAdLoaded();

		void onAdFailed(String reason);

		void onAdEvent(AdEventType type, float value);
	}

	/** Where a run puts the ad's files. */
	public static String videoPath, endCardPath;
	private static Dorrarex instance;
	private final Handler main = new Handler(Looper.getMainLooper());
	private Listener listener;
	private String adId;
	private int loads;

	public static synchronized Dorrarex sharedInstance() {
		if (instance == null) instance = new Dorrarex();
		return instance;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	public boolean isReady() {
		return adId != null;
	}

	public void loadAd(Context context, String appId, String placementId) {
		main.post(() -> {
			boolean found = videoPath != null && endCardPath != null && new File(videoPath).isFile() && new File(endCardPath).isFile();
			adId = found ? placementId + "-" + ++loads : null;
			if (listener == null) return;
			if (found) listener.onAdLoaded();
			else listener.onAdFailed("no ad");
		});
	}

	/** Uses up the loaded ad; false when none is loaded. */
	public boolean showAd(Activity activity) {
		if (adId == null) return false;
		boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		activity.startActivity(new Intent(activity, InterstitialFADActivity.class)
				.putExtra("adid", adId).putExtra("path", videoPath).putExtra("mp4URL", "file://" + videoPath)
				.putExtra("isStreamingVideo", false).putExtra("iecOrientionType", portrait ? 2 : 1)
				.putExtra("autorotation", false).putExtra("isPortrait", portrait).putExtra("endcard", endCardPath));
		adId = null;
		return true;
	}

	public void reportEvent(AdEventType type, float value) {
		Log.d("Dorrarex", "event " + type + " " + value);
		main.post(() -> {
			if (listener != null) listener.onAdEvent(type, value);
		});
	}

	public void reportShare(Map data) {
		Log.d("Dorrarex", "share " + data);
	}
}
