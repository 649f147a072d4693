package com.talvetro.ad.video.housead.apk.installnotice;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.talvetro.ad.video.housead.database.AdInfoDB;
import com.talvetro.ad.video.housead.utils.ContextUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Puts a launcher shortcut that installs a downloaded APK, and records it in the shortcut table.
 */
public class PushShortcutManager {
    private static final String TAG = "HouseAd_PushShortcut";
    private static final String ACTION_INSTALL_SHORTCUT = "com.android.launcher.action.INSTALL_SHORTCUT";

    private static PushShortcutManager sInstance;
    private Context mContext;

    private PushShortcutManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized PushShortcutManager getDefault(Context context) {
        if (sInstance == null) {
            sInstance = new PushShortcutManager(context);
        }
        return sInstance;
    }

    /**
     * extras is the APK's path. A missing name comes from the APK's label (else its file name), the
     * shortcut's icon from the APK. An APK already given a shortcut, or no longer on disk, is skipped.
     * Synchronized: the download worker and the reminders call it at once, and the look-up and the
     * insert must be one step. From Android 8 on, the shortcut is requested through ShortcutManager,
     * as launchers no longer take the broadcast.
     */
    public synchronized void createShortcut(int type, String name, String url, String icon, String pkg, String extras) {
        if (extras == null || !new File(extras).isFile()) {
            Log.w(TAG, "no apk for shortcut: " + extras);
            return;
        }
        ArrayList<AdInfoDB.ShortcutRecord> records = AdInfoDB.queryShortcutRecords();
        for (int i = 0; records != null && i < records.size(); i++) {
            if (extras.equals(records.get(i).extras)) {
                return;
            }
        }
        if (name == null) {
            PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(extras, 0);
            if (info != null && info.applicationInfo != null) {
                info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = extras;
                name = info.applicationInfo.loadLabel(mContext.getPackageManager()).toString();
            } else {
                name = new File(extras).getName();
            }
        }
        AdInfoDB.ShortcutRecord record = new AdInfoDB.ShortcutRecord();
        record.type = type;
        record.name = name;
        record.url = url;
        record.icon = icon;
        record.pkg = pkg;
        record.extras = extras;
        AdInfoDB.insertShortcutRecord(record);

        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        installIntent.setDataAndType(Uri.fromFile(new File(extras)), "application/vnd.android.package-archive");
        BitmapDrawable apkIcon = ContextUtil.loadUninstallAPKIcon(mContext, extras);
        if (Build.VERSION.SDK_INT >= 26) {
            ShortcutInfo.Builder info = new ShortcutInfo.Builder(mContext, extras).setShortLabel(name).setIntent(installIntent);
            if (apkIcon != null && apkIcon.getBitmap() != null) {
                info.setIcon(Icon.createWithBitmap(apkIcon.getBitmap()));
            }
            mContext.getSystemService(ShortcutManager.class).requestPinShortcut(info.build(), null);
            return;
        }
        Intent shortcut = new Intent(ACTION_INSTALL_SHORTCUT);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, installIntent);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        shortcut.putExtra("duplicate", false);
        if (apkIcon != null && apkIcon.getBitmap() != null) {
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, apkIcon.getBitmap());
        }
        mContext.sendBroadcast(shortcut);
    }
}
