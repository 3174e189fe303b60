/*
 * Fetches the user's point total from the server. If the request returns null or handleResponse
 * reports failure, it falls back to the locally stored total and reports it through getPoints, not
 * through a failure callback.
 */
package com.valneno.sdkoffer;

import android.content.Context;

/**
 * The task used to retrieve number of points from server.
 *
 */
final class PointsFetchTask implements Runnable {
	final QmOs offers;
	
	PointsFetchTask(QmOs offers) {
		this.offers = offers;
	}

	public final void run() {
		String queryResult;
		boolean success = false;
		
		queryResult = HttpUtils.get("http://exp.adwall.example/api/sdk/wallboard/point/get?", QmOs.sdkKey);
		if(queryResult != null) {
			success = QmOs.handleResponse(offers, queryResult);
		}
		
		if(!success) {
    			// The fallback reads qumiOfferPoints from the private qumiPointsPrefrences file
    			// and defaults to 0 when nothing is stored.
    			int currentPoints = QmOs.context.getSharedPreferences("qumiPointsPrefrences", Context.MODE_PRIVATE)
        				.getInt("qumiOfferPoints", 0);
    			QmOs.callback.getPoints(currentPoints);
		}
	}
}
