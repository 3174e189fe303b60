/*
 * Posts a message with what 2 and the text 开始下载 followed by the downloader's appName to
 * QuMiActivity.updatestate. The handler that owns updatestate shows it on its own thread.
 */
package com.renriria.download;

import android.os.Message;

import com.valneno.sdkoffer.QuMiActivity;

/**
 * 提示用户下载已经开始
 */
final class ProgressRunnable implements Runnable {
    final DownloadThread downloader;

    ProgressRunnable(DownloadThread downloader) {
        this.downloader = downloader;
    }

    @Override
    public final void run() {
        Message message = new Message();
        message.what = 2;
        message.obj = "开始下载 " + downloader.appName;
        QuMiActivity.updatestate.sendMessage(message);
    }
}
