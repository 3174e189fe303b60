package com.valneno.sdkoffer;

import android.os.Message;

import java.util.TimerTask;

final class ProgressTimerTask extends TimerTask {
	final ApkDownloader downloader;
	
	ProgressTimerTask(ApkDownloader downloader){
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
		
		downloader.handler.sendMessage(m);
		if(downloader.progress == 100) {
			downloader.timer.cancel();
			m.what = 1;
			downloader.handler.sendEmptyMessage(1);
		}
	}
}
