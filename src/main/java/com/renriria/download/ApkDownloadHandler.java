/*
 * Turns download messages into notification updates, reading all state from the shared
 * DownloadThread. Message 0 refreshes the in-progress notification with the current percentage.
 * Message 1 points the notification at the saved APK, so tapping it opens the package installer.
 */
package com.renriria.download;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import java.io.File;

final class ApkDownloadHandler extends Handler {
	final DownloadThread downloader;
	
	ApkDownloadHandler(DownloadThread downloader){
		this.downloader = downloader;
	}
	
	@Override
	public final void handleMessage(final Message m)
	{
		super.handleMessage(m);
		switch(m.what) {
			case 0:
				downloader.notification.setLatestEventInfo(downloader.context, "正在下载 "+downloader.appName+".apk", "下载已经完成:"+downloader.progress+"%", downloader.pendingIntent);
				// The notification id is parsed from adId, so each ad gets its own notification
				// slot. A non-numeric adId throws NumberFormatException here.
				downloader.notificationManager.notify(Integer.parseInt(downloader.adId), downloader.notification);
				break;
			case 1:
				Intent i = new Intent();
				// This path must match where DownloadThread saved the file: saveDir, a separator,
				// then appName plus ".apk".
				File file = new File(downloader.saveDir + File.separator + downloader.appName + ".apk");
	            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
	            i.setAction(Intent.ACTION_VIEW);
	            i.setDataAndType(Uri.fromFile(file),"application/vnd.android.package-archive");
	            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	            // The shared pendingIntent is replaced, so the final notification launches the
	            // installer view of the APK.
	            downloader.pendingIntent = PendingIntent.getActivity(downloader.context, 0, i, 0);
				downloader.notification.setLatestEventInfo(downloader.context, "下载完成 "+downloader.appName+".apk", "下载已经完成:"+downloader.progress+"%", downloader.pendingIntent);
				downloader.notificationManager.notify(Integer.parseInt(downloader.adId), downloader.notification);
		}
	}
}
