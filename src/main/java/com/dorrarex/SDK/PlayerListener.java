package com.dorrarex.SDK;

/**
 * Events of VideoFragment's player. The int arguments are playback seconds: the video's length for
 * onPlayerStart, the position reached for the others.
 */
public interface PlayerListener {
	void onPlayerStart(int seconds);

	void onSoundMuteChanged(boolean isMute, int seconds);

	void onPlayerSkip(int seconds);

	void onPlayerError(Error error);

	/** The video played to its end; onPlayerFinished follows. */
	void onAdFinished();

	void onPlayerFinished();
}
