/*
 * Tests of the SDK's non-screen behaviour against the server. They cover the wall prefetch and its
 * cache, points calls with and without the server, banner and intercut install reports, choosing
 * the next banner app, and caching ad images. Each points result is read through told(), which
 * waits for the notifier's next message, so the calls run strictly one after another.
 */
package com.valneno.sdkoffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.renriria.download.PrefStore;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;

public class SdkTest extends SdkTestBase {

	@Test
	public void startPrefetchesTheWallIntoTheCache() {
		startSdk();
		PrefStore cache = new PrefStore(app, "qmjfqsavetime");
		// The prefetch keeps the body in memory and under jftexts in qmjfqsavetime, and stamps
		// jftextstime.
		assertTrue(QuMiConnect.wallBody.contains("wallboard.adClick"));
		assertEquals(QuMiConnect.wallBody, cache.getString("jftexts"));
		// A missing stamp reads as 1111111111, far more than 60000 ms ago, so the check needs a
		// real one.
		assertTrue(System.currentTimeMillis() - cache.getLong("jftextstime") < 60000);
	}

	@Test
	public void pointsAreGotAwardedAndSpent() throws Exception {
		startSdk();
		qmOs.getPoints(notifier);
		// A fresh app key starts at 0. Awarding 40 gives 40, spending 100 is refused with the
		// balance in the message, and 40 minus 15 leaves 25.
		assertEquals("points:0", told());
		qmOs.awardPoints(40, notifier);
		assertEquals("points:40", told());
		qmOs.spendPoints(100, notifier);
		assertEquals("failed:积分不足: 40", told());
		qmOs.spendPoints(15, notifier);
		assertEquals("points:25", told());
		// The last successful balance is also stored locally under qumiOfferPoints.
		assertEquals(25, app.getSharedPreferences("qumiPointsPrefrences", 0).getInt("qumiOfferPoints", 0));
	}

	@Test
	public void pointsFailWithoutTheServer() throws Exception {
		startSdk();
		// With the server stopped, every request fails.
		server.stop();
		qmOs.awardPoints(10, notifier);
		assertEquals("failed:Failed to retrieve points from server", told());
		qmOs.spendPoints(10, notifier);
		assertEquals("failed:处理积分失败,请检查网络,确保积分足够消费", told());
		// getPoints without the server still answers, with the 25 stored here.
		app.getSharedPreferences("qumiPointsPrefrences", 0).edit().putInt("qumiOfferPoints", 25).commit();
		qmOs.getPoints(notifier);
		assertEquals("points:25", told());
	}

	@Test
	public void bannerAndIntercutInstallsAreReported() {
		startSdk();
		// Ads 2 and 3 are reported to different paths under /api/sdk, each tagged with its from
		// value.
		AppUtils.reportBannerStat("2", "t2");
		AppUtils.reportInstallStat("3", "t3");
		List<String> banner = sent("/api/sdk/banner/stat/installed");
		List<String> intercut = sent("/api/sdk/intercut/stat/installed");
		assertEquals(1, banner.size());
		assertTrue(banner.get(0).contains("&ad_id=2&track_id=t2&from=banner"));
		assertEquals(1, intercut.size());
		assertTrue(intercut.get(0).contains("&ad_id=3&track_id=t3&from=intercut"));
	}

	@Test
	public void nextBannerAppSkipsInstalledAndActedOnAndWrapsAround() throws Exception {
		JSONArray apps = new JSONArray();
		for (String p : new String[] {"a.one", "a.two", "a.three"}) {
			apps.put(new JSONObject().put("package_name", p));
		}
		// a.two is installed and a.three has an actsa.threeacttime entry in qumibanneractan, so
		// both are skipped.
		install("a.two");
		new PrefStore(app, "qumibanneractan").put("actsa.threeacttime", System.currentTimeMillis());
		// Searching from index 1 skips a.two and a.three, then wraps around to a.one at 0.
		assertEquals(0, AppUtils.findNextUninstalledIndex(app, apps, 1));
		install("a.one");
		// With a.one installed too, no candidate remains, giving -1.
		assertEquals(-1, AppUtils.findNextUninstalledIndex(app, apps, 0));
	}

	@Test
	public void adImagesAreCachedOnExternalStorageOrInTheFilesFolder() {
		// With external storage mounted, images go under qumi/ on that storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AppUtils.cacheImage(app, "http://img.adwall.example/img/logo.png");
		assertTrue(new File(Environment.getExternalStorageDirectory(), "qumi/logo.png").length() > 0);
		ShadowBitmapFactory.setAllowInvalidImageData(false); // data that isn't an image decodes to null, as on Android
		AppUtils.cacheImage(app, "http://img.adwall.example/apk/logo.apk");
		// Data that fails to decode leaves no file behind.
		assertFalse(new File(Environment.getExternalStorageDirectory(), "qumi/logo.apk").exists());
		// With storage removed, the fallback writes under qumi/ in the files folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		AppUtils.cacheImageFallback(app, "http://img.adwall.example/img/banner.png");
		assertTrue(new File(app.getFilesDir(), "qumi/banner.png").length() > 0);
	}
}
