/*
 * Loads and shows TapForTap interstitials for the mediation layer. Each request creates a new
 * interstitial and starts loading it. Its listener passes receive, fail, show, tap and dismiss
 * straight through as received, failed, present, leave-application and dismiss. showInterstitial
 * shows the interstitial from the latest request.
 */
package com.zallavio.wordsinapic.friends.mediationadapters;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.tapfortap.Interstitial;

public class TapForTapMediationAdapter implements CustomEventInterstitial{

    /**
     * Replaced on every request; showInterstitial uses the one created last, and the field is null
     * before the first request.
     */
    private Interstitial interstitial;
    private CustomEventInterstitialListener interstitialListener;
    
    public TapForTapMediationAdapter(){
        
    }
    
    @Override
    public void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity, String label,
            String serverParameter, MediationAdRequest mediationAdRequest, Object extra) {
        
        interstitialListener = listener;

        interstitial = Interstitial.create(activity, new Interstitial.InterstitialListener() {
            
            @Override
            public void interstitialOnTap(Interstitial ad) {
                // A tap reports only leaving the app; dismiss arrives separately through
                // interstitialOnDismiss.
                interstitialListener.onLeaveApplication();
            }
            
            @Override
            public void interstitialOnShow(Interstitial ad) {
                interstitialListener.onPresentScreen();
            }
            
            @Override
            public void interstitialOnReceive(Interstitial ad) {
                interstitialListener.onReceivedAd();
            }
            
            @Override
            public void interstitialOnFail(Interstitial ad, String reason, Throwable throwable) {
                interstitialListener.onFailedToReceiveAd();
            }
            
            @Override
            public void interstitialOnDismiss(Interstitial ad) {
                interstitialListener.onDismissScreen();
            }
        });

        interstitial.load();
        
    }

    @Override
    public void destroy() {
        
    }

    @Override
    public void showInterstitial() {
        interstitial.show();
    }

}
