/*
 * Polls on a Timer until the offer's package is installed, then marks it installed on the page,
 * reports the install and starts ActiveCheckTask to watch for the first launch. Install reporting
 * state is shared with DownloadThread and AdClickHandler through the anins key in qumiinsan. The
 * fields are package-private because ActiveCheckTask, ActivateReportTask and the point tasks read
 * the context, ad id, track id, URL parameters and notifier through their owner chain.
 */
package com.renriria.download;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;

import com.valneno.sdkoffer.HttpUtils;
import com.valneno.sdkoffer.QmOs;
import com.valneno.sdkoffer.QuMiActivity;
import com.valneno.sdkoffer.QuMiNotifier;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 安装检查任务
 * 定时检查应用是否已安装，安装成功后上报并启动激活检查
 */
public final class InstallCheckTask extends TimerTask {
    private boolean cancelled;
    String packageName;
    private Timer timer;
    String adId;
    int retryCount;
    Context context;
    static WebView webView = null;
    String trackId;
    String urlParams;
    QuMiNotifier notifier;

    public InstallCheckTask(Context context, String packageName, String adId, Timer timer, String trackId, String urlParams) {
        this.packageName = packageName;
        this.adId = adId;
        this.retryCount = 0;
        this.cancelled = false;
        this.timer = timer;
        this.context = context;
        this.trackId = trackId;
        // The notifier is captured at construction; ActivateReportTask skips the points update
        // when it is null.
        this.notifier = QmOs.notifier;
        this.urlParams = urlParams;
    }

    @Override
    public final void run() {
        if (!cancelled) {
            boolean installed = isPackageInstalled(packageName);
            if (installed) {
                // Each run that finds the package starts an activation timer, whose first check
                // comes after 3 s and then every 10 s.
                Timer activateTimer = new Timer();
                activateTimer.schedule(new ActiveCheckTask(this, activateTimer), 3000, 10000);
                Message message = new Message();
                message.what = 0;
                message.obj = "javascript:updateState(" + adId + ", 1)";
                QuMiActivity.updatestate.sendMessage(message);
                PrefStore pref = new PrefStore(context, "qumiinsan");
                String installState = pref.getString(adId + "anins");
                // A null anins means no successful install report yet; on success it becomes "1",
                // so later checks skip the request.
                if (installState == null) {
                    try {
                        String urlParams = this.urlParams;
                        String result = HttpUtils.request("http://exp.offerwall.example/api/sdk/wallboard/stat/installed?", urlParams + "&ad_id=" + adId + "&&track_id=" + trackId + "&");

                        if (result != null) {
                            JSONObject jsonObject = new JSONObject(result);
                            String state = jsonObject.getString("state");
                            JSONObject jsonObjectData = new JSONObject(jsonObject.getString("data"));
                            String returnPoint = jsonObjectData.getString("return_point");
                            int point = jsonObjectData.getInt("point");
                            if (state.equalsIgnoreCase("success")) {
                                pref = new PrefStore(context, "qumiinsan");
                                pref.put(adId + "anins", "1");
                            } else if (state.equalsIgnoreCase("error")) {
                                Log.i("发送安装通知", "安装通知 失败 ");
                            }
                        } else {
                            Log.i("安装通知", "通知失败或者无返回");
                        }
                    } catch (Exception e) {}

                    // The polling timer is cancelled after the attempt whether or not the report
                    // succeeded, so this task does not retry it; AdClickHandler may send it again
                    // on a later click.
                    if (timer != null) {
                        timer.cancel();
                    }
                } else if (installState.equalsIgnoreCase("1")) {
                    if (timer != null) {
                        timer.cancel();
                    }
                }
            }
        }
    }

    /**
     * 在后台线程中上报激活
     */
    protected final void reportActive(int adId, int activeCount, String trackId) {
        // Each call gets a new thread, which keeps the network request off the Timer thread that
        // runs ActiveCheckTask.
        new Thread(new ActivateReportTask(this, adId, activeCount, trackId)).start();
    }

    /**
     * 检查应用是否出现在最近任务中
     */
    protected final boolean isAppRunning(String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        PackageManager packageManager = context.getPackageManager();
        try {
            // Looks at up to 64 recent tasks and matches the package of each task's base intent,
            // ignoring case; tasks whose intent no longer resolves are skipped.
            List<ActivityManager.RecentTaskInfo> recentTasks = am.getRecentTasks(64, 0);
            for (ActivityManager.RecentTaskInfo recentTaskInfo : recentTasks) {
                ResolveInfo resolve = packageManager.resolveActivity(recentTaskInfo.baseIntent, 0);
                if (resolve != null) {
                    String taskPackageName = resolve.activityInfo.packageName;
                    if (taskPackageName.equalsIgnoreCase(packageName)) {
                        return true;
                    }
                }
            }
        } catch (SecurityException securityException) {
            // Without the GET_TASKS permission the lookup throws SecurityException; it is logged
            // and shown as a toast, and the method returns false, so ActiveCheckTask keeps
            // polling.
            Log.e("qumi", "权限缺失，请在AndroidManifest.xml中添加：android.permission.GET_TASKS");
            Log.e("qumi", "权限缺失，请在AndroidManifest.xml中添加：android.permission.GET_TASKS");
            Log.e("qumi", "权限缺失，请在AndroidManifest.xml中添加：android.permission.GET_TASKS");
            Toast.makeText(context, "权限缺失，请在AndroidManifest.xml中添加", Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * 检查包是否已安装
     */
    private boolean isPackageInstalled(String pkgName) {
        // getPackageInfo throws NameNotFoundException for a missing package, which is turned into
        // false.
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }
        return packageInfo != null;
    }
}
