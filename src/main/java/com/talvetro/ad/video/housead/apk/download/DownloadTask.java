/*
 * Runs one APK download on whatever thread executes it. run reads the row for taskID and requests
 * jumpUrl, with a Range header when a partial file exists. It writes the body at the right offset
 * and records size and status in the download table. Progress lives in volatile counters that
 * getDownloadProgress reads from other threads, and pause stops the loop via mPaused. Each run
 * ends in one of onDownloadCancel, onDownloadPause, onDownloadComplete or onDownloadException.
 */
package com.talvetro.ad.video.housead.apk.download;

import android.content.ContentValues;
import android.util.Log;

import com.talvetro.ad.video.housead.database.AdInfoDB;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Downloads the APK of one row of the download table (found by productId) to its packagePath,
 * resuming a partial file with a Range request. _status in the table: 2 paused, 3 downloading,
 * 4 completed, 5 failed; _size holds the full length.
 */
public class DownloadTask implements Runnable {

	private static final String TAG = "HouseAd_DownloadTask";

	public final String taskID;
	/** Only its connection and socket timeouts are used. */
	public DefaultHttpClient httpClient;
	public DownloadTaskListener taskListener;
	public AdInfoDB.Item databaseItem;
	public String adId;
	public String originalityId;
	public String adUnitId;
	public boolean showProgress;
	/** True when the server resumed a partial file. */
	public boolean isRange;
	private boolean isSilenceDownload;
	private volatile boolean mPaused;
	private volatile long mDownloaded;
	/**
	 * -1 while the full length is unknown; progress then reads 0.
	 */
	private volatile long mTotal = -1;

	public DownloadTask(String productId) {
		taskID = productId;
	}

	public boolean isSilenceDownload() {
		return isSilenceDownload;
	}

	public void setSilenceDownload(boolean silenceDownload) {
		isSilenceDownload = silenceDownload;
	}

	/** Stops the transfer at the next read; the partial file is kept for a later resume. */
	public void pause() {
		mPaused = true;
	}

	/** Fraction done, 0..1. */
	public float getDownloadProgress() {
		// e.g. 1000 of 5000 bytes gives 0.2.
		return mTotal > 0 ? (float) mDownloaded / mTotal : 0f;
	}

	@Override
	public void run() {
		databaseItem = AdInfoDB.queryDownloadItem(taskID);
		if (databaseItem == null) { // 下载记录已删除
			taskListener.onDownloadCancel(this);
			return;
		}
		HttpURLConnection conn = null;
		// Starts as failed, so any exception before the transfer ends is recorded as 5.
		int status = 5;
		try {
			File file = new File(databaseItem.packagePath);
			file.getParentFile().mkdirs();
			// Bytes already on disk decide whether to resume; 0 requests the whole file.
			long start = file.isFile() ? file.length() : 0;
			conn = (HttpURLConnection) new URL(databaseItem.jumpUrl.trim()).openConnection();
			if (httpClient != null) {
				conn.setConnectTimeout(HttpConnectionParams.getConnectionTimeout(httpClient.getParams()));
				conn.setReadTimeout(HttpConnectionParams.getSoTimeout(httpClient.getParams()));
			}
			if (start > 0) {
				conn.setRequestProperty("Range", "bytes=" + start + "-");
			}
			int code = conn.getResponseCode();
			if (code == 416) { // 本地文件已不匹配，下次重新下载
				file.delete();
			}
			// A 416 also fails this check, so that run reports an exception and the next one
			// starts from an empty file.
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
				throw new IOException("HTTP " + code + " for " + databaseItem.jumpUrl);
			}
			isRange = code == HttpURLConnection.HTTP_PARTIAL;
			// A 200 reply is the whole file even if a range was asked for, so writing restarts at
			// 0 and setLength below truncates the old partial data.
			if (!isRange) {
				start = 0;
			}
			long length = conn.getContentLengthLong();
			mDownloaded = start;
			// On a 206 the content length counts only the remaining bytes: e.g. 1000 bytes on disk
			// and a length of 4000 give a total of 5000 and progress starting at 20%.
			mTotal = length < 0 ? -1 : start + length;
			ContentValues values = new ContentValues();
			values.put("_size", mTotal);
			values.put("_status", 3);
			AdInfoDB.updateDownloadLog(taskID, values);
			taskListener.onDownloadStart(this);

			// Starts from the resumed percent, so onDownloadChange fires only when the value moves
			// past it.
			int percent = (int) (getDownloadProgress() * 100);
			try (InputStream in = conn.getInputStream(); RandomAccessFile out = new RandomAccessFile(file, "rw")) {
				out.setLength(start);
				out.seek(start);
				byte[] buffer = new byte[16384];
				int n;
				// mPaused is checked before each read, so a pause takes effect after at most one
				// more 16 KB buffer.
				while (!mPaused && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					mDownloaded += n;
					int p = (int) (getDownloadProgress() * 100);
					if (p != percent) {
						percent = p;
						taskListener.onDownloadChange(this, p);
					}
				}
			}
			// A stream that ends short of the known total fails, e.g. 4990 of 5000 gives 5; with
			// no known total any full read counts as complete.
			status = mPaused ? 2 : (mTotal < 0 || mDownloaded == mTotal) ? 4 : 5;
		} catch (Exception e) {
			Log.w(TAG, "download " + taskID + " failed", e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		// Written after the connection is closed, whatever the outcome, and before the matching
		// listener call.
		setStatus(status);
		if (status == 2) {
			taskListener.onDownloadPause(this);
		} else if (status == 4) {
			taskListener.onDownloadComplete(this);
		} else {
			taskListener.onDownloadException(this);
		}
	}

	private void setStatus(int status) {
		ContentValues values = new ContentValues();
		values.put("_status", status);
		AdInfoDB.updateDownloadLog(taskID, values);
	}
}
