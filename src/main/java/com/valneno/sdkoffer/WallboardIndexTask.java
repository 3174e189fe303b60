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
		String q = Bota.buildQuery();
		baseurl = baseurl + q;
		String n = null;
		if(((n = HttpUtils.get(baseurl+"&flash=1",""))!= null)) {
			try {
				JSONObject jo = new JSONObject(n);
				if(jo.getString("state").equalsIgnoreCase("success")) {
					String b = jo.getString("data");
					JSONObject xpx = new JSONObject(b);
					QuMiConnect.us  = xpx.getString("body");
					
                	PrefStore pp = new PrefStore(context, "qmjfqsavetime");
                	pp.put("jftexts", xpx.getString("body"));
                	pp.put("jftextstime", System.currentTimeMillis());
				}
				else {
					return;
				}
			   } catch (JSONException e) {
				   e.printStackTrace();
			   }
		}
	}
}
