package com.valneno.sdkoffer;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class ProgressWebChromeClient extends WebChromeClient {
	final QuMiActivity activity;
	private final Activity hostActivity;
	
	ProgressWebChromeClient(QuMiActivity act, Activity activity) {
		this.activity = act;
		this.hostActivity = activity;
	}
	
	public void onProgressChanged(WebView view, int progress)
    {
		hostActivity.setProgress(progress * 100);
		activity.pBaaa.setVisibility(View.VISIBLE);
		if  (Build.VERSION.SDK_INT  >  10){
			activity.pBaaa.setAlpha((100-progress) / 100f);
		}
		activity.pbtext.setText(progress+"%");
		activity.pbtext.setVisibility(View.VISIBLE);
		if(progress  ==  100){
			activity.pbtext.setTextColor(Color.GREEN);
			activity.pBaaa.setVisibility(View.INVISIBLE);
			activity.pbtext.setVisibility(View.INVISIBLE);
		}
		else if (progress > 50) 
		{
			activity.pbtext.setTextColor(Color.GREEN);
		} 
		else if (progress > 20) 
		{
			activity.pbtext.setTextColor(Color.GRAY);
		} 
		else 
		{
			activity.pbtext.setTextColor(Color.RED);
		}
    }
}
