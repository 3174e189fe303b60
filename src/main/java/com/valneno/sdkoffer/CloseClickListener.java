/*
 * Close button with two levels. From stage 2 it returns to stage 1, shows the wall again and
 * clears the cache; from any other stage it finishes the activity.
 */
package com.valneno.sdkoffer;

import android.view.View;

import com.renriria.download.CacheUtils;

final class CloseClickListener implements View.OnClickListener
{

	final QuMiActivity activity;
	
	CloseClickListener(QuMiActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		if (activity.stage == 2) {
			// stage drops to 1 even when webView is null, so the next press finishes the activity.
			activity.stage = 1;
			if (QuMiActivity.webView != null) {
				QuMiActivity.showWall();
				CacheUtils.clearCache();
			}
		} else
			activity.finish();
	}

}
