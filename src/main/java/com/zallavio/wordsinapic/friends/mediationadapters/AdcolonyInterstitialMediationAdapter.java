/*
 * Connects the AdColony video SDK to the mediation layer's interstitial contract. A request does
 * not start a load: it answers in the same call from AdColonyManager's availability flag,
 * reporting received or failed. showInterstitial plays a video in the manager's zone with this
 * object as listener. The SDK's start and attempt-finished callbacks then become present and
 * dismiss on the listener stored by the latest request.
 */
package com.zallavio.wordsinapic.friends.mediationadapters;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyVideoAd;

public class AdcolonyInterstitialMediationAdapter implements CustomEventInterstitial, AdColonyAdListener{

    private CustomEventInterstitialListener interstitialListener;
    
    public AdcolonyInterstitialMediationAdapter(){
        
        
    }
        
    @Override
    public void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity, String label,
            String serverParameter, MediationAdRequest mediationAdRequest, Object extra) {
        
        interstitialListener = listener;
        AdColonyManager manager = AdColonyManager.sharedAdColonyManager(activity);
        
        // Until the SDK has pushed an availability change to the shared manager, this reads false
        // and the request fails.
        if (manager.hasAd()){
            listener.onReceivedAd();
        }
        else{
            listener.onFailedToReceiveAd();
        }

    }

    @Override
    public void showInterstitial() {
        // Uses the same ZONE_ID that AdColonyManager passed to AdColony.configure.
        AdColonyVideoAd ad = new AdColonyVideoAd(AdColonyManager.ZONE_ID).withListener(this);
        ad.show();
    }

    @Override
    public void destroy() {
        
    }

    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
        interstitialListener.onDismissScreen();
    }

    @Override
    public void onAdColonyAdStarted(AdColonyAd ad) {
        interstitialListener.onPresentScreen();
    }


}
