/*
 * Runnable that loads a wall body as utf-8 HTML into the shared WebView and tells the screen the
 * content has loaded. It then hides tishilayout and, when built with an activity, sets that
 * activity's stage to 1.
 */
package com.valneno.sdkoffer;

import android.view.View;

import com.renriria.download.AppUtils;

/**
 * Shows the wall's body that a fetch brought, as showWall() does
 */
class ContextTextUpdater implements Runnable {
	private final QuMiActivity activity;
	private final String body;

	ContextTextUpdater(ContextTextLoadTask task, String body) {
		// A ContextTextLoadTask supplies no activity, so run leaves stage untouched.
		this((QuMiActivity) null, body);
	}

	ContextTextUpdater(QuMiActivity activity, String body) {
		this.activity = activity;
		this.body = body;
	}

	public final void run() {
		QuMiActivity.webView.getSettings().setDefaultTextEncodingName("utf-8");
		QuMiActivity.webView.setVisibility(View.VISIBLE);
		// The base URL is empty and the history URL is null, so the page has no origin of its own.
		QuMiActivity.webView.loadDataWithBaseURL("", body, "text/html", "utf-8", null);
		AppUtils.onContentLoaded();
		QuMiActivity.tishilayout.setVisibility(View.INVISIBLE);
		if (activity != null) {
			activity.stage = 1;
		}
	}
}
