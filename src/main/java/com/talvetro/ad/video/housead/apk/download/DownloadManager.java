/*
 * Downloads advertised APKs, shows their progress, pause, continue and install notifications, and
 * reports each stage as a broadcast and an analytics event. Each download is a DownloadTask run on
 * a shared executor and kept in mDownloadTasks under a product id, falling back to the download
 * URL when the id is empty; the task reports back through the DownloadTaskListener methods.
 * AdInfoDB keeps the download records, which are used to resume unfinished downloads on active()
 * and when Wi-Fi connects. Receivers registered in active() handle notification clicks, cancel
 * requests, storage ejection and package installs, so active() must run before those events are
 * handled and before a download completes, since onDownloadComplete reads mFunConfig.
 */
package com.talvetro.ad.video.housead.apk.download;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.talvetro.ad.video.housead.AnalysisBuilder;
import com.talvetro.ad.video.housead.HouseAdVideoConfig;
import com.talvetro.ad.video.housead.apk.installnotice.InstallNoticeManager;
import com.talvetro.ad.video.housead.apk.installnotice.PushShortcutManager;
import com.talvetro.ad.video.housead.bean.AdConfig;
import com.talvetro.ad.video.housead.database.AdInfoDB;
import com.talvetro.ad.video.housead.utils.ContextUtil;
import com.talvetro.ad.video.housead.utils.ThreadPoolExecutorManger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 管理广告应用下载器，实现断点续传，广告安装反馈通知功能。
 * 
 */
public class DownloadManager implements DownloadTaskListener {

	private static final String TAG = "HouseAd_DownloadManager";

	private static final int TYPE_NOTIFY_PAUSE = 1; // 暂停或下载中
	private static final int TYPE_NOTIFY_CONTINUE = 2; // 继续下载
	private static final int TYPE_NOTIFY_INSTALL = 3; // 安装应用

	/**
	 * Broadcast actions for this manager's own receivers; the pause and continue actions arrive
	 * from the PendingIntents built below.
	 */
	public static final String AD_DOWNLOAD_CANCEL = "ss_download_cancel";
	public static final String AD_DOWNLOAD_CONTINUE_ACTION = "ss_download_continue_action";
	public static final String AD_DOWNLOAD_PAUSE_ACTION = "ss_download_pause_action";

	/**
	 * Actions of the status broadcasts sent by downloadCallback, each carrying the productId extra
	 * and, when known, packagePath.
	 */
	public static final String CB_ACTION_START = "ss_cb_start";// 下载开始回调
	public static final String CB_ACTION_PAUSE = "ss_cb_pause";// 下载暂停回调
	public static final String CB_ACTION_COMPLETED = "ss_cb_completed";// 下载完成回调
	public static final String CB_ACTION_EXCEPTION = "ss_cb_exception";// 下载异常回调
	public static final String CB_ACTION_CANCEL = "ss_cb_cancel";// 下载取消回调


	/**
	 * Single shared instance, created lazily by getDefault.
	 */
	private static DownloadManager sInstance;

	private Context mContext;
	private boolean mActive;
	private InstallNoticeManager mInstallNoticeManager;
	private BroadcastReceiver mDownloadReceiver;
	private BroadcastReceiver mPauseAndContinueReceiver;
	private BroadcastReceiver mMountReceiver;
	private BroadcastReceiver mApkInstallReceiver;
	/**
	 * Ad data from the most recent download(Intent) call only; onMessageReceived compares
	 * installed packages against it, so an install of an earlier ad's package does not match once
	 * a newer download has replaced it.
	 */
	private AdConfig mAdconfigBean;
	/**
	 * Shared by every task that startTask creates after download() sets it, including tasks
	 * resumed from the database; true means no notifications are shown for that task.
	 */
	private boolean isSilenceDownload;
	private NotificationManager mNotificationManager;
	/**
	 * Bound to the main looper so that work posted from download threads (progress notices,
	 * toasts) runs on the UI thread.
	 */
	private static Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mTipOrigin;
	private AdInfoDB.FunConfig mFunConfig;
	/**
	 * Running tasks keyed by product id, or by jumpUrl when the id is empty; a key is removed when
	 * its task pauses, fails, is cancelled or completes.
	 */
	private HashMap<String, DownloadTask> mDownloadTasks = new HashMap<>();

