/*
 * Serves MadsAdView banners through the mediation layer. Each request builds a black, full-width
 * container around a new ad view for the zone named by the server parameter and wires click and
 * download callbacks to the banner listener. It then starts the load with update. When the
 * download ends, the container is handed to the listener; no-ad and error both report a failed
 * request.
 */
package com.zallavio.wordsinapic.friends.mediationadapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.StrictMode;
import android.widget.RelativeLayout;

import com.MadsAdView.MadsAdView;
import com.adgoji.mraid.adview.AdView;
import com.adgoji.mraid.adview.AdViewCore;
import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

public class MadsBannerAdapter implements CustomEventBanner{
    
    private MadsAdView adView;
    private RelativeLayout container;
    /**
     * The callbacks read this field at call time, so if one adapter gets a second request,
     * callbacks from the first ad view reach the newer listener.
     */
    private CustomEventBannerListener bannerListener;
    private Handler mHandler = new Handler();
    
    public MadsBannerAdapter(){
        
    }
    
    @SuppressLint("NewApi")
    @Override
    public void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label,
            String serverParameter, AdSize adSize, MediationAdRequest request, Object customEventExtra) {
        
        // StrictMode policies apply to the calling thread and the whole process, not just this
        // banner. A leaked SQLite or closable object is logged. Every banner request installs
        // them again.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
        .detectDiskReads()
        .detectDiskWrites()
        .detectAll()
        .penaltyLog()
        .build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
        .detectLeakedSqlLiteObjects()
        .detectLeakedClosableObjects()
        .penaltyLog()
        .build());
        
        bannerListener = listener;
        
        // Width matches the parent and height wraps the ad view; the black background fills any
        // width the ad leaves uncovered.
        container = new RelativeLayout(activity);
        container.setBackgroundColor(Color.BLACK);
        container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        // The whole serverParameter is used as the zone id, while MadsInterstitialAdapter splits
        // its parameter on a comma.
        MadsAdView adView = new MadsAdView(activity,serverParameter);
        adView.setEnableExpandInActivity(true);
        adView.setLocationDetection(false);
        adView.setAdMobEnabled(false);
        container.addView(adView);
        adView.setOnAdClickListener(new AdViewCore.MadsOnAdClickListener() {
                
                @Override
                public boolean click(AdView sender, String url) {
                    // Every click is reported both as onClick and as onLeaveApplication.
                    bannerListener.onClick();
                    bannerListener.onLeaveApplication();
                    return true;
                }
            });
            adView.setOnAdDownload(new AdViewCore.OnAdDownload() {
                
                @Override
                public void noad(AdViewCore sender) {
                    bannerListener.onFailedToReceiveAd();
                }
                
                @Override
                public void error(AdViewCore sender, String error) {
                    bannerListener.onFailedToReceiveAd();
                }

                @Override
                public void end(AdViewCore sender) {
                    // The container is passed rather than the ad view, so the black background and
                    // layout params go along with the ad.
                    bannerListener.onReceivedAd(container); 
                }

                // Nothing is reported at the start of a download; only end, noad or error reach
                // the listener.
                @Override
                public void begin(AdViewCore sender) {
                    
                }
            });
            // Starts the download; the outcome arrives later through the OnAdDownload callbacks,
            // not as a return value.
            adView.update();
    }

    @Override
    public void destroy() {
        
    }

}
