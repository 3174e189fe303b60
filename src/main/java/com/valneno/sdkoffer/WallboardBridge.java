/*
 * Object that the wall's JavaScript calls. adClick passes the clicked ad's JSON string unchanged
 * to AdClickHandler.handleAdResponse; the annotation is what exposes the method to page script.
 */
package com.valneno.sdkoffer;

import android.webkit.JavascriptInterface;

import com.renriria.download.AdClickHandler;

/**
 * The object that the wall page calls as wallboard
 */
final class WallboardBridge {
	@JavascriptInterface
	public void adClick(String adJson) {
		AdClickHandler.handleAdResponse(adJson);
	}
}
