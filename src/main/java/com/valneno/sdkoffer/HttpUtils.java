/*
 * Performs one blocking GET and reads the whole body as UTF-8. url and params are joined with no
 * separator, so the caller must supply any ? or & itself.
 */
package com.valneno.sdkoffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class HttpUtils {
	/**
	 * GET url + params
	 * @return the body, null on any failure or a status other than 200
	 */
	public static String get(String url, String params) {
		HttpURLConnection con = null;
		try {
			con = (HttpURLConnection) new URL(url + params).openConnection();
			con.setConnectTimeout(6000);
			// getResponseCode sends the request. Any code other than 200, including other 2xx
			// codes such as 204, returns null without reading the body.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream is = con.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len;
			// Copies up to 1024 bytes at a time until read returns -1 at the end of the stream.
			while ((len = is.read(buffer)) != -1) {
				body.write(buffer, 0, len);
			}
			is.close();
			return body.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			// Runs on every path, so the connection is released after the early null returns too.
			if (con != null) {
				con.disconnect();
			}
		}
	}

	/**
	 * Same result as get.
	 */
	public static String request(String url, String params) {
		return get(url, params);
	}
}
