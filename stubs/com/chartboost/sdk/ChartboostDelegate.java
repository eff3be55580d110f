// Stands in for the Chartboost SDK's delegate interface.
package com.chartboost.sdk;

public interface ChartboostDelegate {
    boolean shouldDisplayInterstitial(String location);
    void didShowInterstitial(String location);
    void didCacheInterstitial(String location);
    void didFailToLoadInterstitial(String location);
    void didDismissInterstitial(String location);
    boolean shouldRequestInterstitial(String location);
    boolean shouldDisplayLoadingViewForMoreApps();
    boolean shouldRequestMoreApps();
    boolean shouldDisplayMoreApps();
    void didShowMoreApps();
    void didFailToLoadMoreApps();
    void didDismissMoreApps();
    void didCloseMoreApps();
    void didClickMoreApps();
    boolean shouldRequestInterstitialsInFirstSession();
    void didCacheMoreApps();
    void didCloseInterstitial(String location);
    void didFailToLoadUrl(String url);
    void didClickInterstitial(String location);
}
