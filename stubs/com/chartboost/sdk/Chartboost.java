// Stands in for the Chartboost SDK's session: it always has an interstitial cached; showing one
// reports it shown, then closed on the UI thread.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Chartboost {

    private static final Chartboost INSTANCE = new Chartboost();
    private ChartboostDelegate delegate;

    public static Chartboost sharedChartboost() {
        return INSTANCE;
    }

    public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
        this.delegate = delegate;
    }

    public void onStart(Activity activity) {
    }

    public void setDelegate(ChartboostDelegate delegate) {
        this.delegate = delegate;
    }

    public void startSession() {
    }

    public boolean hasCachedInterstitial() {
        return true;
    }

    public void cacheInterstitial() {
    }

    public void showInterstitial() {
        delegate.didShowInterstitial("Default");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                delegate.didDismissInterstitial("Default");
            }
        });
    }
}
