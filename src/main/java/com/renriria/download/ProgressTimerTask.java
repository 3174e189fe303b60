/*
 * Timer task that posts the download progress to progressHandler, adding two or three trailing
 * dots on alternate ticks, and stops itself once progress reaches 100.
 */
package com.renriria.download;

import android.os.Message;

import java.util.TimerTask;

final class ProgressTimerTask extends TimerTask {
	final DownloadThread downloader;
	
	ProgressTimerTask(DownloadThread downloader){
		this.downloader = downloader;
	}
	@Override
	public final void run() {
		Message m = new Message();
		m.what = 0;
		if(downloader.dotsToggle) {
			downloader.dotsToggle = false;
			m.obj = downloader.progress + "..";
		} else {
			downloader.dotsToggle = true;
			m.obj = downloader.progress + "...";
		}
		
		downloader.progressHandler.sendMessage(m);
		// At 100 this tick's progress message has already been sent; the timer is cancelled, then
		// message 1 signals completion.
		if(downloader.progress == 100) {
			downloader.progressTimer.cancel();
			downloader.progressHandler.sendEmptyMessage(1);
		}
	}
}