	/**
	 * Keeps the application context so the singleton does not hold on to a caller's Activity.
	 */
	private DownloadManager(Context context) {
		mContext = context.getApplicationContext();
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance; later calls ignore
	 * their context argument.
	 */
	public synchronized static DownloadManager getDefault(Context context) {
		if (sInstance == null) {
			sInstance = new DownloadManager(context);
		}
		return sInstance;
	}

	/**
	 * Repeated calls return at once because of mActive. The feature switches start out all off
	 * until updateFunConfig supplies real values; receivers are registered and the install notice
	 * manager is activated before downloads left unfinished in the database are restarted.
	 */
	public void active() {
		if (mActive)
			return;

		mActive = true;
		//检查功能开关
		mFunConfig = new AdInfoDB.FunConfig();
		// With allow_download_pause false, the pause receiver ignores clicks and the progress text
		// offers no pause.
		mFunConfig.allow_download_pause = false;
		mFunConfig.allow_install_notice_voice = false;
		mFunConfig.allow_quit_valid = false;

		registerDownloadReceiver();
		registerPauseAndContinueReceiver();
		registerMountReceiver();
		registerApkInstallReceiver();
		activeInstallNoticeManager(mContext);

		resumeUnexpectedDownloads();

	}

	/**
	 * A null argument is ignored, so the current switches stay in force.
	 */
	public void updateFunConfig(AdInfoDB.FunConfig funConfig) {
		if (funConfig != null) {
			mFunConfig = funConfig;
		}
	}

	/**
	 * Unregisters only the receivers that were created; the fields and mActive keep their values.
	 */
	public void destroy() {
		Log.v(TAG, "销毁_destory()");
		if (mDownloadReceiver != null) {
			mContext.unregisterReceiver(mDownloadReceiver);
		}
		if (mPauseAndContinueReceiver != null) {
			mContext.unregisterReceiver(mPauseAndContinueReceiver);
		}
		if (mMountReceiver != null) {
			mContext.unregisterReceiver(mMountReceiver);
		}
		if (mApkInstallReceiver != null) {
			mContext.unregisterReceiver(mApkInstallReceiver);
		}
	}

	/**
	 * Reuses the InstallNoticeManager singleton and activates it on every call.
	 */
	private void activeInstallNoticeManager(Context context) {
		if (mInstallNoticeManager == null) {
			mInstallNoticeManager = InstallNoticeManager.getDefault(context);
		}
		mInstallNoticeManager.active();
	}

	/**
	 * 恢复数据库中未完成的下载
	 */
	private void resumeUnexpectedDownloads() {
		// Restarts each record from queryUnExpectedItems whose product id has no running task, so
		// a download that is already running is not started twice.
		ArrayList<AdInfoDB.Item> items = AdInfoDB.queryUnExpectedItems();
		if (items != null && items.size() > 0) {
			for (AdInfoDB.Item item : items) {
				//不在下载任务里，重新开始下载
				if (!mDownloadTasks.containsKey(item.productId)) {
					startTask(item.productId);
				}
			}
		}
	}

	/**
	 * Reads the ad's fields from the intent extras; jumpType 7 makes the download show
	 * notifications, any other value, including the default 0 when the extra is missing, makes it
	 * silent. A missing productName is derived from the URL.
	 */
	public void download(Intent intent) {
		String productId = intent.getStringExtra("productId");
		String productName = intent.getStringExtra("productName");
		String jumpUrl = intent.getStringExtra("jumpUrl");
		int jumpType = intent.getIntExtra("jumpType", 0);
		if (7 == jumpType) {
			isSilenceDownload = false;
		} else {
			isSilenceDownload = true;
		}
		Log.d(TAG, "jumpType-->" + jumpType + " isSilenceDownload-->" + isSilenceDownload);
		String packageName = intent.getStringExtra("packageName");
		String iconUrl = intent.getStringExtra("iconUrl");
		String adName = intent.getStringExtra("adName");
		String adId = intent.getStringExtra("adId");
		String originalityId = intent.getStringExtra("originalityId");
		String adUnitId = intent.getStringExtra("adUnitId");

		if (productName == null) {
			productName = DownloadUtils.getApkName(jumpUrl);
		}
		mAdconfigBean = intent.getParcelableExtra("data");
		startDownload(productName, jumpUrl, iconUrl, packageName, productId, adId, adName, originalityId, adUnitId);
	}

	/**
	 * 监听网络变化。网络切换WIFI时，恢复下载
	 * @param context
	 * @param intent
     */
	public void onNetworkChanged(Context context, Intent intent) {
		//监听网络状态变化
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Acts only on a connected Wi-Fi network; on a mobile network nothing is resumed.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
			boolean isWifi = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
			if (isWifi) {
				//wifi下载后台下载
				ArrayList<AdInfoDB.Item> items = AdInfoDB.queryExceptionDownload(2);
				// Each record is resumed only if its app is not yet installed and no task for it
				// is running; an empty product id falls back to jumpUrl, the same key that
				// startDownload uses.
				if (items != null && items.size() > 0) {
					for (AdInfoDB.Item item : items) {
						boolean isInstall = ContextUtil.isApplicationInstalled(mContext, item.packageName);
						if (!isInstall) { //没有安装
							if (item.productId == null || "".equals(item.productId)) {
								item.productId = item.jumpUrl;
							}
							if (!mDownloadTasks.containsKey(item.productId)) {
								startTask(item.productId);
							}
						} else {
							Log.d(TAG, item.packageName + " has already installed");
						}
					}
				}
			} else {
				//mobile
				if (HouseAdVideoConfig.DEBUG_LOG) {
					Log.d(TAG, "network change to wifi ");
				}
			}
		}
	}

