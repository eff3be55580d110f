/*
 * Bridges an Interstitial into AdMob custom-event interstitial mediation and turns each
 * Interstitial callback into the matching AdMob listener call. A request stores the listener and
 * creates the Interstitial on first use with the application context. It then either reports an ad
 * that is already loaded or starts a load. showInterstitial expects a prior request, because it
 * uses the interstitial that request created. destroy only drops the interstitial, so the next
 * request creates a new one.
 */
package com.tapfortap;

import android.app.Activity;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventInterstitial;
import com.google.ads.mediation.customevent.CustomEventInterstitialListener;

import java.util.Timer;
import java.util.TimerTask;

public class AdMobInterstitial implements CustomEventInterstitial, Interstitial.InterstitialListener {

  private Interstitial interstitial;
  private CustomEventInterstitialListener listener;

  @Override
  public void destroy() {
    interstitial = null;
  }

  @Override
  public void interstitialOnDismiss(Interstitial interstitial) {
    listener.onDismissScreen();
  }

  @Override
  public void interstitialOnFail(Interstitial interstitial, String message, Throwable exception) {
    listener.onFailedToReceiveAd();
  }

  @Override
  public void interstitialOnReceive(Interstitial interstitial) {
    listener.onReceivedAd();
  }

  @Override
  public void interstitialOnShow(Interstitial interstitial) {
    listener.onPresentScreen();
  }

  @Override
  public void interstitialOnTap(Interstitial interstitial) {
    // A tap on the ad is reported to AdMob as leaving the application.
    listener.onLeaveApplication();
  }

  @Override
  public void requestInterstitialAd(CustomEventInterstitialListener listener, Activity activity, String label, String serverParameter, MediationAdRequest mediationAdRequest, Object customEventExtra) {
    // The listener is stored before any load starts, so callbacks raised by the load or by the
    // timer reach this request's listener.
    this.listener = listener;

    if (interstitial == null) {
      if (serverParameter != null) {
        TapForTap.initialize(activity.getApplicationContext(), serverParameter);
      }
      interstitial = Interstitial.create(activity.getApplicationContext(), this);
    }

    // An ad that is already loaded is still reported through a callback, after 500 ms on a Timer
    // thread rather than inside this call; the Timer then ends.
    if (interstitial.isReadyToShow()) {
      final Timer timer = new Timer();
      timer.schedule(new TimerTask() {
        @Override
        public void run() {
          timer.cancel();
          interstitialOnReceive(interstitial);
        }
      }, 500L);
    } else {
      interstitial.load();
    }
  }

  @Override
  public void showInterstitial() {
    interstitial.show();
  }

}
