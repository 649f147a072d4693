package com.dorrarex.SDK;

import android.app.Fragment;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.util.function.Consumer;

/**
 * Plays the ad's video full screen in a VideoView, with a mute toggle and, for interstitials
 * ("inter"), a skip button. Reports start, mute changes, skip, error and the end to the
 * PlayerListener; only the first of skip, error and end is reported.
 */
public class VideoFragment extends Fragment {
	/** Implemented by the activity that holds the fragment. */
	public interface Host {
	}

	private static final String TAG = "VideoFragment";
	private PlayerListener listener;
	private VideoView videoView;
	private MediaPlayer player;
	private boolean muted, ended;

	public static VideoFragment newInstance(String videoUri, String adType) {
		VideoFragment fragment = new VideoFragment();
		Bundle args = new Bundle();
		args.putString("videoUri", videoUri);
		args.putString("adType", adType);
		fragment.setArguments(args);
		return fragment;
	}

	public void setPlayerListener(PlayerListener listener) {
		this.listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout root = new FrameLayout(getActivity());
		root.setBackgroundColor(Color.BLACK);
		videoView = new VideoView(getActivity());
		root.addView(videoView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
		final Button mute = new Button(getActivity());
		mute.setText("Mute");
		root.addView(mute, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
		mute.setOnClickListener(v -> {
			muted = !muted;
			mute.setText(muted ? "Unmute" : "Mute");
			applyVolume();
			if (listener != null) listener.onSoundMuteChanged(muted, seconds());
		});
		if ("inter".equals(getArguments().getString("adType"))) {
			Button skip = new Button(getActivity());
			skip.setText("Skip");
			root.addView(skip, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
			skip.setOnClickListener(v -> {
				int at = seconds();
				videoView.stopPlayback();
				end(l -> l.onPlayerSkip(at));
			});
		}
		videoView.setOnPreparedListener(mp -> {
			player = mp;
			applyVolume();
			videoView.start();
			if (listener != null) listener.onPlayerStart(mp != null ? mp.getDuration() / 1000 : 0);
		});
		videoView.setOnCompletionListener(mp -> end(l -> {
			l.onAdFinished();
			l.onPlayerFinished();
		}));
		videoView.setOnErrorListener((mp, what, extra) -> {
			end(l -> l.onPlayerError(new Error("video error " + what + "/" + extra)));
			return true;
		});
		String uri = getArguments().getString("videoUri");
		Logger.debug(TAG, "play " + uri);
		videoView.setVideoURI(Uri.parse(uri));
		return root;
	}

	private int seconds() {
		return videoView.getCurrentPosition() / 1000;
	}

	private void applyVolume() {
		if (player != null) player.setVolume(muted ? 0f : 1f, muted ? 0f : 1f);
	}

	private void end(Consumer<PlayerListener> report) {
		if (ended) return;
		ended = true;
		if (listener != null) report.accept(listener);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (player != null && !ended) videoView.start();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (!ended) videoView.pause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		videoView.stopPlayback();
	}
}
