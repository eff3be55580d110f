/*
 * Shows an HTML ad in a dimmed full-screen overlay over the activity; the HTML is downloaded from
 * the URL passed as serverParameter. requestInterstitialAd builds the overlay and starts the
 * download. onTaskComplete then either puts a WebView and a close button into the overlay and
 * reports a loaded ad, or reports a failure. showInterstitial hides the action bar and attaches
 * the overlay to the view with id rootLayout; either close path detaches it, restores the bar and
 * reports dismissal. The activity must be a SherlockActivity whose rootLayout is a RelativeLayout,
 * and showInterstitial relies on the fields set during the request.
 */
package com.zallavio.wordsinapic.friends.mediationadapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.zallavio.wordsinapic.friends.R;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.dataaccess.AsyncTaskCompleteListener;
import com.zallavio.wordsinapic.friends.dataaccess.JsonDownloadTask;

public class WebViewMediationAdapter implements CustomEventInterstitial, AsyncTaskCompleteListener<String>
{
	private String TAG = "Words in a Pic";
	private CustomEventInterstitialListener interstitialListener;
	private WordsInAPic wordsInAPic;
	private RelativeLayout layout;
    private RelativeLayout overlay;
    Activity activity;

	@Override
	public void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity, String label, String serverParameter, MediationAdRequest mediationAdRequest, Object extra)
	{
		this.interstitialListener = listener;
		this.activity = activity;
		wordsInAPic = (WordsInAPic)activity.getApplicationContext();
		
		layout = (RelativeLayout)activity.findViewById(R.id.rootLayout);
		
        overlay = new RelativeLayout(activity);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        overlay.setLayoutParams(lp);
        // Clickable so taps on the dimmed area are caught here instead of reaching the views
        // underneath.
        overlay.setClickable(true);
        // This is an ARGB colour: alpha 0xBB is 187 of 255, about 73 percent opaque black.
        overlay.setBackgroundColor(0xBB000000);
        overlay.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View v)
			{
				// Tapping the dimmed area dismisses the ad the same way the close button does.
				interstitialListener.onDismissScreen();	
				((SherlockActivity)activity).getSupportActionBar().show();
                layout.removeView(overlay);
			}
        	
        });
        
        JsonDownloadTask adDownloadTask = new JsonDownloadTask(this);
    	// The download result comes back through onTaskComplete.
    	adDownloadTask.execute(new String[] { serverParameter });
	}

	@Override
	public void showInterstitial()
	{
		((SherlockActivity)activity).getSupportActionBar().hide();
        layout.addView(overlay);
	}

	@Override
	public void destroy() { }

	@Override
	public void onTaskComplete(String result, String url)
	{
		// A body containing "No ad found" counts as no fill, and so do the empty body of a failed
		// download and the bare status code of an error reply.
		if (!result.contains("No ad found") && !result.matches("\\d*"))
		{
			WebView webview = new WebView(activity);
			
	        webview.getSettings().setJavaScriptEnabled(true);
	        
	        webview.setWebViewClient(new WebViewClient()
	        {      
	        	@Override  
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
	        	{  
	        		interstitialListener.onFailedToReceiveAd();	
                }
	        	
	            @Override
	            public void onPageFinished(WebView view, String url)
	            {
	            	
	            }
	            
	            @Override
	            public boolean shouldOverrideUrlLoading(WebView view, String url)
	            {
	            	// Reported for every link, including links that then load inside the WebView.
	            	interstitialListener.onLeaveApplication();	
	            	
	                boolean openedOutside = false;
	                if (url != null)
	                {
	                    // Web links open in an outside app through ACTION_VIEW, and returning true
	                    // keeps the WebView from loading them; other schemes return false and load
	                    // in place.
	                    if (url.startsWith("http://") || url.startsWith("https://"))
	                    {
	                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	                        openedOutside = true;
	                    }
	                }
	                return openedOutside;
	            }
	        });
	        
	        webview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
	        // The downloaded text is rendered directly as the page content, with no base URL.
	        webview.loadData(result, "text/html", "utf-8");
	        
	        overlay.addView(webview);
	        
	        Button closeButton = new Button(activity);
	        closeButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ad_button_close));
	        RelativeLayout.LayoutParams closeButtonLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        // Pinned to the top right corner, and drawn above the WebView because it is added
	        // afterwards.
	        closeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
	        closeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
	        closeButton.setLayoutParams(closeButtonLp);
	        closeButton.setOnClickListener(new View.OnClickListener()
	        {
				public void onClick(View v)
				{
					interstitialListener.onDismissScreen();	
					layout.removeView(overlay);
					((SherlockActivity)activity).getSupportActionBar().show();
				}
	        });
	        overlay.addView(closeButton);
			
			// Reported only after the overlay is fully built, so a later showInterstitial attaches
			// a finished ad.
			interstitialListener.onReceivedAd();
		}
		else
		{
			interstitialListener.onFailedToReceiveAd();
		}
	}
}
