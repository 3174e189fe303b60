/*
 * Tests of QuMiActivity, the wall screen. They cover fetching the wall when nothing is cached,
 * showing a fresh cache without a fetch, the reload prompt after a failed fetch, page progress, a
 * single given page, refresh, detail pages left by back or return, and launching a package added
 * from the wall. Each test reads what the shared WebView last loaded through its shadow.
 */
package com.valneno.sdkoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import com.renriria.download.PrefStore;

import org.junit.Test;
import org.robolectric.Robolectric;

public class WallScreenTest extends SdkTestBase {

	/**
	 * The HTML of the last loadDataWithBaseURL call, that is, the wall as shown.
	 */
	private static String shown() {
		return shadowOf(QuMiActivity.webView).getLastLoadDataWithBaseURL().data;
	}

	/**
	 * Empties both places the screen can show from: the static body and the qmjfqsavetime file.
	 */
	private void clearCache() {
		QuMiConnect.wallBody = null;
		app.getSharedPreferences("qmjfqsavetime", 0).edit().clear().commit();
	}

	@Test
	public void wallIsFetchedWhenNothingIsCached() {
		startSdk();
		clearCache();
		// the stand-in answers each request under its own lock: held here, the wall arrives once the screen is up,
		// as over a real network, and not while the WebView attaches, which drops a post made from another thread then
		synchronized (server) {
			showWall();
		}
		waitFor(() -> shadowOf(QuMiActivity.webView).getLastLoadDataWithBaseURL() != null);
		// Two indexNew requests: the prefetch from startSdk and the screen's own fetch after the
		// cache was cleared.
		assertEquals(2, server.requests().stream().filter(r -> r.contains("/wallboard/indexNew")).count());
		// What is shown equals what is now cached under jftexts.
		assertEquals(new PrefStore(app, "qmjfqsavetime").getString("jftexts"), shown());
		// Running the load callbacks applies onPageFinished: the WebView becomes visible and, in
		// wall mode, tishilayout is hidden.
		shadowOf(QuMiActivity.webView).performSuccessfulPageLoadClientCallbacks();
		assertEquals(View.VISIBLE, QuMiActivity.webView.getVisibility());
		assertEquals(View.INVISIBLE, QuMiActivity.tishilayout.getVisibility());
		// The refresh view's parent is the title bar, and its children 1 and 2 must carry bitmap
		// backgrounds.
		ViewGroup title = (ViewGroup) QuMiActivity.mViewRefresh.getParent();
		for (int i = 1; i <= 2; i++) {
			assertNotNull(((BitmapDrawable) title.getChildAt(i).getBackground()).getBitmap());
		}
	}

	@Test
	public void freshCacheIsShownWithoutAFetch() {
		startSdk();
		String cached = QuMiConnect.wallBody;
		QuMiConnect.wallBody = null;
		showWall();
		assertEquals(cached, shown());
		// Only the prefetch reached the server; the screen used the cached body.
		assertEquals(1, server.requests().size());
	}

	@Test
	public void failedFetchAsksToReload() {
		startSdk();
		clearCache();
		// With no cache and no server, the screen's fetch fails.
		server.stop();
		showWall();
		waitFor(() -> "加载失败,请重新加载或返回重试".equals(QuMiActivity.loadingText.getText().toString()));
	}

	@Test
	public void pageProgressShowsAsAPercentage() {
		startSdk();
		QuMiActivity activity = showWall();
		shadowOf(QuMiActivity.webView).getWebChromeClient().onProgressChanged(QuMiActivity.webView, 60);
		assertEquals("60%", activity.pageProgressText.getText().toString());
		// The text is opaque green while the page loads.
		assertEquals(0xFF00FF00, activity.pageProgressText.getCurrentTextColor());
		assertEquals(View.VISIBLE, activity.pageProgressText.getVisibility());
		shadowOf(QuMiActivity.webView).getWebChromeClient().onProgressChanged(QuMiActivity.webView, 100);
		assertEquals(View.INVISIBLE, activity.pageProgressText.getVisibility());
	}

