/*
 * Robolectric tests of what a click on a wall ad does for each state the ad can be in: new,
 * downloading, downloaded or installed. They also cover the timer tasks behind a click: download
 * notifications, the install check and the activation check. Each test starts the SDK and usually
 * shows the wall, clicks through the page's JavaScript bridge, then pumps the main looper until
 * the expected request, started activity, toast or notification appears. sent() counts only this
 * test's own requests.
 */
package com.renriria.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valneno.sdkoffer.Bota;
import com.valneno.sdkoffer.HttpUtils;
import com.valneno.sdkoffer.QuMiActivity;
import com.valneno.sdkoffer.SdkTestBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

public class AdClickTest extends SdkTestBase {

	/**
	 * Shadow of the system notification manager, used to count and read the notifications a
	 * download posts.
	 */
	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Polls until an activity start has been recorded and returns it. getNextStartedActivity also
	 * removes that start, so each call sees the next one.
	 */
	private Intent nextStarted() {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
		return started[0];
	}

	/**
	 * A Timer throws IllegalStateException from schedule once it has been cancelled. Scheduling a
	 * no-op an hour ahead probes this without running anything during the test; a live timer just
	 * keeps that pending task.
	 */
	private static boolean cancelled(Timer timer) {
		try {
			timer.schedule(new TimerTask() {
				public void run() {
				}
			}, 3600000);
			return false;
		} catch (IllegalStateException e) {
			return true;
		}
	}

	/**
	 * Checks for the package installer's view intent on appName plus .apk in QuMiActivity.fspath;
	 * for example, weather must point at fspath/weather.apk.
	 */
	private static void assertInstallerFor(String appName, Intent intent) {
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/vnd.android.package-archive", intent.getType());
		assertEquals(new File(QuMiActivity.fspath, appName + ".apk").getPath(), intent.getData().getPath());
	}

