/*
 * Base for the Robolectric tests. Before each test it starts OfferWallServer, points the http
 * proxy properties at it and clears the static wall body; after each it stops the server. Helpers
 * start the SDK, launch the wall screen from the intent showOffers recorded, and filter server
 * requests to this test's app key. Others read the notifier's messages, pump the main looper until
 * a condition holds, register launchable packages and click ads through the page's bridge.
 */
package com.valneno.sdkoffer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import offerwall.OfferWallServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The host app's part in the tests: the stand-in server behind the proxy setting, the SDK started with a
 * notifier that records what it is told, and the wall's screen launched as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
	protected final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit makes a new instance for each test, so each test gets a server of its own.
	 */
	protected final OfferWallServer server = new OfferWallServer();
	/** a user of its own each test, so that tasks left running by another test credit no points here */
	protected final String appKey = "key" + System.nanoTime();
	/** what reached the host's notifier: points:N, failed:error, earned:balance/points */
	protected final BlockingQueue<String> told = new LinkedBlockingQueue<>();
	/**
	 * Each callback becomes one string in told, in arrival order.
	 */
	protected final QuMiNotifier notifier = new QuMiNotifier() {
		public void getPoints(int pointTotal) {
			told.add("points:" + pointTotal);
		}

		public void getPointsFailed(String error) {
			told.add("failed:" + error);
		}

		public void earnedPoints(int balance, int points) {
			told.add("earned:" + balance + "/" + points);
		}
	};
	protected QmOs qmOs;

	@Before
	public void startServer() throws IOException {
		server.start();
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		// wallBody is static, so without this a body left from an earlier test would be shown
		// without a fetch.
		QuMiConnect.wallBody = null;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** starts the SDK and waits until its prefetch of the wall is cached */
	protected void startSdk() {
		qmOs = new QmOs(app, appKey, notifier);
		// The prefetch runs on its own thread; a jftextstime entry in qmjfqsavetime marks it done.
		waitFor(() -> app.getSharedPreferences("qmjfqsavetime", 0).contains("jftextstime"));
	}

	/** shows the offer wall and launches the screen that it started */
	protected QuMiActivity showWall() {
		qmOs.showOffers();
		// showOffers only records the start intent; building the activity from it runs the
		// screen's lifecycle up to resumed and visible.
		Intent started = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(QuMiActivity.class, started).setup().get();
	}

	/** what this test's user sent to a path of the server */
	protected List<String> sent(String path) {
		// Matches by substring on the path and on app_key with this test's key, so requests made
		// under other tests' keys are not counted.
		return server.requests().stream().filter(r -> r.contains(path) && r.contains("app_key=" + appKey))
				.collect(Collectors.toList());
	}

	protected String told() throws InterruptedException {
		// Blocks up to 10 seconds for the next message from a background task and fails if none
		// arrives.
		String s = told.poll(10, TimeUnit.SECONDS);
		assertTrue("the notifier was told nothing", s != null);
		return s;
	}

	/** runs the main looper until the condition holds */
	protected static void waitFor(BooleanSupplier condition) {
		// 300 rounds of 50 ms allow about 15 seconds before failing.
		for (int i = 0; i < 300; i++) {
			// Idling runs everything posted to the main looper so far, including posts from
			// background threads, before each check.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	/** installs an app with a launcher activity */
	protected void install(String packageName) {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		// A Main activity with a MAIN/LAUNCHER filter lets getLaunchIntentForPackage resolve the
		// package.
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
	}

	/** the JSON of an ad, as the wall in the WebView lists it */
	protected static String adJson(String appName) {
		String page = shadowOf(QuMiActivity.webView).getLastLoadDataWithBaseURL().data;
		// Finds the data-ad attribute whose single-quoted JSON has app_name equal to appName and
		// returns the braces and what lies between them. appName goes into the pattern unquoted,
		// so it must contain no regex metacharacters.
		Matcher m = Pattern.compile("data-ad='(\\{[^']*\"app_name\":\"" + appName + "\"[^']*)'").matcher(page);
		assertTrue("the wall lists no " + appName, m.find());
		return m.group(1);
	}

	/** a click on the ad in the wall, through the bridge that the page calls */
	protected static void clickAd(String appName) {
		((WallboardBridge) shadowOf(QuMiActivity.webView).getJavascriptInterface("wallboard")).adClick(adJson(appName));
	}
}
