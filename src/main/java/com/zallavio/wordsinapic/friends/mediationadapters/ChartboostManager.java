/*
 * Owns one process-wide Chartboost session and relays its interstitial callbacks to a single
 * listener. The first sharedChartboostManager call builds it: this starts the session with this
 * object as delegate and launches a background loop that keeps an interstitial cached. Later calls
 * only call onStart for the given activity. showAd shows a cached interstitial and keeps the
 * listener passed in, so shown, dismissed and clicked events go to the most recent caller; all
 * more-apps requests and displays are declined.
 */
package com.zallavio.wordsinapic.friends.mediationadapters;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;

public class ChartboostManager implements ChartboostDelegate{
    
    public static ChartboostManager sharedChartboostManager;
    /**
     * Null until a showAd call finds a cached ad, which is why each relaying callback checks it.
     */
    private ChartboostAdmobListener admobListener;
    /**
     * One loop per constructed manager; sharedChartboostManager constructs only once per process.
     */
    private Thread adThread;
    
    public static ChartboostManager sharedChartboostManager(Activity activity){
        
        if (sharedChartboostManager == null){
            sharedChartboostManager = new ChartboostManager(activity);
        }
        else{
            Chartboost cb = Chartboost.sharedChartboost();
            cb.onStart(activity);
        }
        
        return sharedChartboostManager;
        
    }
    
    public ChartboostManager(Activity activity){
        
        Chartboost cb = Chartboost.sharedChartboost();
        cb.onCreate(activity, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE", null);
        cb.onStart(activity);
        cb.setDelegate(this);    
        cb.startSession();

        // The loop runs on its own thread and the constructor does not wait for it, so a request
        // made right after creation may find nothing cached.
        refreshInterstitial();
    }
    
    public boolean hasAdReady(){
        
        Chartboost cb = Chartboost.sharedChartboost();
        
        // Reads the SDK cache directly, so it reflects whatever the background loop has cached so
        // far.
        return cb.hasCachedInterstitial();
        
    }
    
    public interface ChartboostAdmobListener{
        public void adShown();
        public void adClosed();
        public void adClicked();
        
    }

    public void showAd(ChartboostAdmobListener admobListener){
        
        Chartboost cb = Chartboost.sharedChartboost();
        
        // With nothing cached the call does nothing: no listener is stored and no callback
        // follows.
        if (cb.hasCachedInterstitial()){
            this.admobListener = admobListener;
            cb.showInterstitial();
        }
    }
    
@Override
    public boolean shouldDisplayInterstitial(String location) {
        return true;
    }
    @Override
    public void didShowInterstitial(String location) {
        if (admobListener != null)
            admobListener.adShown();
    }
    @Override
    public void didCacheInterstitial(String location) {
    }
    @Override
    public void didFailToLoadInterstitial(String location) {
    }
    @Override
    public void didDismissInterstitial(String location) {
        // A close also comes with a dismiss, so only the dismiss reports adClosed.
        if (admobListener != null)
            admobListener.adClosed();
    }
    
    
    // Keeps an interstitial cached, checking every 30 seconds until interrupted
    private void refreshInterstitial(){
        adThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true){
                    try {
                        Chartboost cb = Chartboost.sharedChartboost();
                        if (!cb.hasCachedInterstitial()){
                            cb.cacheInterstitial();
                        }
                        // Waits 30 * 1000 = 30,000 ms between checks; an ad that is already cached
                        // is left alone.
                        Thread.sleep(30 * 1000);
                    } catch (InterruptedException e) {
                        return;
                    } 
                }
                
            }
        });
        adThread.start();
        
    }
    @Override
    public boolean shouldRequestInterstitial(String location) {
        return true;
    }
    @Override
    public boolean shouldDisplayLoadingViewForMoreApps() {
        // These more-apps hooks decline everything, and their callbacks below are empty.
        return false;
    }
    @Override
    public boolean shouldRequestMoreApps() {
        return false;
    }
    @Override
    public boolean shouldDisplayMoreApps() {
        return false;
    }
    @Override
    public void didShowMoreApps() {
    }
    @Override
    public void didFailToLoadMoreApps() {
    }
    @Override
    public void didDismissMoreApps() {
    }
    @Override
    public void didCloseMoreApps() {
    }
    @Override
    public void didClickMoreApps() {
    }
    @Override
    public boolean shouldRequestInterstitialsInFirstSession() {
        return true;
    }
    @Override
    public void didCacheMoreApps() {
    }
    @Override
    public void didCloseInterstitial(String location) {
    }
    @Override
    public void didFailToLoadUrl(String url) {
    }
    @Override
    public void didClickInterstitial(String location) {
        if (admobListener != null)
            admobListener.adClicked();
    }
    
}
