/*
 * The constructor stores the context, appKey and notifier in statics, sets QuMiConnect.ctx, builds
 * the shared query and starts a background WallboardIndexTask. Each points call stores its amount
 * on the instance and its notifier in the static callback, then starts a task thread.
 * handleResponse later delivers the server's answer to callback. Because callback is static, a
 * second points call made before the first answers replaces the listener for both.
 */
package com.valneno.sdkoffer;

import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's entry for the host app: start it, show the offer wall, get, award and spend points
 */
public final class QmOs {
	static Context context;
	static String appKey;
	static String sdkKey;
	static QuMiNotifier callback;
	public static QuMiNotifier notifier;
	int awardPoints;
	int spendPoints;

	public QmOs(Context context, String appKey, QuMiNotifier notifier) {
		QmOs.context = context;
		QmOs.appKey = appKey;
		QmOs.notifier = notifier;
		QuMiConnect.ctx = context;
		// Must come after appKey and QuMiConnect.ctx are set, since buildQuery reads both.
		sdkKey = Bota.buildQuery();
		new Thread(new WallboardIndexTask(this, context)).start();
	}

	public void showOffers() {
		Intent intent = new Intent(context, QuMiActivity.class);
		// The shared query reaches QuMiActivity as the URL_PARAMS extra.
		intent.putExtra("URL_PARAMS", sdkKey);
		// NEW_TASK is required because context may be an application context rather than an
		// activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public void getPoints(QuMiNotifier notifier) {
		callback = notifier;
		new Thread(new PointsFetchTask(this)).start();
	}

	public void awardPoints(int points, QuMiNotifier notifier) {
		// Stored before the thread starts so that the task finds the amount on this instance.
		awardPoints = points;
		callback = notifier;
		new Thread(new PointsAwardTask(this)).start();
	}

	public void spendPoints(int points, QuMiNotifier notifier) {
		spendPoints = points;
		callback = notifier;
		new Thread(new PointsSpendTask(this)).start();
	}

	/**
	 * Hands the server's answer to a points call on to the callback
	 * @return false when the answer can't be read
	 */
	static boolean handleResponse(QmOs offers, String response) {
		try {
			JSONObject jo = new JSONObject(response);
			String state = jo.getString("state");
			// Example: {"state":"success","data":{"point":40}} stores 40 under qumiOfferPoints and
			// calls getPoints(40). {"state":"error","msg":"m"} calls getPointsFailed("m"). Any
			// other state calls nothing but still returns true.
			if (state.equalsIgnoreCase("success")) {
				int point = jo.getJSONObject("data").getInt("point");
				context.getSharedPreferences("qumiPointsPrefrences", Context.MODE_PRIVATE).edit().putInt("qumiOfferPoints", point).commit();
				callback.getPoints(point);
			} else if (state.equalsIgnoreCase("error")) {
				callback.getPointsFailed(jo.optString("msg"));
			}
			return true;
		} catch (JSONException e) {
			// Reached when the text is not JSON, has no state, or on success lacks data.point.
			return false;
		}
	}
}
