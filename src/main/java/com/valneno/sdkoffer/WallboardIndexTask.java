/*
 * Fetches the wall index from the indexNew endpoint and caches a successful body in
 * QuMiConnect.wallBody and the "qmjfqsavetime" preferences. Unlike the other text tasks, it
 * updates no view and sends no failure message, even on a null response.
 */
package com.valneno.sdkoffer;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import com.renriria.download.PrefStore;

final class WallboardIndexTask implements Runnable {
	final QmOs offers;
	private final Context context;
	
	WallboardIndexTask(QmOs offers, Context context) {
		this.offers = offers;
		this.context = context;
	}
	
	public final void run() {
		String baseurl = "http://exp.adwall.example/api/sdk/wallboard/indexNew?";
		String query = Bota.buildQuery();
		// The query from Bota.buildQuery follows the '?' directly, and flash=1 is added after it.
		baseurl = baseurl + query;
		String response = null;
		if(((response = HttpUtils.get(baseurl+"&flash=1",""))!= null)) {
			try {
				JSONObject jo = new JSONObject(response);
				if(jo.getString("state").equalsIgnoreCase("success")) {
					String data = jo.getString("data");
					JSONObject dataJson = new JSONObject(data);
					QuMiConnect.wallBody  = dataJson.getString("body");
					
                	PrefStore pp = new PrefStore(context, "qmjfqsavetime");
                	pp.put("jftexts", dataJson.getString("body"));
                	pp.put("jftextstime", System.currentTimeMillis());
				}
				else {
					// A non-success state leaves the previously cached body untouched.
					return;
				}
			   } catch (JSONException e) {
				   e.printStackTrace();
			   }
		}
	}
}
