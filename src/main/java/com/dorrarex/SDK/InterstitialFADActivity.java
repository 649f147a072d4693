/*
 * Shows a full-screen interstitial that first plays a video fragment and then swaps in an end-card
 * ADFragment. Player callbacks post message 1 to a handler that holds the activity through a weak
 * reference. The handler calls switchFragment, which adds or shows the end card, removes the video
 * and applies the requested orientation. It does this at most once per activity. End-card and
 * player callbacks report ad events through the Dorrarex singleton, and the end card's close or
 * download path finishes the activity. The back key is swallowed.
 */
package com.dorrarex.SDK;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.Map;

public class InterstitialFADActivity extends Activity implements ADFragment.Host, VideoFragment.Host {
	private static final String TAG = "ContentValues";
	private final WeakActivityHandler handler = new WeakActivityHandler(this);
	private Fragment adFragment;
	@Nullable
	private Fragment videoFragment;
	private String endCardUrl;
	private int orientationType;
	/**
	 * Set on the first switch and never cleared, so every later switch request is a no-op.
	 */
	private boolean switching;

	/**
	 * Holding the activity weakly keeps queued messages from keeping a finished activity alive;
	 * message 1 is the only one acted on.
	 */
	private static class WeakActivityHandler extends Handler {

		@NonNull
		final WeakReference<InterstitialFADActivity> activityRef;