	/**
	 * Handles cancel broadcasts: the request needs a cancel_type other than -1 and an md5 extra,
	 * which is passed to cancelDownload as the product id.
	 */
	private void registerDownloadReceiver() {
		if (mDownloadReceiver == null) {
			mDownloadReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					Log.d(TAG, "DownloadReceiver action:" + action);
					if (AD_DOWNLOAD_CANCEL.equals(action)) {
						int type = intent.getIntExtra("cancel_type", -1);
						// Checked before getExtras().getString(), because getExtras() returns null
						// when the intent has no extras.
						if (intent.getExtras() == null) return;
						String md5 = intent.getExtras().getString("md5");
						if (md5 != null && type != -1) {
							cancelDownload(md5, 0, false);
						}
					}
				}
			};

			IntentFilter filter = new IntentFilter();
			filter.addAction(AD_DOWNLOAD_CANCEL);

			if (Build.VERSION.SDK_INT >= 33) { // Android 14 refuses an app's own actions without the flag
				mContext.registerReceiver(mDownloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				mContext.registerReceiver(mDownloadReceiver, filter);
			}
		}
	}

	/**
	 * 点击通知栏暂停或继续下载
	 */
	private void registerPauseAndContinueReceiver() {
		// Pause clicks are honoured only when allow_download_pause is on; continue clicks restart
		// the task only when ContextUtil reports the server reachable, and otherwise show a toast.
		if (mPauseAndContinueReceiver == null) {
			mPauseAndContinueReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (AD_DOWNLOAD_PAUSE_ACTION.equals(action)) { //点击通知栏暂停
						if (mFunConfig == null) return;
						boolean isAllow = mFunConfig.allow_download_pause;
						if (!isAllow) return;
						Uri uri = intent.getData();
						// The product id travels as the URI fragment set by generatePauseIntent
						// and generateContinueIntent; "".endsWith(x) is true only for an empty x,
						// so this test rejects empty ids.
						String productId = uri.getFragment();
						if (productId != null  && !"".endsWith(productId)) {
							float process = intent.getFloatExtra("process", 0);
							cancelDownload(productId, process, true);
						}

					} else if (AD_DOWNLOAD_CONTINUE_ACTION.equals(action)) { //点击通知栏继续下载
						Uri uri = intent.getData();
						String productId = uri.getFragment();
						if (productId != null  && !"".endsWith(productId)) {
							boolean isNetworkValid = ContextUtil.isServerReachable(mContext);
							if (isNetworkValid) {
								//恢复下载
								startTask(productId);
							} else {
								//toast提示请检查网络
								makeToast("please check network");
							}
						}
					}
				}
			};

			IntentFilter filter = new IntentFilter();
			filter.addAction(AD_DOWNLOAD_CONTINUE_ACTION);
			filter.addAction(AD_DOWNLOAD_PAUSE_ACTION);
			filter.addCategory("android.intent.category.DEFAULT");
			filter.addDataScheme("download://");

			if (Build.VERSION.SDK_INT >= 33) { // Android 14 refuses an app's own actions without the flag
				mContext.registerReceiver(mPauseAndContinueReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				mContext.registerReceiver(mPauseAndContinueReceiver, filter);
			}
		}
	}

	/**
	 * Builds a fresh task with its own HTTP client and copies the ad ids from the database record;
	 * when a record exists the task shows progress.
	 */
	private void startTask(String productId) {
		DownloadTask task = new DownloadTask(productId);
		task.setSilenceDownload(isSilenceDownload);
		//设置http参数
		HttpParams httpParams = new BasicHttpParams();
		// Connection timeout is 30 s (30000 ms) and socket read timeout 60 s (60000 ms).
		HttpConnectionParams.setConnectionTimeout(httpParams, (int) TimeUnit.SECONDS.toMillis(30));
		HttpConnectionParams.setSoTimeout(httpParams, (int) TimeUnit.SECONDS.toMillis(60));
		DefaultHttpClient httpClient = new DefaultHttpClient(httpParams);
		task.httpClient = httpClient;
		task.taskListener = this;
		AdInfoDB.Item item = AdInfoDB.queryDownloadItem(productId);

		if (item != null) {
			task.adId = item.adId;
			task.originalityId = item.originalityId;
			task.adUnitId = item.adUnitId;
			task.showProgress = true;
		}

		//执行任务 (listed first: a fast task ends, and leaves the list, before execute returns)
		mDownloadTasks.put("" + productId, task);
		ThreadPoolExecutorManger.getInstance().getGeneralExecutor().execute(task);
	}

	/**
	 * An empty jumpUrl is rejected. If a valid APK for the URL is already on disk, it is installed
	 * unless the app is present, and the method returns in either case. Otherwise the key is the
	 * product id or jumpUrl: a running task with a record only starts showing progress, a running
	 * task without a record gets a record and a new task, and with no running task a missing
	 * record is written, while an existing record whose file is valid is installed directly.
	 */
	public void startDownload(String productName, String jumpUrl, String iconUrl, String packageName,
							  String adProductId, String adId, String adName, String originalityId, String adUnitId) {

		Log.d(TAG, "DownloadManager startDownload");

		if (TextUtils.isEmpty(jumpUrl)) {
			Log.w(TAG, "url is invalid!");
			return;
		}

		String packagePath = DownloadUtils.getApkPath(jumpUrl);
		// A file that exists but fails verification falls through to downloading it again.
		if (DownloadUtils.checkApkExist(jumpUrl)) {
			boolean isValid = ContextUtil.verifyApkAvailability(mContext, packagePath);
			if (isValid) {
				boolean isInstall = ContextUtil.isApplicationInstalled(mContext, packageName);
				if (!isInstall) {
					AnalysisBuilder.getInstance().postEvent(mContext, adProductId, adId,
							originalityId, adUnitId, HouseAdVideoConfig.POST_DOWNLOAD_APP_SUCCESS);
					AnalysisBuilder.getInstance().postEvent(mContext, adProductId, adId, originalityId, adUnitId, HouseAdVideoConfig.POST_INSTALL_APP);
					ContextUtil.installPackage(mContext, new File(packagePath));
				}

				return;
			}
		} else if (HouseAdVideoConfig.DEBUG_LOG) {
			Log.d(TAG, "Don't exist " + packagePath + " on sdcard");
		}

		String downloadMd5 = adProductId;
		if (downloadMd5 == null || "".equals(downloadMd5)) {
			downloadMd5 = jumpUrl;
		}
		// Running tasks are found under the same key that startTask stores them under.
		DownloadTask downloadTask = mDownloadTasks.get(downloadMd5);
		Log.d(TAG, "startDownload downloadTask-->" );

		if (downloadTask != null) {
			AdInfoDB.Item item = AdInfoDB.queryDownloadItem(downloadMd5);
			// With a record present the download is already under way, so only its notification is
			// switched on.
			if (item != null) { // 已开始下载
				downloadTask.showProgress = true;
			} else { // 第一次下载
				AdInfoDB.updateDownloadLog(mContext, downloadMd5, jumpUrl,
						packagePath, packageName, iconUrl, adName, productName,
						adId, originalityId, adUnitId);
				AnalysisBuilder.getInstance().postEvent(mContext, downloadMd5,
						adId, originalityId, adUnitId,
						HouseAdVideoConfig.POST_DOWNLOAD_APP);
				//开始下载
				startTask(downloadMd5);
			}
		} else {
			if (HouseAdVideoConfig.DEBUG_LOG) {
				Log.d(TAG, "downloadMd5:(" + downloadMd5 + ") don't exist in memory");
			}
			AdInfoDB.Item itemDatabase = AdInfoDB.queryDownloadItem(downloadMd5);
			if (itemDatabase == null) {
				AdInfoDB.updateDownloadLog(mContext, downloadMd5, jumpUrl,
						packagePath, packageName, iconUrl, adName, productName,
						adId, originalityId, adUnitId);

				if (HouseAdVideoConfig.DEBUG_LOG) {
					Log.d(TAG, "don't exist md5(" + downloadMd5 + ") on DB");
				}
			} else {
				if (HouseAdVideoConfig.DEBUG_LOG) {
					Log.d(TAG, "productId(" + downloadMd5 + ") exist on DB");
				}

				String filePath = itemDatabase.packagePath;

				//校验文件可用性
				boolean isValid = ContextUtil.verifyApkAvailability(mContext, filePath);
				// A complete, valid file from an earlier run is installed without downloading
				// again.
				if (isValid) {
					//直接安装
					AnalysisBuilder.getInstance().postEvent(mContext, downloadMd5,
							adId, originalityId, adUnitId, HouseAdVideoConfig.POST_INSTALL_APP);

					ContextUtil.installPackage(mContext, new File(filePath));
					return;
				}
			}
			//开始下载
			startTask(downloadMd5);
		}

	}

	/**
	 * 暂停adProductId对应的下载任务，非静默下载时弹出继续下载通知
	 * @param adProductId product ID
	 */
	private void cancelDownload(String adProductId, float updateProcess, boolean isPause) {
		// The running task is looked up through the record's productId, so an id with no database
		// record pauses nothing.
		AdInfoDB.Item item = AdInfoDB.queryDownloadItem(adProductId);
		if (item != null) {
			DownloadTask task = mDownloadTasks.get(item.productId);
			if (task != null) {
				task.pause();
				mDownloadTasks.remove(item.productId); // paused: its late progress must not replace the continue notice

				// Silent downloads get no continue notice; others replace their progress notice
				// with one, since both use the same notification id.
				if (!task.isSilenceDownload()) { //弹出通知
					makeNotifyByTask(task, TYPE_NOTIFY_CONTINUE);
				}
			}
		}
	}

	/* 发送下载状态回调广播
	*
	* */
	private void downloadCallback(String type, String adProductId, String path) {
		// The status type becomes the broadcast action; receivers read productId and, if present,
		// packagePath from the extras.
		Intent intent = new Intent(type);
		Bundle bundle = new Bundle();
		bundle.putString("productId", adProductId);
		if (path != null) {
			bundle.putString("packagePath", path);
		}
		intent.putExtras(bundle);
		mContext.sendBroadcast(intent);
	}

	///////////////////////////////////////////////////////////////////////////
	// Implements DownloadTaskListener methods
	///////////////////////////////////////////////////////////////////////////
	@Override
	public void onDownloadStart(DownloadTask task) {
		// The start broadcast is sent only when the task has a database record.
		if (HouseAdVideoConfig.DEBUG_LOG) {
			Log.d(TAG, "onDownloadStart--->" + task.taskID);
		}

		AdInfoDB.Item item = AdInfoDB.queryDownloadItem(task.taskID);
		if (item != null) {
			if (task.isRange) {  //断点续传

			}
			downloadCallback(CB_ACTION_START, item.productId, item.packagePath);
		}
	}

	/**
	 * Removing the key again after cancelDownload has already removed it is harmless for a
	 * HashMap.
	 */
	@Override
	public void onDownloadPause(DownloadTask task) {
		mDownloadTasks.remove(task.taskID);
		if (HouseAdVideoConfig.DEBUG_LOG) {
			Log.d(TAG, "onDownloadPause-->" + task.taskID);
		}
		AdInfoDB.Item item = AdInfoDB.queryDownloadItem(task.taskID);
		if (item != null) {
			downloadCallback(CB_ACTION_PAUSE, item.productId, item.packagePath);
		}
	}

	/**
	 * Removes the task and reports success, then verifies the file. A valid file gets an install
	 * notice, or its notice is cancelled when allow_quit_valid is on; tasks that show progress
	 * also open the system installer. The file is then handed to the install notice and shortcut
	 * managers. An invalid file is deleted.
	 */
	@Override
	public void onDownloadComplete(DownloadTask task) {
		if (HouseAdVideoConfig.DEBUG_LOG) {
			Log.e(TAG, "onDownloadComplete-->" + task.taskID);
		}

		mDownloadTasks.remove(task.taskID);

		AdInfoDB.Item item = AdInfoDB.queryDownloadItem(task.taskID);
		if (item != null) {
			AnalysisBuilder.getInstance().postEvent(mContext, task.taskID,
					task.adId, task.originalityId,
					task.adUnitId, HouseAdVideoConfig.POST_DOWNLOAD_APP_SUCCESS);

			downloadCallback(CB_ACTION_COMPLETED, item.productId, item.packagePath);

			//校验下载完成文件
			boolean isValid = ContextUtil.verifyApkAvailability(mContext, task.databaseItem.packagePath);
			// A valid file is needed before it is offered for installation, so a corrupt or
			// truncated download never reaches the installer.
			if (isValid) {
				if (!mFunConfig.allow_quit_valid) {
					if (!task.isSilenceDownload()) {
						//弹通知，不需要调用广告安装器，用户自己安装
						makeNotifyByTask(task, TYPE_NOTIFY_INSTALL);
					}
				} else { //取消通知
					mNotificationManager.cancel(task.taskID.hashCode());
				}

				if (task.showProgress) {
					Intent startIntent = new Intent(Intent.ACTION_VIEW);
					if (Build.VERSION.SDK_INT >= 24) {
						// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
						// non-Activity context.
						startIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
						Uri contentUri = FileProvider.getUriForFile(
								mContext,
								mContext.getApplicationContext().getPackageName() + ".provider",
								new File(task.databaseItem.packagePath));
						startIntent.setDataAndType(contentUri, "application/vnd.android.package-archive");
					} else {
						Uri install = Uri.fromFile(new File(task.databaseItem.packagePath));
						startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startIntent.setDataAndType(install, "application/vnd.android.package-archive");
					}

					Log.v(TAG, "startActivity");
	                AnalysisBuilder.getInstance().postEvent(mContext, task.taskID,
							task.adId, task.originalityId,
							task.adUnitId, HouseAdVideoConfig.POST_INSTALL_APP);
					mContext.startActivity(startIntent);
				}

				InstallNoticeManager.getDefault(mContext).addNotice(task.taskID, item.packageName, item.packagePath);
				//启动Push功能
				PushShortcutManager.getDefault(mContext).createShortcut(2,
						null, null, null, null, item.packagePath);

			} else {
				//文件不可用，删除
				File file = new File(task.databaseItem.packagePath);
				// The delete result is not checked; the next startDownload finds no valid file and
				// downloads again.
				file.delete();
				//校验未通过，安装包异常
				Log.e(TAG, task.databaseItem.packagePath + " had been deleted when downloading and the system actually do not throw IOException!");
			}
		}
	}

	/**
	 * Removes the task first, so a later continue click or network change can start a fresh one
	 * for the same key.
	 */
	@Override
	public void onDownloadException(DownloadTask task) {
		if (HouseAdVideoConfig.DEBUG_LOG) {
			Log.w(TAG, "onDownloadException-->" + task.taskID);
		}
		mDownloadTasks.remove(task.taskID);
		if (!task.isSilenceDownload()) {
			makeNotifyByTask(task, TYPE_NOTIFY_CONTINUE);
		}
		AdInfoDB.Item item = AdInfoDB.queryDownloadItem(task.taskID);
		if (item != null) {
			downloadCallback(CB_ACTION_EXCEPTION, item.productId, item.packagePath);
		}
	}

	/**
	 * Only removes the task and broadcasts the cancel; no notification is changed.
	 */
	@Override
	public void onDownloadCancel(DownloadTask task) {
		if (HouseAdVideoConfig.DEBUG_LOG) {
			Log.w(TAG, "onDownloadCancel-->" + task.taskID);
		}
		mDownloadTasks.remove(task.taskID);
		AdInfoDB.Item item = AdInfoDB.queryDownloadItem(task.taskID);
		if (item != null) {
			downloadCallback(CB_ACTION_CANCEL, item.productId, item.packagePath);
		}
	}

	/**
	 * Called with each progress step; notice updates are posted to the main thread, and the
	 * identity check there runs only after any pending pause, failure or completion has removed
	 * the task.
	 */
	@Override
	public void onDownloadChange(DownloadTask task, int updateProgress) {
		Log.d(TAG, "onDownloadChange process-->" + updateProgress);
		if (!task.isSilenceDownload()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mDownloadTasks.get(task.taskID) == task) { // a late one must not replace the end's notice
						makeNotifyByTask(task, TYPE_NOTIFY_PAUSE);
					}
				}
			});
		}
	}

	/**
	 * Posting to the main looper lets this be called from any thread.
	 */
	private void makeToast(final String text) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The product id is put into the URI fragment, which the pause receiver reads back. Because
	 * the data differs per product, PendingIntents for different products do not match each other
	 * even though all use request code 0; FLAG_ONE_SHOT lets each be sent once.
	 */
	private PendingIntent generatePauseIntent(String productId, float process) {
		Intent i = new Intent(AD_DOWNLOAD_PAUSE_ACTION);
		i.putExtra("download_md5", productId);
		i.putExtra("process", process);
		i.addCategory("android.intent.category.DEFAULT");
		i.setData(Uri.fromParts("download://", "id", "" + productId));
		i.setPackage(mContext.getPackageName());
		return PendingIntent.getBroadcast(mContext.getApplicationContext(), 0, i,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Same URI layout as the pause intent, so the continue receiver reads the id from the
	 * fragment; the name and time extras are not read by that receiver.
	 */
	private PendingIntent generateContinueIntent(String productId, String downloadName, long time) {
		Intent i = new Intent(AD_DOWNLOAD_CONTINUE_ACTION);
		i.putExtra("productId", productId);
		i.putExtra("download_name", downloadName);
		i.putExtra("download_time", time);
		i.addCategory("android.intent.category.DEFAULT");
		i.setData(Uri.fromParts("download://", "id", "" + productId));
		i.setPackage(mContext.getPackageName());
		return PendingIntent.getBroadcast(mContext.getApplicationContext(), 0, i,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * Opens the installer activity for the downloaded file when the notification is clicked.
	 */
	private PendingIntent generateInstallIntent(String packagePath) {

        Intent intent = ContextUtil.installIntent(mContext, new File(packagePath));
        return PendingIntent.getActivity(mContext.getApplicationContext(), 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
	}

	/**
	 * A task that does not show progress has its notification removed instead of updated; a task
	 * without a database record is skipped.
	 */
	private void makeNotifyByTask(DownloadTask task, int type) {
		if (task == null || task.databaseItem == null) return;
		if (!task.showProgress) {
			mNotificationManager.cancel(task.taskID.hashCode());
		} else {
			makeNotify(type, task.taskID, task.databaseItem.timeStamp,
					task.getDownloadProgress(), task.databaseItem.productName,
					task.databaseItem.packagePath, task.databaseItem.packageName,
					task.databaseItem.iconUrl, task.databaseItem.adName);
		}
	}

	/**
	 * Every notice for a product uses adProductId.hashCode() as its id, so progress, continue and
	 * install notices for one download replace one another. alarmTime is parsed with Long.valueOf,
	 * which throws NumberFormatException for a null or non-numeric string.
	 */
	private void makeNotify(int type, String adProductId, String alarmTime,
							float progress, String downloadName, String packagePath,
							String packageName, String iconUrl, String adName) {
		Log.d(TAG, "makeNotify");
		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
		builder.setSmallIcon(android.R.drawable.stat_sys_download);
		builder.setWhen(Long.valueOf(alarmTime));

		String appName = null;
		if (!TextUtils.isEmpty(adName)) {
			// When adName is non-empty the package name is used as the app name; otherwise the
			// app's own label is used.
			appName = packageName;
		}

		if (TextUtils.isEmpty(appName)) {
			appName = ContextUtil.getLabel(mContext);
		}

		//通知抬头
		String contentTitle;
		// With mTipOrigin set, the title names the source app, for example "Game  (来自:
		// com.example.app)".
		if (mTipOrigin) {
			contentTitle = adName + "  (来自: " + appName + ")";
		} else {
			if (!TextUtils.isEmpty(adName)) {
				contentTitle = adName;
			} else {
				contentTitle = downloadName;
			}
		}

		String contentMsg;
		if (mFunConfig != null && mFunConfig.allow_download_pause) {
			// "%%" yields a literal percent sign, so a percent string of 42 gives "已经下载：42%，点击暂停".
			contentMsg = String.format(Locale.getDefault(), "已经下载：%s%%，点击暂停", DownloadUtils.getProgressPercent(progress));
		} else {
			contentMsg = DownloadUtils.getProgressPercent(progress) + "%";
		}

		if (type == TYPE_NOTIFY_PAUSE) {
			Log.v(TAG, "TYPE_NOTIFY_PAUSE");
			builder.setContentTitle(contentTitle).setContentText(contentMsg);
			PendingIntent intent = generatePauseIntent(adProductId, progress);
			if (intent != null) {
				builder.setContentIntent(intent);
			}
			mNotificationManager.notify(adProductId.hashCode(), builder.build());
		} else if (type == TYPE_NOTIFY_CONTINUE) {
			Log.v(TAG, "TYPE_NOTIFY_COTINUE");
			builder.setContentTitle(contentTitle).setContentText("点击继续下载");
			PendingIntent intent = generateContinueIntent(adProductId, downloadName, Long.valueOf(alarmTime));
			if (intent != null) {
				builder.setContentIntent(intent);
			}
			mNotificationManager.notify(adProductId.hashCode(), builder.build());
		} else if (type == TYPE_NOTIFY_INSTALL) {
			Log.v(TAG, "TYPE_NOTIFY_INSTALL");
			builder.setContentTitle(contentTitle + " download complete");
			builder.setContentText("click install");
			builder.setAutoCancel(true);
			PendingIntent intent = generateInstallIntent(packagePath);
			if (intent != null) {
				builder.setContentIntent(intent);
			}
			mNotificationManager.notify(adProductId.hashCode(), builder.build());
		}
	}

	/**
	 * Strips the "package:" prefix from the data string; a package with no download record is only
	 * logged.
	 */
	public void onPackageAdded(Context c, Intent intent) {
		if (HouseAdVideoConfig.DEBUG_LOG) {
			Log.d(TAG, "package added");
		}
		String dataString = intent.getDataString();
		String packageName = dataString.replace("package:", "");
		AdInfoDB.Item item = AdInfoDB.queryDownloadedItemByPackageName(packageName);
		if (item == null) {
			if (HouseAdVideoConfig.DEBUG_LOG) {
				Log.d(TAG, "package:" + packageName + " don't exist in download table");
			}
		}
	}

	/**
	 * On storage ejection the shared database handle is closed and cleared; mounted and unmounted
	 * events do nothing.
	 */
	private void registerMountReceiver() {
		if (mMountReceiver == null) {
			mMountReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {

					if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
						//卸载挂载, 关闭数据库
						if (AdInfoDB.databaseHandler != null) {
							AdInfoDB.databaseHandler.close();
							AdInfoDB.databaseHandler = null;
						}
					} else if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
					}
				}
			};

			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_EJECT);
			// Media broadcasts carry a file URI, so the filter needs the "file" scheme to match
			// them.
			filter.addDataScheme("file");
			mContext.registerReceiver(mMountReceiver, filter);
		}
	}

	/**
	 * Forwards package added and replaced broadcasts to onMessageReceived; an intent without an
	 * action is dropped.
	 */
	private void registerApkInstallReceiver() {
		if (mApkInstallReceiver == null) {
			mApkInstallReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					Log.d(TAG, "apkIntsallReceiver onReceive");
					if (intent != null) {
						String action = intent.getAction();
						String infoExt = intent.getDataString();
						if (TextUtils.isEmpty(action)) {
							if (HouseAdVideoConfig.DEBUG_LOG) {
								Log.w(TAG, "intent failed");
							}
							return;
						}

						if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
							onMessageReceived(context, action, infoExt);
						} else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
							onMessageReceived(context, action, infoExt);
						}
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
			// Package broadcasts carry a package: URI, so without this scheme the filter would
			// match none of them.
			filter.addDataScheme("package");

			mContext.registerReceiver(mApkInstallReceiver, filter);
		}
	}

	/**
	 * Only an added package reports install success, and only when it matches the package of the
	 * most recent download() call; a replaced package is only logged.
	 */
	private void onMessageReceived(Context context, String action, String infoExt) {

		if (action == null || context == null) {
			if (HouseAdVideoConfig.DEBUG_LOG) {
				Log.w(TAG, "onMessageReceived params error!!!");
			}
			return;
		}
		Log.e(TAG, "Boardcast Receiver!");
		if (action.equals(Intent.ACTION_PACKAGE_ADDED)) {
			Log.v(TAG, "ACTION_PACKAGE_ADDED");
			//infoExt content:  datastring:package:com.xxxxx.yyy
			if (!TextUtils.isEmpty(infoExt) && infoExt.contains(":")) {
				// For "package:com.example.app" the split gives ["package", "com.example.app"], so
				// index 1 is the package name.
				String packageName = infoExt.split(":")[1];
				if (mAdconfigBean != null && packageName.equals(mAdconfigBean.packageName)) {
					Log.d(TAG, "AnalysisBuilder POST_INSTALL_APP_SUCCESS");
					AnalysisBuilder.getInstance().postEvent(mContext.getApplicationContext(),
							mAdconfigBean.requestId, mAdconfigBean.adId,
							mAdconfigBean.originalityId, mAdconfigBean.adUnitId,
							HouseAdVideoConfig.POST_INSTALL_APP_SUCCESS);
				}
				Log.d(TAG, "packageName-->" + packageName);
			}

		} else if (action.equals(Intent.ACTION_PACKAGE_REPLACED)) {
			Log.v(TAG, "ACTION_PACKAGE_REPLACED");
			//application 被替换
		}
	}
}
