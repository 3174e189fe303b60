/*
 * Mirrors WebView loading progress to the host window's progress and to the activity's own bar and
 * percentage label. It colours the label by range and hides both views at 100.
 */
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
		// Activity.setProgress expects 0 to 10000, so the WebView's 0 to 100 is scaled by 100; for
		// example, 45 becomes 4500.
		hostActivity.setProgress(progress * 100);
		activity.pageProgressBar.setVisibility(View.VISIBLE);
		if  (Build.VERSION.SDK_INT  >  10){
			// setAlpha exists only from API 11. The bar fades as loading advances; progress 40
			// gives alpha 0.6.
			activity.pageProgressBar.setAlpha((100-progress) / 100f);
		}
		activity.pageProgressText.setText(progress+"%");
		activity.pageProgressText.setVisibility(View.VISIBLE);
		// Colour bands for the label: up to 20 red, 21 to 50 gray, 51 to 99 green. At 100 both
		// views are hidden.
		if(progress  ==  100){
			activity.pageProgressText.setTextColor(Color.GREEN);
			activity.pageProgressBar.setVisibility(View.INVISIBLE);
			activity.pageProgressText.setVisibility(View.INVISIBLE);
		}
		else if (progress > 50) 
		{
			activity.pageProgressText.setTextColor(Color.GREEN);
		} 
		else if (progress > 20) 
		{
			activity.pageProgressText.setTextColor(Color.GRAY);
		} 
		else 
		{
			activity.pageProgressText.setTextColor(Color.RED);
		}
    }
}
