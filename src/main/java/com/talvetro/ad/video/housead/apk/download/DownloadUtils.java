package com.talvetro.ad.video.housead.apk.download;

import com.talvetro.ad.video.housead.HouseAdVideoConfig;
import com.talvetro.ad.video.housead.utils.Utils;

import java.io.File;

public class DownloadUtils {

	/**
	 * The URL's last path segment without its query, e.g. "http://h/a/game.apk?x=1" gives
	 * "game.apk"; a segment that is not an .apk name gives the URL's md5 + ".apk".
	 */
	public static String getApkName(String url) {
		String name = url.trim().replaceAll("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1);
		return name.toLowerCase().endsWith(".apk") ? name : Utils.md5(url.trim()) + ".apk";
	}

	/** Where the APK of this URL is (or is being) downloaded. */
	public static String getApkPath(String url) {
		return HouseAdVideoConfig.AD_APK_ROOT_PATH + getApkName(url);
	}

	/** A file is at the APK's path; it may still be partial, callers verify it. */
	public static boolean checkApkExist(String url) {
		return new File(getApkPath(url)).isFile();
	}

	/** A progress fraction (0..1) as whole percent text, e.g. 0.456f gives "45". */
	public static String getProgressPercent(float progress) {
		return String.valueOf((int) (Math.max(0f, Math.min(1f, progress)) * 100));
	}
}
