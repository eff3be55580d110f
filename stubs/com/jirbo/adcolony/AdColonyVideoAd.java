// Stands in for the AdColony SDK's video ad: showing it reports it started, then finished on the
// UI thread.
package com.jirbo.adcolony;

import android.os.Handler;
import android.os.Looper;

public class AdColonyVideoAd extends AdColonyAd {

    private AdColonyAdListener listener;

    public AdColonyVideoAd(String zoneId) {
    }

    public AdColonyVideoAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        listener.onAdColonyAdStarted(this);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onAdColonyAdAttemptFinished(AdColonyVideoAd.this);
            }
        });
    }
}
