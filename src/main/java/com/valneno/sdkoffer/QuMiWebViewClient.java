/*
 * Keeps navigation inside the wall's WebView and updates the screen as pages open and finish. Its
 * changes to stage and tishilayout apply only while the activity's wallMode is on.
 */
package com.valneno.sdkoffer;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class QuMiWebViewClient extends WebViewClient {
	final QuMiActivity activity;

	QuMiWebViewClient(QuMiActivity activity) {
		this.activity = activity;
	}

	/**
	 * a link inside the wall opens as a detail page in the same view
	 */
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// The URL is loaded here and true is returned, so the WebView does not load it a second
		// time.
		view.loadUrl(url);
		if (activity.wallMode) {
			activity.stage = 2;
			// stage becomes 2 and message 8 is posted. The tests then see the refresh button go to
			// GONE.
			QuMiActivity.updatestate.sendEmptyMessage(8);
		}
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		view.setVisibility(View.VISIBLE);
		if (activity.wallMode) {
			QuMiActivity.tishilayout.setVisibility(View.INVISIBLE);
		}
		// Lets the page's network images load once it has finished.
		view.getSettings().setBlockNetworkImage(false);
	}
}
