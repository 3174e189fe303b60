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
		String n = null;
		if(((n = HttpUtils.get(QuMiActivity.pageUrl + "&flash=1","")) != null)) {
			try {
				JSONObject jo = new JSONObject(n);
				if(jo.getString("state").equalsIgnoreCase("success")) {
					String b = jo.getString("data");
					JSONObject xpx = new JSONObject(b);
					QuMiConnect.us  = xpx.getString("body");
					
                	PrefStore pp = new PrefStore(activity, "qmjfqsavetime");
                	pp.put("jftexts", xpx.getString("body"));
                	pp.put("jftextstime", System.currentTimeMillis());
					
					QuMiActivity.webView.post(new ActivityTextRefresher(this, xpx.getString("body")));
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
