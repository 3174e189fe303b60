/*
 * Main-thread dispatcher for wall UI requests sent by background tasks. Each what code picks one
 * action on QuMiActivity's static views: load a URL, show the wall, toast, load a URL
 * conditionally, show the failure text, or control the refresh icon's visibility and spin.
 */
package com.valneno.sdkoffer;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

final class QuMiUiHandler extends Handler {	
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so this must be
	 * created on the main thread.
	 */
	QuMiUiHandler() {
		super();
	}
	
	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		switch(msg.what)
		{
			case 0:
				if (QuMiActivity.webView != null) QuMiActivity.webView.loadUrl(String.valueOf(msg.obj));
				break;
			case 1:
				if (QuMiActivity.webView != null) QuMiActivity.showWall();
				break;
			case 2:
				Toast.makeText(QuMiActivity.getMcc(), String.valueOf(msg.obj), Toast.LENGTH_LONG).show();
				break;
			case 5:
				if (QuMiActivity.webView != null && QuMiActivity.todop >= 0) QuMiActivity.webView.loadUrl(String.valueOf(msg.obj));
				break;
			case 6:
				// Case 6 is accepted and ignored.
				break;
			case 7:
				// Message 7 is the failure signal sent by the text-loading tasks when the fetch
				// returns null.
				QuMiActivity.loadingText.setText("加载失败,请重新加载或返回重试");
				break;
			case 8:
				QuMiActivity.mViewRefresh.setVisibility(View.GONE);
				break;
			case 9:
				QuMiActivity.mViewRefresh.setVisibility(View.VISIBLE);
				break;
			case 10:
				// The running animation is cleared first, so repeated 10 messages restart the
				// rotation from the beginning.
				QuMiActivity.mViewRefresh.clearAnimation();
				QuMiActivity.mViewRefresh.startAnimation(QuMiActivity.animation_rotate);
				break;
			case 11:
				QuMiActivity.mViewRefresh.clearAnimation();
				break;
		}
	}
}
