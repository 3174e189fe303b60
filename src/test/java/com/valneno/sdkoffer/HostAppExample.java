/*
 * A runnable walk-through of the SDK from a host app's side. It starts OfferWallServer and routes
 * HTTP to it through the proxy properties, builds QmOs with a printing notifier, opens the wall
 * screen and prints its HTML. It then asks for points and waits up to 10 seconds. Either getPoints
 * or getPointsFailed counts the latch down, so a failure also ends the wait; earnedPoints only
 * prints.
 */
package com.valneno.sdkoffer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import offerwall.OfferWallServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What a host app does with the SDK, with Robolectric as the host and the stand-in server behind the proxy
 * setting. Kept out of the test run by its name; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

	@Test
	public void run() throws Exception {
		OfferWallServer server = new OfferWallServer();
		server.start();
		// HttpURLConnection in this JVM now sends http requests through the local server, so the
		// SDK's hosts are answered there.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
		CountDownLatch answered = new CountDownLatch(1);
		QuMiNotifier notifier = new QuMiNotifier() {
			public void getPoints(int pointTotal) {
				System.out.println("points: " + pointTotal);
				answered.countDown();
			}

			public void getPointsFailed(String error) {
				System.out.println("points failed: " + error);
				answered.countDown();
			}

			public void earnedPoints(int balance, int points) {
				System.out.println("earned " + points + ", balance " + balance);
			}
		};

		Application app = RuntimeEnvironment.getApplication();
		// The constructor already starts the wall prefetch on its own thread.
		QmOs sdk = new QmOs(app, "demo-app-key", notifier);
		// the stand-in answers under its own lock: held here, the wall arrives once the screen is up (see WallScreenTest)
		synchronized (server) {
			sdk.showOffers();
			// getNextStartedActivity returns the intent that showOffers recorded, URL_PARAMS extra
			// included, and the screen is built and brought up from it.
			Robolectric.buildActivity(QuMiActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		}
		SdkTestBase.waitFor(() -> shadowOf(QuMiActivity.webView).getLastLoadDataWithBaseURL() != null);
		System.out.println("wall: " + shadowOf(QuMiActivity.webView).getLastLoadDataWithBaseURL().data);

		sdk.getPoints(notifier);
		// The result of await is not checked; after at most 10 seconds the example stops the
		// server either way.
		answered.await(10, TimeUnit.SECONDS);
		server.stop();
	}
}
