/*
 * Holds the path, ending in ?, to which a banner install report's query string is appended.
 */
package com.valneno.sdkoffer;

final class ApiPaths {
	/**
	 * the banner's install report under /api/sdk
	 */
	static final String reportPath = "/banner/stat/installed?";
}
