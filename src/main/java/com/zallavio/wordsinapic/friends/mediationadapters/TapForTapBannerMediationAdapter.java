/*
 * Loads TapForTap banners for the mediation layer. A request creates a banner with this adapter as
 * its listener and adds it to the activity's rootLayout while it loads. On the UI thread it then
 * forces a load with rollover disabled and starts showing ads. On load the banner is taken out of
 * the layout and handed to the listener; on failure it is taken out and failure is reported. Taps
 * report a click and leaving the app.
 */
package com.zallavio.wordsinapic.friends.mediationadapters;

import android.app.Activity;
import android.util.Log;
import android.widget.RelativeLayout;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.zallavio.wordsinapic.friends.R;
import com.tapfortap.Banner;

public class TapForTapBannerMediationAdapter implements CustomEventBanner, Banner.BannerListener{

    private Banner banner;
    private RelativeLayout container;
    private CustomEventBannerListener bannerListener;
    
    public TapForTapBannerMediationAdapter(){
        
        
    }
    
    @Override
    public void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label,
            String serverParameter, AdSize adSize, MediationAdRequest mediationAdRequest, Object extra) {
        
        bannerListener = listener;
        
        banner = Banner.create(activity, this);
        
        // The banner is attached temporarily while loading and removed once it loads or fails
        container = (RelativeLayout)activity.findViewById(R.id.rootLayout);
        
        // rootLayout must be a RelativeLayout or the cast above throws; the banner is added on the
        // calling thread, and its load settings are applied afterwards on the UI thread.
        container.addView(banner);

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                banner.enableForceLoad();
                banner.disableAutoRollover();
                
                banner.startShowingAds();
            }
        });
        
    }

    @Override
    public void destroy() {
        
    }

    @Override
    public void bannerOnTap(Banner ad) {
        Log.e("Words for Friends","Banner tapped");
        bannerListener.onClick();
        bannerListener.onLeaveApplication();
    }

    @Override
    public void bannerOnReceive(Banner ad) {
        // Removed before the hand-off because an Android view can have only one parent, and the
        // listener places the banner in its own layout.
        container.removeView(banner);
        Log.e("Words for Friends","Banner loaded");
        bannerListener.onReceivedAd(banner);
    }

    @Override
    public void bannerOnFail(Banner ad, String msg, Throwable ex) {
        
        // Also removed on failure, so a failed banner does not stay in the activity's layout.
        container.removeView(banner);

        Log.e("Words for Friends","Banner NOT loaded");
        bannerListener.onFailedToReceiveAd();
    }
    

}
