/*
 * Builds the query that requests share, from QmOs.appKey and the secure ANDROID_ID. init caches it
 * for getUrlParams, which returns null until init has run; buildQuery and buildUrlParams rebuild
 * it on every call.
 */
package com.valneno.sdkoffer;

import android.provider.Settings;

/**
 * The query that every request to the server shares
 */
public final class Bota {
	private static String urlParams;

	static void init() {
		urlParams = buildQuery();
	}

	static String getUrlParams() {
		return urlParams;
	}

	public static String buildQuery() {
		// QuMiConnect.ctx must be set first, or this throws NullPointerException.
		String deviceId = Settings.Secure.getString(QuMiConnect.ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		return "app_key=" + QmOs.appKey + "&device_id=" + deviceId;
	}

	public static String buildUrlParams() {
		return buildQuery();
	}
}
