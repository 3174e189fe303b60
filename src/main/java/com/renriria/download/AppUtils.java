/*
 * Helpers for the download side. They choose where APKs are saved and tell the wall screen that
 * its content has loaded. They check install and APK state through the SDK's own AppUtils, and
 * they report an activation. Every check reads QuMiConnect.ctx, so QmOs's constructor must have
 * set it before any of these run.
 */
package com.renriria.download;

import android.content.Context;
import android.os.Environment;

import com.valneno.sdkoffer.QuMiActivity;
import com.valneno.sdkoffer.QuMiConnect;

import java.io.File;

public final class AppUtils {

    /**
     * 安装包存放目录, 以分隔符结尾
     */
    public static String getSaveDir(Context context) {
        return getApkDir(context) + File.separator;
    }

    /**
     * 安装包存放目录 (DownloadThread的saveDir): 有外部存储时在外部存储, 否则在应用的files目录
     */
    static String getApkDir(Context context) {
        // Example: with external storage mounted, getApkDir returns that storage's absolute path;
        // with it removed, it returns the app's files folder. getSaveDir then adds the trailing
        // separator.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            return Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return context.getFilesDir().getPath();
    }

    /**
     * 广告墙显示之后: 刷新按钮重新显示, 停止旋转
     */
    public static void onContentLoaded() {
        QuMiActivity.updatestate.sendEmptyMessage(9);
        QuMiActivity.updatestate.sendEmptyMessage(11);
    }

    static boolean isAdInstalled(String packageName, String adId) {
        return com.valneno.sdkoffer.AppUtils.isPackageInstalled(QuMiConnect.ctx, packageName);
    }

    static boolean checkInstallState(String packageName, String adId) {
        return isAdInstalled(packageName, adId);
    }

    static boolean hasDownloadedApk(String appName) {
        return com.valneno.sdkoffer.AppUtils.apkExists(QuMiConnect.ctx, appName);
    }

    /**
     * 上报激活, 调用者已检查过间隔
     */
    static void startActiveTracking(String adId, String trackId, String packageName) {
        // The count is read from the qumiactan preferences under adId plus actcount and is 0 when
        // absent. Integer.parseInt throws NumberFormatException when adId is not a decimal
        // integer.
        int actCount = new PrefStore(QuMiConnect.ctx, "qumiactan").getInt(adId + "actcount");
        new InstallCheckTask(QuMiConnect.ctx, packageName, adId, null, trackId, QuMiActivity.mURLParams)
                .reportActive(Integer.parseInt(adId), actCount, trackId);
    }
}
