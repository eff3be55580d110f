// Stands in for the Tap for Tap SDK's interstitial: loading reports it received; showing reports
// it shown, then dismissed. The reports arrive on the UI thread.
package com.tapfortap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Interstitial {

    public interface InterstitialListener {
        void interstitialOnReceive(Interstitial interstitial);
        void interstitialOnFail(Interstitial interstitial, String message, Throwable exception);
        void interstitialOnShow(Interstitial interstitial);
        void interstitialOnTap(Interstitial interstitial);
        void interstitialOnDismiss(Interstitial interstitial);
    }

    private final InterstitialListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private Interstitial(InterstitialListener listener) {
        this.listener = listener;
    }

    public static Interstitial create(Context context, InterstitialListener listener) {
        return new Interstitial(listener);
    }

    public boolean isReadyToShow() {
        return ready;
    }

    public void load() {
        handler.post(new Runnable() {
            public void run() {
                ready = true;
                listener.interstitialOnReceive(Interstitial.this);
            }
        });
    }

    /**
     * No ad screen appears: dismissal follows on the next UI-thread turn, while the SDK's
     * full-screen ad reports it only when the user closes it.
     */
    public void show() {
        ready = false;
        listener.interstitialOnShow(this);
        handler.post(new Runnable() {
            public void run() {
                listener.interstitialOnDismiss(Interstitial.this);
            }
        });
    }
}
