/*
 * Decides what a click on an offer does, based on the JSON the page sends: launch the app if
 * installed, restart or wait on a download, open the installer for a finished APK, or start a new
 * download. Launched apps may trigger activation tracking, sharing the acttime and acttimeann keys
 * in qumiactan with ActiveCheckTask. Download state is read from qumiAppStats, whose dStart and
 * dFinishTime keys DownloadThread writes. Page updates go through QuMiActivity.updatestate, where
 * what 0 carries a JavaScript call for the web page and what 2 carries a text message.
 */
package com.renriria.download;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valneno.sdkoffer.HttpUtils;
import com.valneno.sdkoffer.QuMiActivity;
import com.valneno.sdkoffer.QuMiConnect;
import com.valneno.sdkoffer.QuMiNotifier;

import java.io.File;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告点击处理器
 * 处理广告点击事件，包括安装、激活、下载等流程
 */
public final class AdClickHandler {

    /**
     * Created lazily by getInstance; handleAdResponse is static and does not use it.
     */
    private static AdClickHandler instance = null;

    private AdClickHandler() {
    }

    /**
     * Synchronized so two threads calling it for the first time at once still get the same
     * instance.
     */
    public static synchronized AdClickHandler getInstance() {
        if (instance == null) {
            instance = new AdClickHandler();
        }
        return instance;
    }

