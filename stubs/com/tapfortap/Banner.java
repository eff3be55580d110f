// Stands in for the Tap for Tap SDK's banner view: once it starts showing ads it reports one
// received, on the UI thread.
package com.tapfortap;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class Banner extends View {

    public interface BannerListener {
        void bannerOnReceive(Banner banner);
        void bannerOnFail(Banner banner, String message, Throwable exception);
        void bannerOnTap(Banner banner);
    }

    private BannerListener listener;

    private Banner(Activity activity, BannerListener listener) {
        super(activity);
        this.listener = listener;
    }

    public static Banner create(Activity activity, BannerListener listener) {
        return new Banner(activity, listener);
    }

    public void setListener(BannerListener listener) {
        this.listener = listener;
    }

    public void enableForceLoad() {
    }

    public void disableAutoRollover() {
    }

    public void startShowingAds() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null)
                    listener.bannerOnReceive(Banner.this);
            }
        });
    }
}