		WeakActivityHandler(InterstitialFADActivity activity) {
			this.activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(@NonNull Message msg) {
			Logger.debug(TAG, "handleMessage() called with: msg = [" + msg + "]");
			switch (msg.what) {
				case 1:
					activityRef.get().switchFragment();
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	}

	/**
	 * Finish, error and skip can each post message 1. Example: a skip followed by a finish posts
	 * two messages, and the second returns at the flag check.
	 */
	private synchronized void switchFragment() {
		if(!switching){
			switching = true;
			Logger.debug(TAG, "switchFragment() called with: fragment = [" + adFragment + "]");
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			if (adFragment == null) {
				closeActivity("");
			}
			// orientationType comes from the "iecOrientionType" extra: 1 selects sensor landscape,
			// 2 sensor portrait, and anything else unspecified. This overrides the lock set in
			// onCreate.
			switch (orientationType) {
				case 1:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					break;
				case 2:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					break;
				default:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					break;
			}
			// The end card is added on the first switch, and only shown if it is already attached.
			if (!adFragment.isAdded()) {
				transaction.add(android.R.id.content, adFragment, "ad").commit();
			} else {
				transaction.show(adFragment).commit();
			}
			// The video goes out in its own transaction. The field is then cleared so later code
			// never touches the removed fragment.
			if (videoFragment != null && videoFragment.isAdded()) {
				getFragmentManager().beginTransaction().remove(videoFragment).commit();
			}
			videoFragment = null;
		}
	}

	/**
	 * Reports a Close event with value 0, then finishes; time is only logged.
	 */
	private void closeActivity(String time) {
		Dorrarex.sharedInstance().reportEvent(AdEventType.AD_EVENT_TYPE_Close, 0f);
		Logger.debug(TAG, "close() called with: time = [" + time + "]");
		finish();
	}

	/**
	 * Reports the Share event before handing the data to reportShare.
	 */
	private void shareWeChat(Map data) {
		Dorrarex.sharedInstance().reportEvent(AdEventType.AD_EVENT_TYPE_Share, 0f);
		Logger.info(TAG, "WXShare");
		Dorrarex.sharedInstance().reportShare(data);
	}

	/**
	 * Reports Action and then closes, so a download also reports a Close event.
	 */
	private void download(String time) {
		Dorrarex.sharedInstance().reportEvent(AdEventType.AD_EVENT_TYPE_Action, 0f);
		Logger.debug(TAG, "download() called with: time = [" + time + "]");
		closeActivity("");
	}

	@Override
	public void onBackPressed() {
		Logger.debug(TAG, "onBackPressed() called");
	}


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getIntent().getStringExtra("adid");
		String videoPath = getIntent().getStringExtra("path");
		String mp4Url = getIntent().getStringExtra("mp4URL");
		boolean isStreamingVideo = getIntent().getBooleanExtra("isStreamingVideo", false);
		orientationType = getIntent().getIntExtra("iecOrientionType", 0);
		boolean autorotation = getIntent().getBooleanExtra("autorotation", false);
		boolean isPortrait = getIntent().getBooleanExtra("isPortrait", false);
		endCardUrl = "file://" + getIntent().getStringExtra("endcard");
		String videoUri = "file://" + videoPath;
		videoUri = isStreamingVideo ? mp4Url : videoUri;
		Logger.debug(TAG, "onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
		// Setup runs only on a fresh start. After a state restore, this instance leaves
		// adFragment, the handler wiring and the listeners unset.
		if (savedInstanceState == null) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			try {
				// With autorotation off, orientation is locked by isPortrait until switchFragment
				// applies orientationType.
				if (!autorotation) {
					if (isPortrait) {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
					} else {
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					}
				}
				videoFragment = VideoFragment.newInstance(videoUri, "inter");
				// The end card is built up front but is added only by switchFragment.
				adFragment = ADFragment.newInstance(endCardUrl, null);
				// Only the video goes into the content container at first.
				transaction.replace(android.R.id.content, videoFragment);
				transaction.commit();
				((ADFragment) adFragment).setAdFragmentListener(new ADFragmentListener() {
					@Override
					public void onDownload() {
						download("");
					}

					@Override
					public void onShare(Map data) {
						shareWeChat(data);
					}

					@Override
					public void onClose() {
						closeActivity("");
					}
				});
				((VideoFragment) videoFragment).setPlayerListener(new PlayerListener() {
					@Override
					public void onPlayerFinished() {
						Logger.debug(TAG, "OnPlayerFinished() called");
						// Posting to the handler instead of switching directly queues the swap
						// behind the callback.
						handler.sendEmptyMessage(1);
					}

					@Override
					public void onPlayerStart(int seconds) {
						Dorrarex.sharedInstance().reportEvent(AdEventType.AD_EVENT_TYPE_Play, seconds);
						// Rebuilds the end card if the reference was lost, so the later switch has
						// one to show.
						if (adFragment == null) {
							adFragment = ADFragment.newInstance(endCardUrl, null);
						}
						Logger.debug(TAG, "onPlayerStart() called");
					}

					@Override
					public void onPlayerError(Error error) {
						// An error still counts as Finished, and the end card is shown in place of
						// the video.
						Dorrarex.sharedInstance().reportEvent(AdEventType.AD_EVENT_TYPE_Finished, 0f);
						handler.sendEmptyMessage(1);
						Logger.error(TAG, "OnPlayerError() called with: error = [" + error + "]");
					}

					@Override
					public void onSoundMuteChanged(boolean isMute, int seconds) {
						if (isMute) {
							Dorrarex.sharedInstance().reportEvent(AdEventType.AD_EVENT_TYPE_Mute, seconds);
						} else {
							Dorrarex.sharedInstance().reportEvent(AdEventType.AD_EVENT_TYPE_UnMute, seconds);
						}
						Logger.debug(TAG, "OnSoundMuteChanged() called with: isMute = [" + isMute + "]");
					}

					@Override
					public void onAdFinished() {
						// Only reports the event; the fragment swap comes from onPlayerFinished,
						// error or skip.
						Dorrarex.sharedInstance().reportEvent(AdEventType.AD_EVENT_TYPE_Finished, 0f);
					}

					@Override
					public void onPlayerSkip(int seconds) {
						Logger.debug(TAG, "OnPlayerSkip() called");
						handler.sendEmptyMessage(1);
						Dorrarex.sharedInstance().reportEvent(AdEventType.AD_EVENT_TYPE_Skip, seconds);
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

	}
}
