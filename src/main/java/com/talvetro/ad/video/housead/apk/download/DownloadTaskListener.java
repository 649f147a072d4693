package com.talvetro.ad.video.housead.apk.download;

/**
 * Progress and end of a DownloadTask, called on the task's worker thread.
 */
public interface DownloadTaskListener {

	void onDownloadStart(DownloadTask task);

	void onDownloadPause(DownloadTask task);

	void onDownloadComplete(DownloadTask task);

	void onDownloadException(DownloadTask task);

	void onDownloadCancel(DownloadTask task);

	/** updateProgress is the new whole percent, reported only when it changes. */
	void onDownloadChange(DownloadTask task, int updateProgress);
}
