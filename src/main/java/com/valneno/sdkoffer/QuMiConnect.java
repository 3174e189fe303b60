/*
 * Statics that the SDK's classes read and write in common: the context that QmOs sets, the last
 * wall body and the dcflg flag. Nothing synchronizes them.
 */
package com.valneno.sdkoffer;

import android.content.Context;

/**
 * State shared by the SDK's parts
 */
public final class QuMiConnect {
	public static Context ctx;
	/**
	 * the wall's body as the server last sent it
	 */
	public static String wallBody;
	public static boolean dcflg = false;

	public static String getWallBody() {
		return wallBody;
	}
}
