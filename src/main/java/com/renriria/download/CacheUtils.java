/*
 * Clears the wall WebView's cache, disk files included as clearCache(true) asks;
 * QuMiActivity.webView must already exist.
 */
package com.renriria.download;

import com.valneno.sdkoffer.QuMiActivity;

public final class CacheUtils {

    /**
     * 清除广告页面的缓存
     */
    public static void clearCache() {
        QuMiActivity.webView.clearCache(true);
    }
}
