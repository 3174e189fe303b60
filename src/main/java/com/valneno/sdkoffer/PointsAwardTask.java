/*
 * Background job asking the server to add awardPoints. handleResponse parses the reply; a null
 * reply or a false result reports failure through QmOs.callback.
 */
package com.valneno.sdkoffer;

/**
 * award points to user on server site.
 *
 */
final class PointsAwardTask implements Runnable {
	final QmOs offers;
	
	PointsAwardTask(QmOs offers) {
		this.offers = offers;
	}

	public final void run() {
		String queryResult;
		boolean success = false;
		
		// sdkKey starts the query and the point count is appended with a trailing '&'. For
		// example, awardPoints 50 gives sdkKey + "&point=50&".
		String params = QmOs.sdkKey + "&point=" + offers.awardPoints + "&";
		queryResult = HttpUtils.get("http://exp.adwall.example/api/sdk/wallboard/point/award?", params);
		if(queryResult != null) {
			success = QmOs.handleResponse(offers, queryResult);
		}
		
		if(!success) {
			QmOs.callback.getPointsFailed("Failed to retrieve points from server");
		}
	}
}
