/*
 * Shows a MadsAdView interstitial as a full-screen overlay inside the activity's own layout.
 * requestInterstitialAd builds the ad view, a black container and a close button, then starts the
 * download. When the download ends, it stores in showAd a Runnable that hides the action bar and
 * attaches the overlay. showInterstitial posts that Runnable through the shared Handler and
 * reports present. The close button later reports dismiss, removes the overlay and shows the
 * action bar again.
 */
package com.zallavio.wordsinapic.friends.mediationadapters;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.MadsAdView.MadsAdView;
import com.actionbarsherlock.app.SherlockActivity;
import com.adgoji.mraid.adview.AdViewCore;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.zallavio.wordsinapic.friends.R;

/**
 * The overlay goes onto the activity's rootLayout when showInterstitial is called, after the ad
 * has loaded. The activity must be a SherlockActivity for the action bar calls.
 */
public class MadsInterstitialAdapter implements CustomEventInterstitial{

    private MadsAdView adView;
    private RelativeLayout container;
    private Activity activity;
    private CustomEventInterstitialListener interstitialListener;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the adapter, so
     * posted Runnables run there.
     */
    private Handler mHandler = new Handler();
    /**
     * Null until the download ends; showInterstitial posts whatever this holds at the time it is
     * called.
     */
    private Runnable showAd;
    
    public MadsInterstitialAdapter(){
        
    }
    
    @Override
    public void requestInterstitialAd(CustomEventInterstitialListener listener, Activity _activity, String label,
            String serverParameter, MediationAdRequest mediationAdRequest, Object extra) {
        
        interstitialListener = listener;
        activity = _activity;
        
        // Server parameter is "zoneId,<second value>"; the second value must be present
        String[] params = serverParameter.split(",");
        String zoneId = params[0];
        // With no comma in the parameter, params has one element and this index throws before any
        // listener call.
        final String extraParam = params[1];

        adView = new MadsAdView(activity,zoneId);
        adView.setBackgroundColor(Color.TRANSPARENT);
        adView.setInternalBrowser(true);
        adView.setContentAlignment(false);
        adView.setEnableExpandInActivity(false);
        adView.setContentAlignment(true);
        adView.setMadsAdType("interstitial");

        // The activity's layout must contain a RelativeLayout with id rootLayout; this one
        // reference is used both to attach and to remove the overlay.
        final RelativeLayout layout = (RelativeLayout)activity.findViewById(R.id.rootLayout);
        
        container = new RelativeLayout(activity);
        container.setBackgroundColor(Color.BLACK);
        // Match-parent in both directions, so the overlay covers the whole root layout.
        container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        final Button closeButton = new Button(activity);
        closeButton.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.ad_button_close));
        
        RelativeLayout.LayoutParams closeButtonLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        closeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        closeButtonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        
        closeButton.setLayoutParams(closeButtonLp);
        closeButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // Reports dismiss first, then detaches the overlay and brings back the action bar
                // that showAd hid.
                interstitialListener.onDismissScreen();
                layout.removeView(container);

                ((SherlockActivity)activity).getSupportActionBar().show();
            }
        });
        
        adView.setOnAdDownload(new AdViewCore.OnAdDownload() {
            
            @Override
            public void noad(AdViewCore sender) {
                interstitialListener.onFailedToReceiveAd();
            }
            
            @Override
            public void error(AdViewCore sender, String err) {
                interstitialListener.onFailedToReceiveAd();
            }

            @Override
            public void end(final AdViewCore sender) {
                
                // The load is reported; the overlay is kept until showInterstitial posts it.
                interstitialListener.onReceivedAd();
                
                showAd = new Runnable() {
                    
                    @Override
                    public void run() {
                        ((SherlockActivity)activity).getSupportActionBar().hide(); 
                        
                        // The loaded ad view joins the container only at show time, so nothing is
                        // visible between load and show.
                        container.addView(sender);
                        
                        layout.addView(container);
                        
                        // Adding the button in a later message on the same Handler puts it into
                        // the container after the ad view, so it is drawn on top of the ad.
                        mHandler.post(new Runnable() {
                            
                            @Override
                            public void run() {
                                container.addView(closeButton);    
                            }
                        });
                        
                    }
                };
                
            }

            @Override
            public void begin(AdViewCore sender) {
                
            }
        });

        adView.update();

    }

    @Override
    public void showInterstitial() {
        mHandler.post(showAd);
        // Present is reported as soon as the Runnable is queued, before the overlay is actually
        // attached.
        interstitialListener.onPresentScreen();
    }

    @Override
    public void destroy() {
        
    }


}
