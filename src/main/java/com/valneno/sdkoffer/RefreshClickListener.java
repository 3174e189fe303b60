/*
 * Refresh button: when the wall WebView exists, it reloads the wall and sends message 10 so the
 * refresh icon starts spinning.
 */
package com.valneno.sdkoffer;

import android.os.Message;
import android.view.View;

final class RefreshClickListener implements View.OnClickListener {

	final QuMiActivity activity;
	
	RefreshClickListener(QuMiActivity activity) {
		this.activity = activity;
	}
	
	public void onClick(View v) {
		if (QuMiActivity.webView != null) {
			activity.refreshWall();
			Message m = new Message();
			m.what = 10;
			QuMiActivity.updatestate.sendMessage(m);
		}
	}
}
