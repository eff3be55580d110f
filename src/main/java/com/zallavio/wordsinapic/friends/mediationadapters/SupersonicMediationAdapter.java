/*
 * Serves BrandConnect offers through the Supersonic agent as mediation interstitials that award
 * coins. A request gets the agent and uses the installation id as user id. It then initializes
 * BrandConnect with the WordsInAPic application and the server parameter. A successful init
 * reports received only when the campaign has ads available. When an offer finishes, its credits
 * are added to the coin balance, a GameActivity refreshes its coin display, and dismiss is
 * reported.
 */
package com.zallavio.wordsinapic.friends.mediationadapters;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;
import com.zallavio.wordsinapic.friends.activities.GameActivity;
import com.zallavio.wordsinapic.friends.application.WordsInAPic;
import com.zallavio.wordsinapic.friends.qiiwidb.ZallavioInstallation;
import com.supersonicads.sdk.android.BrandConnectParameters;
import com.supersonicads.sdk.android.SupersonicAdsPublisherAgent;
import com.supersonicads.sdk.android.listeners.OnBrandConnectStateChangedListener;

public class SupersonicMediationAdapter implements CustomEventInterstitial, OnBrandConnectStateChangedListener {

    private SupersonicAdsPublisherAgent mSupersonicAdsAgent;
    private CustomEventInterstitialListener interstitialListener;
    private Activity activity;

    private WordsInAPic wordsInAPic;
    
    public SupersonicMediationAdapter() {

    }

    @Override
    public void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity, String label,
            String serverParameter, MediationAdRequest mediationAdRequest, Object extra) {

        this.activity = activity;
        interstitialListener = listener;

        try {

            mSupersonicAdsAgent = SupersonicAdsPublisherAgent.getInstance(activity);

            // The application context must be a WordsInAPic; if it is not, the cast throws and the
            // catch reports a failed request.
            wordsInAPic = (WordsInAPic)activity.getApplicationContext();
            // Stays null when there is no current installation, and initialization goes ahead with
            // the null user id.
            String userId = null;
            if (ZallavioInstallation.getCurrentInstallation() != null){
                userId = ZallavioInstallation.getCurrentInstallation().getInstallationId();
            }
            mSupersonicAdsAgent.initializeBrandConnect(wordsInAPic, serverParameter, userId, this, null);
        }
        catch (Exception e) {
            interstitialListener.onFailedToReceiveAd();
        }

    }

    @Override
    public void destroy() {
        mSupersonicAdsAgent.release();
    }

    @Override
    public void showInterstitial() {
        mSupersonicAdsAgent.showBrandConnect(wordsInAPic);
        interstitialListener.onPresentScreen();
    }

    @Override
    public void onInitSuccess(BrandConnectParameters campaign) {
        // For example, 0 available ads reports failure even though init succeeded, while 1 or more
        // reports received.
        if (campaign.getAvailableAds() > 0) {
            interstitialListener.onReceivedAd();
        }
        else {
            interstitialListener.onFailedToReceiveAd();
        }
    }

    @Override
    public void onAdFinished(String campaignName, int receivedCredits) {
        wordsInAPic.increaseCoins(receivedCredits);
        // An exact class comparison, so a subclass of GameActivity does not get its coin display
        // refreshed.
        if (activity.getClass() == GameActivity.class) {
            ((GameActivity)activity).updateCoins();
        }
        interstitialListener.onDismissScreen();
    }

    @Override
    public void noMoreOffers() {
        interstitialListener.onFailedToReceiveAd();
    }

    @Override
    public void onInitFail(String reason) {
        interstitialListener.onFailedToReceiveAd();
    }

}
