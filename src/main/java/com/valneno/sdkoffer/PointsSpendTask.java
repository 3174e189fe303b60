/*
 * Background job asking the server to deduct spendPoints, using the same query form as the award
 * task.
 */
package com.valneno.sdkoffer;

final class PointsSpendTask implements Runnable {
	final QmOs offers;
	
	PointsSpendTask(QmOs offers) {
		this.offers = offers;
	}

	public final void run() {
		String queryResult;
		
		String params = QmOs.sdkKey + "&point=" + offers.spendPoints + "&";
		queryResult = HttpUtils.get("http://exp.adwall.example/api/sdk/wallboard/point/spend?", params);
		if(queryResult != null) {
			// The boolean from handleResponse is not checked here, so only a null reply triggers
			// getPointsFailed.
			QmOs.handleResponse(offers, queryResult);
		} else {
			QmOs.callback.getPointsFailed("\u5904\u7406\u79ef\u5206\u5931\u8d25,\u8bf7\u68c0\u67e5\u7f51\u7edc,\u786e\u4fdd\u79ef\u5206\u8db3\u591f\u6d88\u8d39");
		}
	}
}
