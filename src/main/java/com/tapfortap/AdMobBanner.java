/*
 * Bridges a Banner into AdMob custom-event banner mediation. The first request creates and
 * configures one Banner, initializing TapForTap when a server parameter is given. Later requests
 * reuse that banner, re-register this adapter as its listener and restart ads. Banner callbacks
 * are forwarded to the listener stored by the latest request. destroy drops both references, so
 * the next request builds a fresh banner.
 */
package com.tapfortap;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

public class AdMobBanner implements CustomEventBanner, Banner.BannerListener {

  private Banner banner;
  private CustomEventBannerListener listener;

  @Override
  public void bannerOnFail(Banner banner, String message, Throwable exception) {
    listener.onFailedToReceiveAd();
  }

  @Override
  public void bannerOnReceive(Banner banner) {
    // The banner view itself is handed to AdMob as the ad to display.
    listener.onReceivedAd(banner);
  }

  @Override
  public void bannerOnTap(Banner banner) {
    listener.onClick();
  }

  @Override
  public void destroy() {
    listener = null;
    // Detaching the listener stops the banner from calling back into this adapter once its AdMob
    // listener is gone.
    banner.setListener(null);
    banner = null;
  }

  public void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest) {
    requestBannerAd(listener, activity, label, serverParameter, adSize, mediationAdRequest, null);
  }

  @Override
  public void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label, String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, Object customEventExtra) {
    if (banner == null) {
      if (serverParameter != null) {
        TapForTap.initialize(activity.getApplicationContext(), serverParameter);
      }
      banner = Banner.create(activity, this);
      banner.enableForceLoad();
      banner.disableAutoRollover();
      banner.startShowingAds();
      // The view is sized in pixels from the AdMob ad size for this activity.
      banner.setLayoutParams(new ViewGroup.LayoutParams(adSize.getWidthInPixels(activity), adSize.getHeightInPixels(activity)));
    } else {
      banner.setListener(this);
      banner.startShowingAds();
    }

    this.listener = listener;
  }

}