	@Test
	public void newAdIsDownloadedReportedAndOpensTheInstaller() throws Exception {
		app.getApplicationInfo().targetSdkVersion = 34; // a host app that targets a current Android
		startSdk();
		showWall();
		clickAd("weather");
		// Exactly one downloaded report is expected, and its track_id begins with the ad id and a
		// dash, here 3-.
		waitFor(() -> sent("/wallboard/stat/downloaded").size() == 1);
		assertTrue(sent("/wallboard/stat/downloaded").get(0).contains("&ad_id=3&track_id=3-"));
		assertInstallerFor("weather", nextStarted());
		// The page learns the ad's new state through a javascript: URL, here updateState(3, 2) for
		// ad 3.
		waitFor(() -> "javascript:updateState(3, 2)".equals(shadowOf(QuMiActivity.webView).getLastLoadedUrl()));
		// Only the download's notification has been posted.
		assertEquals(1, notifications().size());
		// a click once it is downloaded opens the installer again, with no second download
		clickAd("weather");
		assertInstallerFor("weather", nextStarted());
		// One /apk/ request shows that the second click reused the saved file. This is checked
		// before the fetch below, which is itself an /apk/ request.
		assertEquals(1, server.requests().stream().filter(r -> r.startsWith("/apk/")).count());
		// Fetching download_url again gives the expected bytes to compare with what was saved.
		String apk = HttpUtils.get(new JSONObject(adJson("weather")).getString("download_url"), "");
		assertEquals(apk, new String(Files.readAllBytes(new File(QuMiActivity.fspath, "weather.apk").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void secondClickWhileDownloadingIsRefused() throws Exception {
		startSdk();
		showWall();
		// An existing file plus a notesdStart time of now in qumiAppStats make notes look like a
		// download in progress.
		new File(QuMiActivity.fspath, "notes.apk").createNewFile();
		new PrefStore(app, "qumiAppStats").put("notesdStart", System.currentTimeMillis());
		clickAd("notes");
		waitFor(() -> "下载中,不需要重复点击".equals(ShadowToast.getTextOfLatestToast()));
		// A refused click posts no notification.
		assertEquals(0, notifications().size());
	}

	@Test
	public void downloadedAdOpensTheInstallerAndItsInstallIsReported() throws Exception {
		startSdk();
		showWall();
		// An existing file plus a notesdFinishTime in qumiAppStats make notes a finished download,
		// so the click goes straight to the installer.
		new File(QuMiActivity.fspath, "notes.apk").createNewFile();
		new PrefStore(app, "qumiAppStats").put("notesdFinishTime", System.currentTimeMillis());
		clickAd("notes");
		assertInstallerFor("notes", nextStarted());
		// The install the check waits for; its report carries ad_id=2 followed by a doubled &.
		install("com.example.notes");
		waitFor(() -> sent("/wallboard/stat/installed").size() == 1);
		assertTrue(sent("/wallboard/stat/installed").get(0).contains("&ad_id=2&&track_id=2-"));
	}

	@Test
	public void installedAdIsLaunchedAndItsActivationEarnsPoints() throws Exception {
		startSdk();
		showWall();
		// Installed before the click, so the click launches the app instead of downloading it.
		install("com.example.sudoku");
		String tips = new JSONObject(adJson("sudoku")).getString("tips_text");
		clickAd("sudoku");
		waitFor(() -> tips.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("com.example.sudoku", nextStarted().getComponent().getPackageName());
		// The activation earns 30 points, and because each test has its own app key the balance is
		// also 30.
		assertEquals("earned:30/30", told());
		assertEquals(1, sent("/wallboard/stat/actived").size());
	}

	@Test
	public void downloadNotificationShowsProgressThenCompletion() {
		startSdk();
		// The 2 passed here is the id under which the notification is read back.
		DownloadThread download = new DownloadThread("http://localhost/apk/notes.apk", 2, "notes", "com.example.notes", "t");
		download.progress = 60;
		new ProgressTimerTask(download).run();
		// With a condition already true, waitFor just idles the main looper once, running what the
		// task posted.
		waitFor(() -> true);
		Notification shown = notifications().getNotification(2);
		assertEquals("正在下载 notes.apk", shadowOf(shown).getContentTitle().toString());
		assertEquals("下载已经完成:60%", shadowOf(shown).getContentText().toString());
		download.progress = 100;
		// At 100 the same notification id switches to the finished title.
		new ProgressTimerTask(download).run();
		waitFor(() -> true);
		assertEquals("下载完成 notes.apk", shadowOf(notifications().getNotification(2)).getContentTitle().toString());
	}

	@Test
	public void installCheckReportsTheInstallOnceAndStops() {
		startSdk();
		Timer timer = new Timer();
		// Built with timer so that a reported install can cancel it.
		InstallCheckTask check = new InstallCheckTask(app, "com.example.sudoku", "1", timer, "1-t", Bota.buildUrlParams());
		check.run();
		assertTrue(sent("/wallboard/stat/installed").isEmpty());
		install("com.example.sudoku");
		// Two runs after the install still give one report, and the qumiinsan entry 1anins records
		// ad 1.
		check.run();
		check.run();
		assertEquals(1, sent("/wallboard/stat/installed").size());
		assertEquals("1", new PrefStore(app, "qumiinsan").getString("1anins"));
		assertTrue(cancelled(timer));
	}

	@Test
	public void activationIsReportedOnceTheAppRuns() {
		startSdk();
		install("com.example.notes");
		// The qumiads entry incom.example.notes = 1 is what the package-added receiver writes for
		// an app added from the wall.
		new PrefStore(app, "qumiads").put("incom.example.notes", 1);
		// The owner carries no timer; ActiveCheckTask is handed the timer it may cancel.
		InstallCheckTask owner = new InstallCheckTask(app, "com.example.notes", "2", null, "2-t", Bota.buildUrlParams());
		Timer timer = new Timer();
		// No recent task for notes exists yet, so the check keeps its timer running.
		new ActiveCheckTask(owner, timer).run();
		assertFalse(cancelled(timer));
		// A recent task whose base intent is notes's launch intent counts as the app having run.
		ActivityManager.RecentTaskInfo task = new ActivityManager.RecentTaskInfo();
		task.baseIntent = app.getPackageManager().getLaunchIntentForPackage("com.example.notes");
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setRecentTasks(Collections.singletonList(task));
		new ActiveCheckTask(owner, timer).run();
		waitFor(() -> sent("/wallboard/stat/actived").size() == 1);
		assertTrue(sent("/wallboard/stat/actived").get(0).contains("&ad_id=2&active_count=0&track_id=2-t"));
		assertTrue(cancelled(timer));
	}
}
