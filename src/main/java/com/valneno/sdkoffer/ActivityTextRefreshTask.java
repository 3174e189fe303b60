/*
 * Runs the same fetch-and-cache sequence as the load task, but passes the new body to
 * ActivityTextRefresher on the WebView's thread. A null response sends failure message 7 to
 * updatestate.
 */
package com.valneno.sdkoffer;

import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

import com.renriria.download.PrefStore;

final class ActivityTextRefreshTask implements Runnable {
	final QuMiActivity activity;

	ActivityTextRefreshTask(QuMiActivity activity) {
		this.activity = activity;
	}
	
	public final void run() {
		String response = null;
		if(((response = HttpUtils.get(QuMiActivity.pageUrl + "&flash=1","")) != null)) {
			try {
				JSONObject jo = new JSONObject(response);
				if(jo.getString("state").equalsIgnoreCase("success")) {
					String data = jo.getString("data");
					JSONObject dataJson = new JSONObject(data);
					QuMiConnect.wallBody  = dataJson.getString("body");
					
                	// The body is stored together with its fetch time in milliseconds, under the
                	// keys jftexts and jftextstime.
                	PrefStore pp = new PrefStore(activity, "qmjfqsavetime");
                	pp.put("jftexts", dataJson.getString("body"));
                	pp.put("jftextstime", System.currentTimeMillis());
					
					// The refresher receives the body string directly, so it does not depend on
					// the preference write above.
					QuMiActivity.webView.post(new ActivityTextRefresher(this, dataJson.getString("body")));
				}
				else {
					return;
				}
			   } catch (JSONException e) {
				   e.printStackTrace();
			   }
		}
		else {
			Message m = new Message();
			m.what = 7;
			QuMiActivity.updatestate.sendMessage(m);
		}
	}
}