	@Test
	public void givenPageIsShownAlone() {
		startSdk();
		// includeUrl opens one given page instead of the wall, and the space is encoded as %20
		// before loading.
		Intent intent = new Intent(app, QuMiActivity.class).putExtra("includeUrl", "http://exp.offerwall.example/help?q=a b");
		QuMiActivity activity = Robolectric.buildActivity(QuMiActivity.class, intent).setup().get();
		assertEquals("http://exp.offerwall.example/help?q=a%20b", shadowOf(QuMiActivity.webView).getLastLoadedUrl());
		ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The layout holds only the WebView, with no title bar.
		assertEquals(1, content.getChildCount());
		assertEquals(QuMiActivity.webView, content.getChildAt(0));
	}

	@Test
	public void refreshFetchesTheWallAgain() {
		startSdk();
		// An old cached body that the refresh must replace.
		new PrefStore(app, "qmjfqsavetime").put("jftexts", "<html>old</html>");
		QuMiConnect.wallBody = null;
		showWall();
		assertEquals("<html>old</html>", shown());
		QuMiActivity.mViewRefresh.performClick();
		// Runs the work the click posted, which starts the refresh view's spin animation.
		shadowOf(android.os.Looper.getMainLooper()).runOneTask();
		assertNotNull(QuMiActivity.mViewRefresh.getAnimation());
		waitFor(() -> shown().contains("wallboard.adClick"));
		// When the new wall arrives, the animation is cleared and the button is shown again.
		assertNull(QuMiActivity.mViewRefresh.getAnimation());
		assertEquals(View.VISIBLE, QuMiActivity.mViewRefresh.getVisibility());
	}

	@Test
	public void linkOpensADetailPageAndBackOrReturnShowsTheWall() {
		startSdk();
		QuMiActivity activity = showWall();
		String wall = shown();
		WebViewClient client = shadowOf(QuMiActivity.webView).getWebViewClient();
		// Child 1 of the title bar is the return button.
		View returnButton = ((ViewGroup) QuMiActivity.mViewRefresh.getParent()).getChildAt(1);
		// Round 0 leaves the detail page with the back key, and round 1 with the return button,
		// which also clears the WebView cache.
		for (int i = 0; i < 2; i++) {
			String detail = "http://exp.offerwall.example/api/sdk/wallboard/detail?ad_id=" + i;
			client.shouldOverrideUrlLoading(QuMiActivity.webView, detail);
			waitFor(() -> QuMiActivity.mViewRefresh.getVisibility() == View.GONE);
			assertEquals(detail, shadowOf(QuMiActivity.webView).getLastLoadedUrl());
			Object before = shadowOf(QuMiActivity.webView).getLastLoadDataWithBaseURL();
			if (i == 0) {
				activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			} else {
				returnButton.performClick();
				assertTrue(shadowOf(QuMiActivity.webView).wasClearCacheCalled());
			}
			waitFor(() -> QuMiActivity.mViewRefresh.getVisibility() == View.VISIBLE);
			// A new loadDataWithBaseURL call, not the earlier one, brings the wall back.
			assertNotSame(before, shadowOf(QuMiActivity.webView).getLastLoadDataWithBaseURL());
			assertEquals(wall, shown());
			assertFalse(activity.isFinishing());
		}
		// keys other than back are the system's
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(activity.isFinishing());
		// With the wall already showing, return finishes the screen.
		returnButton.performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void addedPackageIsLaunchedAndRecorded() {
		startSdk();
		showWall();
		install("com.example.notes");
		// The broadcast the system sends for a new package. The screen's receiver records
		// incom.example.notes = 1 in qumiads and starts the app.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
		waitFor(() -> new PrefStore(app, "qumiads").getInt("incom.example.notes") == 1);
		assertEquals("com.example.notes", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
	}
}
