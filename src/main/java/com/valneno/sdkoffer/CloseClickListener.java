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
		if (activity.cop == 2) {
			activity.cop = 1;
			if (QuMiActivity.ab != null) {
				QuMiActivity.gettoshow();
				CacheUtils.clearCache();
			}
		} else
			activity.finish();
	}

}
