/*
 * Downloads an offer's APK on its own thread, shows progress in a status bar notification, then
 * opens the system installer and reports the download and the install to the server. The
 * constructor posts a ready notification under the ad id. run starts ProgressRunnable and a
 * one-second ProgressTimerTask that read progress, streams the file, and writes the qumiAppStats
 * state for the app name. After the installer opens, it either reports the install at once or
 * hands off to InstallCheckTask on a new timer. AdClickHandler reads the preferences written here
 * to decide whether a later click restarts, waits on or reuses the download.
 */
package com.renriria.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.valneno.sdkoffer.Bota;
import com.valneno.sdkoffer.HttpUtils;
import com.valneno.sdkoffer.QuMiActivity;
import com.valneno.sdkoffer.QuMiConnect;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public final class DownloadThread extends Thread {
    private String downloadUrl;
    NotificationManager notificationManager;
    Context context;
    Notification notification;
    PendingIntent pendingIntent;
    /**
     * A percent value from 0 to 100, written by the download loop and read by the progress tasks;
     * it is a plain int shared across threads.
     */
    int progress;
    String appName;
    /**
     * Created on the thread that builds this object, so progressRunnable runs on that thread's
     * looper, not on this download thread.
     */
    Handler handler = new Handler();
    Handler progressHandler = new ApkDownloadHandler(this);
    private Timer installTimer;
    Timer progressTimer = new Timer();
    String adId;
    private String packageName;
    boolean running = true;
    boolean dotsToggle;
    String urlParams;
    private String trackId;
    String saveDir = "";
    final Runnable progressRunnable = new ProgressRunnable(this);

    public DownloadThread(String downloadUrl, int adId, String appName, String packageName, String trackId) {
        this.downloadUrl = downloadUrl;
        this.adId = String.valueOf(adId);
        // The URL parameters are built once here and reused for both the downloaded and the
        // installed reports.
        this.urlParams = Bota.buildUrlParams();
        this.progress = 0;
        this.appName = appName;
        this.packageName = packageName;
        this.context = QuMiConnect.ctx;
        this.trackId = trackId;
        // The save directory is fixed at construction; run checks that the target file stays
        // inside it.
        this.saveDir = AppUtils.getApkDir(context);
        this.notification = new Notification();
        this.notification.icon = android.R.drawable.stat_sys_download_done;
        this.notification.tickerText = "下载";
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        this.pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        this.notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.notification.setLatestEventInfo(context, "准备下载", "接收数据中,即将下载 " + this.appName, this.pendingIntent);
        // The int ad id is used as the notification id, so another download for the same ad
        // replaces this notification.
        this.notificationManager.notify(adId, this.notification);
    }

    @Override
    public final void run() {
        this.handler.post(progressRunnable);
        // Progress updates start before the request, once at once and then every second.
        progressTimer.schedule(new ProgressTimerTask(this), 0, 1000);
        PrefStore pref = new PrefStore(this.context, "qumiAppStats");
        // qumiAppStats keeps a per-app state under the bare app name, 1 while downloading and 2
        // once the file is written; dStart lets AdClickHandler treat a download as stale after 50
        // s.
        pref.put(this.appName + "", 1);
        pref.put(this.appName + "dStart", System.currentTimeMillis());
        DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
        HttpGet httpGet = new HttpGet(this.downloadUrl);
        try {
            HttpEntity entity = defaultHttpClient.execute(httpGet).getEntity();
            long contentLength = entity.getContentLength();
            InputStream content = entity.getContent();
            FileOutputStream fileOutputStream = null;
            if (content != null) {
                // The app name comes from server JSON, so the path is resolved canonically and
                // rejected if it leaves saveDir; a name such as ../x throws IOException before
                // anything is written.
                File file = new File(this.saveDir + File.separator + this.appName + ".apk");
                if (!isInsideDir(file, this.saveDir)) {
                    throw new IOException("invalid app name: " + this.appName);
                }
                if (!file.exists()) {
                    new File(context.getFilesDir().getPath()).mkdirs();
                }
                // Opening in append mode and closing creates the file in the app's private files
                // directory without truncating it; the data itself is then written through
                // FileOutputStream to the saveDir path.
                this.context.openFileOutput(this.appName + ".apk", Context.MODE_PRIVATE | Context.MODE_APPEND).close();
                fileOutputStream = new FileOutputStream(file);
                // The loop reads 1 KB at a time. Progress uses float math, so 512000 of 1024000
                // bytes gives 50; with an unknown length, progress keeps its last value until it
                // is set to 100.
                byte[] buffer = new byte[1024];
                int downloaded = 0;
                while (true) {
                    int read = content.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, read);
                    downloaded += read;
                    if (contentLength > 0) {
                        this.progress = (int) (100.0f * downloaded / contentLength);
                    }
                }
            }
            fileOutputStream.flush();
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
            this.progress = 100;
            pref = new PrefStore(this.context, "qumiAppStats");
            pref.put(this.appName + "", 2);
            Message message = new Message();
            message.what = 0;
            message.obj = "javascript:updateState(" + this.adId + ", 2)";
            QuMiActivity.updatestate.sendMessage(message);
            try {
                // A failed downloaded report is only printed, so the install step still runs.
                HttpUtils.request("http://exp.offerwall.example/api/sdk/wallboard/stat/downloaded?", this.urlParams + "&ad_id=" + this.adId + "&track_id=" + this.trackId + "&from=wallboard&");
            } catch (Exception e) {
                e.printStackTrace();
            }
            PrefStore prefStore = new PrefStore(this.context, "qumiAppStats");
            // dFinishTime is written only after the file is complete, so from here on
            // AdClickHandler sees a finished download.
            prefStore.put(this.appName + "dFinishTime", System.currentTimeMillis());
            File file2 = new File(AppUtils.getApkDir(QuMiConnect.ctx) + File.separator + this.appName + ".apk");
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file2), "application/vnd.android.package-archive");
            QuMiConnect.ctx.startActivity(intent);
            prefStore = new PrefStore(this.context, "qumiads");
            // Sets the flag that ActiveCheckTask requires before it sends any activation report.
            prefStore.put("in" + this.packageName, 1);
            // The installer runs on its own, so this finds the package only if it was already
            // installed; otherwise InstallCheckTask polls for it.
            boolean checkInstallState = AppUtils.checkInstallState(this.packageName, this.adId);
            this.installTimer = new Timer();
            if (checkInstallState) {
                PrefStore pref2 = new PrefStore(this.context, "qumiinsan");
                String installState = pref2.getString(this.adId + "anins");
                message = new Message();
                message.what = 0;
                message.obj = "javascript:updateState(" + this.adId + ", 1)";
                QuMiActivity.updatestate.sendMessage(message);
                // As in InstallCheckTask, anins becomes "1" only on a success reply, so this path
                // reports the install at most once per ad.
                if (installState == null) {
                    try {
                        String urlParams = this.urlParams;
                        String result = HttpUtils.request("http://exp.offerwall.example/api/sdk/wallboard/stat/installed?", urlParams + "&ad_id=" + this.adId + "&track_id=" + this.trackId + "&");

                        if (result != null) {
                            JSONObject jsonObject = new JSONObject(result);
                            String state = jsonObject.getString("state");
                            JSONObject jsonObjectData = new JSONObject(jsonObject.getString("data"));
                            String returnPoint = jsonObjectData.getString("return_point");
                            int point = jsonObjectData.getInt("point");
                            if (state.equalsIgnoreCase("success")) {
                                pref2 = new PrefStore(this.context, "qumiinsan");
                                pref2.put(this.adId + "anins", "1");
                            } else if (!state.equalsIgnoreCase("error")) {
                            }
                        }
                    } catch (Exception e) {
                        Log.i("qumi", "通知安装时出现错误");
                    }
                } else if (installState.equalsIgnoreCase("1")) {
                }
                if (this.installTimer != null) {
                    this.installTimer.cancel();
                    return;
                }
                return;
            }
            // The first poll runs after 5 s and then every 20 s; InstallCheckTask cancels this
            // timer once the package is installed.
            this.installTimer.schedule(new InstallCheckTask(this.context, this.packageName, this.adId, this.installTimer, this.trackId, this.urlParams), 5000, 20000);
        } catch (ClientProtocolException e) {
        } catch (IOException e) {
            // Any network or file error ends the thread after logging, leaving qumiAppStats at
            // state 1 with no new dFinishTime.
            Log.i("IOException", "IOExceptiona upgrading");
        }
    }

    /**
     * Canonical paths are compared after a trailing separator is added, so a sibling such as
     * /data/apksX/a.apk does not count as inside /data/apks.
     */
    private static boolean isInsideDir(File file, String dir) throws IOException {
        String base = new File(dir).getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.startsWith(prefix);
    }

}
