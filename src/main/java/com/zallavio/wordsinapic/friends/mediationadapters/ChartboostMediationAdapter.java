/*
 * Connects ChartboostManager to the mediation layer's interstitial contract. A request answers at
 * once from whether the SDK already holds a cached interstitial, and it keeps the activity for
 * later. showInterstitial switches to that activity's UI thread and asks the shared manager to
 * show its ad. It maps shown, closed and clicked to present, dismiss, and leave-then-dismiss.
 */
package com.zallavio.wordsinapic.friends.mediationadapters;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

public class ChartboostMediationAdapter implements CustomEventInterstitial{

    private CustomEventInterstitialListener interstitialListener;
    private Activity activity;
    
    public ChartboostMediationAdapter(){
        
        
    }
    
    @Override
    public void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity, String label,
            String serverParameter, MediationAdRequest mediationAdRequest, Object extra) {
        
        interstitialListener = listener;
        this.activity = activity;
        // The first request creates the shared session; caching then starts on a background
        // thread, so hasAdReady may still be false during this same call.
        ChartboostManager cbm = ChartboostManager.sharedChartboostManager(activity);
        
        if (cbm.hasAdReady()){
            interstitialListener.onReceivedAd();
        }
        else{
            interstitialListener.onFailedToReceiveAd();
        }

    }

    @Override
    public void destroy() {
        
    }

    @Override
    public void showInterstitial() {
        activity.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // Going through sharedChartboostManager again also calls the SDK's onStart for the
                // stored activity.
                ChartboostManager cbm = ChartboostManager.sharedChartboostManager(activity);
                
                cbm.showAd(new  ChartboostManager.ChartboostAdmobListener() {
                    
                    @Override
                    public void adShown() {
                        interstitialListener.onPresentScreen();
                    }
                    
                    @Override
                    public void adClosed() {
                        interstitialListener.onDismissScreen();
                    }
                    
                    @Override
                    public void adClicked() {
                        interstitialListener.onLeaveApplication();
                        // The manager reports a click on its own channel, so a click here reports
                        // both leaving the app and a dismiss.
                        interstitialListener.onDismissScreen();
                    }
                });
            }
        });
        
        
    }


}