    /**
     * 处理广告点击响应数据
     * @param jsonData 广告数据JSON字符串
     */
    public static void handleAdResponse(String jsonData) {
        // All six keys must be present; a missing one throws JSONException, which is only printed,
        // and nothing else happens.
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            String adIdStr = jsonObject.getString("ad_id");
            String appNameStr = jsonObject.getString("app_name");
            String packageNameStr = jsonObject.getString("package_name");
            String downloadUrlStr = jsonObject.getString("download_url");
            String tipsTextStr = jsonObject.getString("tips_text");
            String trackIdStr = jsonObject.getString("track_id");

            // 检查应用是否已安装
            boolean isInstalled = AppUtils.isAdInstalled(packageNameStr, adIdStr);
            if (isInstalled) {
                // 应用已安装，尝试启动应用进行激活
                Handler stateHandler = QuMiActivity.updatestate;
                // The tips text is posted as a Runnable, so StateMessageTask runs on the handler's
                // thread.
                Runnable tipsTask = new StateMessageTask(tipsTextStr);
                stateHandler.post(tipsTask);
                Message message = new Message();
                message.what = 0;
                message.obj = "javascript:updateState(" + adIdStr + ", 1)";
                QuMiActivity.updatestate.sendMessage(message);

                Context context = QuMiConnect.ctx;
                // The app is launched before the timing check, so every click opens it even when
                // no new activation is tracked.
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageNameStr);
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                QuMiConnect.ctx.startActivity(launchIntent);

                PrefStore actStatePref = new PrefStore(QuMiConnect.ctx, "qumiactan");
                actStatePref.getInt(adIdStr + "actcount");
                long lastActTime = actStatePref.getLong(adIdStr + "acttime");

                // 检查是否需要重新激活（至少间隔20秒）
                if (System.currentTimeMillis() - lastActTime >= 20000) {
                    actStatePref = new PrefStore(QuMiConnect.ctx, "qumiactan");
                    // Writing acttime here makes any second click within 20 s skip tracking.
                    actStatePref.put(adIdStr + "acttime", System.currentTimeMillis());

                    // With dcflg set, tracking also waits until more than 30 s have passed since
                    // acttimeann, which ActivateReportTask writes on each successful report.
                    if (QuMiConnect.dcflg) {
                        actStatePref = new PrefStore(QuMiConnect.ctx, "qumiads");
                        actStatePref.getInt(packageNameStr + "dur");
                        actStatePref = new PrefStore(QuMiConnect.ctx, "qumiactan");
                        long validActTime = actStatePref.getLong(adIdStr + "acttimeann");
                        if (System.currentTimeMillis() - validActTime > 30000) {
                            AppUtils.startActiveTracking(adIdStr, trackIdStr, packageNameStr);
                        }
                    } else {
                        AppUtils.startActiveTracking(adIdStr, trackIdStr, packageNameStr);
                    }
                }
            } else {
                // 检查安装包是否已下载
                boolean isApkDownloaded = AppUtils.hasDownloadedApk(appNameStr);
                if (isApkDownloaded) {
                    PrefStore downloadStatePref = new PrefStore(QuMiConnect.ctx, "qumiAppStats");
                    // Both timestamps come from qumiAppStats and are keyed by the app name, not
                    // the ad id.
                    long finishTime = downloadStatePref.getLong(appNameStr + "dFinishTime");
                    long lastDownloadTime = downloadStatePref.getLong(appNameStr + "dStart");

                    // When the finish time equals this constant, the download is handled as
                    // unfinished. A new DownloadThread starts only if more than 50 s have passed
                    // since dStart: at 60 s it restarts, while at 30 s the page only gets a what-2
                    // message.
                    if (finishTime == 1111111111) {
                        // 下载未完成，检查是否需要重新下载
                        if (System.currentTimeMillis() - lastDownloadTime > 50000) {
                            DownloadThread downloadThread = new DownloadThread(downloadUrlStr, Integer.parseInt(adIdStr), appNameStr, packageNameStr, trackIdStr);
                            downloadThread.start();
                        } else {
                            Message message = new Message();
                            message.what = 2;
                            message.obj = "下载中,不需要重复点击";
                            QuMiActivity.updatestate.sendMessage(message);
                        }
                    } else {
                        // 下载已完成，打开安装界面
                        final Timer installTimer = new Timer();
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(Uri.fromFile(new File(QuMiActivity.fspath + appNameStr + ".apk")), "application/vnd.android.package-archive");
                        QuMiConnect.ctx.startActivity(intent);

                        // The installer was only just opened and runs on its own, so this finds
                        // the package only if it was already present; otherwise InstallCheckTask
                        // does the check later.
                        boolean isFlgInstalled = AppUtils.isAdInstalled(packageNameStr, adIdStr);
                        if (isFlgInstalled) {
                            Message message = new Message();
                            message.what = 0;
                            message.obj = "javascript:updateState(" + adIdStr + ", 1)";
                            QuMiActivity.updatestate.sendMessage(message);

                            PrefStore installStatePref = new PrefStore(QuMiConnect.ctx, "qumiinsan");
                            String installState = installStatePref.getString(adIdStr + "anins");
                            // A null anins value means no install report has succeeded yet; after
                            // a success reply it becomes "1", and later clicks send nothing.
                            if (installState == null) {
                                try {
                                    String urlParams = QuMiActivity.mURLParams;
                                    String result = HttpUtils.request("http://exp.offerwall.example/api/sdk/wallboard/stat/installed?", urlParams + "&ad_id=" + adIdStr + "&&track_id=" + trackIdStr + "&");

                                    if (result != null) {
                                        JSONObject jsonObject2 = new JSONObject(result);
                                        String state = jsonObject2.getString("state");
                                        JSONObject jsonObjectData = new JSONObject(jsonObject2.getString("data"));
                                        String returnPoint = jsonObjectData.getString("return_point");
                                        int point = jsonObjectData.getInt("point");
                                        // Only a success reply marks the install as reported;
                                        // error replies and exceptions leave anins unset, so a
                                        // later click sends the report again.
                                        if (state.equalsIgnoreCase("success")) {
                                            PrefStore pref = new PrefStore(QuMiConnect.ctx, "qumiinsan");
                                            pref.put(adIdStr + "anins", "1");
                                            if (returnPoint.equalsIgnoreCase("true")) {
                                                QuMiNotifier qumiNotifier = QuMiActivity.qumiNotifier;
                                            } else {
                                                Log.i("安装积分奖励", "无需奖励 ");
                                            }
                                        } else if (state.equalsIgnoreCase("error")) {
                                        }
                                    }
                                } catch (Exception e) {
                                    Log.i("qumi", "通知安装时出现错误");
                                }
                            } else if (installState.equalsIgnoreCase("1")) {
                            }
                            if (installTimer != null) {
                                installTimer.cancel();
                            }
                        } else {
                            // The first check runs after 5 s and then every 20 s, until
                            // InstallCheckTask sees the package installed and cancels this timer.
                            installTimer.schedule(new InstallCheckTask(QuMiConnect.ctx,
                                    packageNameStr, adIdStr, installTimer, trackIdStr, QuMiActivity.mURLParams),
                                    5000, 20 * 1000);
                        }
                    }
                } else {
                    // 开始下载
                    DownloadThread downloadThread = new DownloadThread(downloadUrlStr, Integer.parseInt(adIdStr), appNameStr, packageNameStr, trackIdStr);
                    downloadThread.start();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
